/*
 * Holds three string fields that JsonBinder fills by name; getGenericObject returns null for every
 * name.
 */
package com.obvatec.douban.data;

public class Images {
	public String small =  new String();
	public String large =  new String();
	public String medium =  new String();

    public Object getGenericObject(String fieldName){
        return null;
    }
}
