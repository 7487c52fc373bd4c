/*
 * Holds what an image search shares: the Android context, the endpoint in baseUrl and the last
 * HTTP status. uploadFile posts the file as multipart field file to baseUrl and records the status
 * code. Subclasses set baseUrl and override parseHtml, whose default does nothing.
 */
package com.ElroRio.ImageSearch;

import android.content.Context;

import com.ElroRio.net.SyncHttpClient;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BaseSearcher {
	protected Context context = null;
	protected String baseUrl = "";
	/**
	 * Overwritten by each upload, so it reports only the most recent request.
	 */
	public int statusCode = 0;
	
	public BaseSearcher(Context context) {
		this.context = context;
    }
	
    public class ResultInfo {
		String fullUrl = "", note = "";
	}
    
    public int getStatusCode(){
    	return statusCode;
    }

    /**
	 * 上传图片文件到 baseUrl，并记录状态码
	 * 
	 * @param image
	 * 要上传的文件
	 * @return 服务器响应
	 * @throws IOException
	 */
	public String uploadFile(File image) throws IOException {
		HashMap<String, String> data = new HashMap<String, String>();
		Map<String, File> requestFiles = new HashMap<String, File>();
		requestFiles.put("file", image);

		SyncHttpClient http = new SyncHttpClient();
		String response = http.postMultipart(baseUrl, data, requestFiles);
		statusCode = http.getStatusCode();
		return response;
	}
    
	public void parseHtml(String html){
	
	}
	
	
}
