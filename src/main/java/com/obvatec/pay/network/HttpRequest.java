/*
 * Sends one form-encoded POST over a lazily opened HttpURLConnection and reports the status and
 * body. Headers and params are added first. execute then runs the request on the calling thread,
 * or executeAsync runs it on a new thread and posts the result to the callback on the thread that
 * called it. The connection is created once, so each instance serves one request.
 */
package com.obvatec.pay.network;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest {

	private String url = null;
	private HttpURLConnection connection = null;
	private Map<String, String> params = new HashMap<String, String>();
	/**
	 * Stays -1 when the request fails before a status is read, and the callback then gets
	 * onError(-1, null).
	 */
	private int responseCode = -1;
	private String responseBody = null;
	private Handler handler = null;
	private ResponseCallback callback = null;

	public HttpRequest(String url) {
		this.url = url;
	}

	private void log(String s) {
		Log.v("network.HttpRequest", s);
	}

	private HttpURLConnection getConnection() {
		if (connection == null) {
			URL urlObj;
			try {
				urlObj = new URL(this.url);
				connection = (HttpURLConnection) urlObj.openConnection();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Stays null if the URL can't be parsed or opened.
		return connection;
	}

	private void notifyCallback(final ResponseCallback callback) {
		if (callback == null) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				// Only status 200 counts as success; for example, 201 or 404 goes to onError with
				// the body read from the error stream.
				if (responseCode == 200) {
					callback.onResponse(responseBody);				
				} else {
					callback.onError(responseCode, responseBody);
				}
			}
		});
	}

	private void writeParams() throws IOException {
		String paramStr = encodeParams();
		log(paramStr);

		DataOutputStream os = new DataOutputStream(getConnection()
				.getOutputStream());
		// Params must be written before readResponse, because asking for the response code commits
		// the request.
		os.write(paramStr.getBytes());
		os.close();
	}

	private void readResponse() throws IOException {
		Log.v("network.HttpRequest", "url=" + this.url);
		responseCode = getConnection().getResponseCode();
		log("responseCode=" + responseCode);

		InputStream is = null;

		if (responseCode == 200) {
			is = getConnection().getInputStream();
		} else {
			is = getConnection().getErrorStream();
		}

		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);

		StringBuilder responseBuilder = new StringBuilder();
		String line = null;

		// readLine strips line breaks, so a body with the two lines "a" and "b" becomes "ab".
		while ((line = br.readLine()) != null) {
			responseBuilder.append(line);
		}

		br.close();
		isr.close();
		is.close();

		responseBody = responseBuilder.toString();
		log(responseBody);
	}

	private String encodeParams() throws UnsupportedEncodingException {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> param : this.params.entrySet()) {
			builder.append(param.getKey()).append("=");
			// Keys go in unencoded and values UTF-8 encoded, each pair followed by '&':
			// {out_trade_no="A 1"} gives "out_trade_no=A+1&". HashMap order is unspecified.
			builder.append(URLEncoder.encode(param.getValue(), "utf-8"));
			builder.append("&");
		}

		return builder.toString();
	}

	private void ensureHandler() {
		if (handler == null) {
			// new Handler() binds to the current thread's Looper, so executeAsync must be called
			// on a thread that has one, such as the main thread.
			handler = new Handler();
		}
	}

	public void execute() {
		// Output mode and method must be set before the connection connects, so headers must also
		// be added before execute.
		getConnection().setDoOutput(true);

		try {
			getConnection().setRequestMethod("POST");
		} catch (ProtocolException e) {
			e.printStackTrace();
		}

		try {
			writeParams();
			readResponse();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void executeAsync(final ResponseCallback callback) {
		ensureHandler();
		this.callback = callback;

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				execute();
				notifyCallback(callback);
			}
		});

		thread.start();
	}

	public void setHeader(String key, String value) {
		getConnection().setRequestProperty(key, value);
	}

	public HttpRequest addHeader(String key, String value) {
		getConnection().setRequestProperty(key, value);
		return this;
	}

	public HttpRequest addParam(String key, String value) {
		this.params.put(key, value);
		return this;
	}

	public static interface ResponseCallback {
		public void onResponse(String response);

		public void onError(int code, String response);
	}
}
