/*
 * Holds one movie record. parse creates an empty Movie and lets JsonBinder fill the fields whose
 * names equal the JSON keys.
 */
package com.obvatec.douban.data;

import com.obvatec.douban.JsonBinder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class Movie {
	public String id = new String();        //id
	public String title =  new String();   //译名
	public String original_title = new String(); //原名
	public String alt =  new String();     //链接
	public String year =  new String();     //年份
	public String subtype =  new String();   //电影类型：电影or电视
	public String summary =  new String();   //详细描述
	/**
	 * Created up front so that a nested images object binds into it in place.
	 */
	public Images images =  new Images();    //图片合集
	/**
	 * JsonBinder reads the declared element type Cast to build each list entry.
	 */
	public List<Cast> casts =  new ArrayList<Cast>();//主演
	public List<Cast> directors =  new ArrayList<Cast>();   //导演

    public static Movie parse(JSONObject json) {
        Movie result = new Movie();
        JsonBinder.bind(json, result);
        return result;
    }
   /**
    * Returns a new Cast for the two list field names and null for any other name.
    */
   public Object getGenericObject(String fieldName){
       if("casts".equals(fieldName) || "directors".equals(fieldName) )
       return new Cast();
       else return  null;
   }

    public String getOriginal_title() {
        return original_title;
    }

    public void setOriginal_title(String original_title) {
        this.original_title = original_title;
    }
}
