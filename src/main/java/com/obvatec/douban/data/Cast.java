/*
 * One cast entry; avatars starts built so JsonBinder can fill it in place.
 */
package com.obvatec.douban.data;

@SuppressWarnings("unused")
public class Cast {
	public String id =  new String();
	public String name =  new String();
	public String alt =  new String(); 			
	public Images avatars =  new Images(); 
}
