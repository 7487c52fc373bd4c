/*
 * Searches iqdb.org for similar images, either by uploading a local file or by sending an image
 * URL, and turns the returned HTML into SearchResult entries. Both paths end in parseHtml, which
 * rebuilds the results list, and then give the SearchCallback the status code and that list.
 * searchFileAsync uploads on a new thread and posts the callback through a Handler made on the
 * calling thread.
 */
package com.ElroRio.ImageSearch;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.ElroRio.Core.CacheCleaner;
import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.net.HttpRequest;
import com.ElroRio.net.SyncHttpClient;
import com.ElroRio.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class IqdbSearcher extends BaseSearcher {

	/**
	 * parseHtml replaces this list rather than clearing it. A failed URL search skips parsing, so
	 * its callback gets whatever the previous parse left, or an empty list.
	 */
	private List<SearchResult> results = new ArrayList<SearchResult>();

	public interface SearchCallback {
		void onSearchDone(int status,List<SearchResult> data);
	}

	public class SearchResult extends ResultInfo {
		String title = "", previewSrc = "", thumbSrc = "", source = "", size = "", similarity = "";
		String sourceLink = "";
		/**
		 * Set to false when the table reports no matches or when an expected row, image or link is
		 * missing; parseHtml keeps only valid results.
		 */
		private boolean valid = true;

		/**
		 * Builds the thumbnail's cache path: the src is URL-encoded as UTF-8 into a file name
		 * under the iqdb cache directory, and that path goes through CacheCleaner.cacheName. The
		 * controller downloads to this path and decodes from it.
		 */
		public String getCachedPath() {
			StoragePathResolver resolver = new StoragePathResolver(context);
			String cacheDir = resolver.getCachePath("iqdb");
			String path = null;
			try {
				path = cacheDir + File.separator + URLEncoder.encode(thumbSrc, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			CacheCleaner cc = new CacheCleaner();
			return cc.cacheName(path);
		}

		public void showInfoDialog(final Context context) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("作品信息");

			StringBuilder msg = new StringBuilder();
			msg.append("作品标题：");
			msg.append(TextUtils.htmlEncode(title));
			msg.append("<br/>");

			msg.append("来源：");
			msg.append(TextUtils.htmlEncode(source));
			msg.append("<br/>");

			msg.append("原网址：");
			msg.append("<a href=\"http://").append(TextUtils.htmlEncode(sourceLink.substring(2))).append("\">");
			msg.append(TextUtils.htmlEncode(sourceLink.substring(2)));
			msg.append("</a>");
			msg.append("<br/>");

			msg.append("尺寸：");
			msg.append(TextUtils.htmlEncode(size));
			msg.append("<br/>");

			msg.append("相似度：");
			msg.append(TextUtils.htmlEncode(similarity));
			msg.append("<br/>");
			builder.setMessage(Html.fromHtml(msg.toString()));
			builder.setPositiveButton("确定", null);
			builder.setNegativeButton("传送门", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent();
					i.setAction(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http:" + sourceLink));
					context.startActivity(i);
				}
			});

			AlertDialog dialog = builder.create();
			View messageText = dialog.getWindow().findViewById(android.R.id.message);
			if (messageText instanceof TextView) {
				((TextView) messageText).setLinksClickable(true);
				((TextView) messageText).setAutoLinkMask(Linkify.WEB_URLS);
				((TextView) messageText).setMovementMethod(LinkMovementMethod.getInstance());
			}
			dialog.show();

		}

		/**
		 * Reads one result table by row position: 0 title, 1 thumbnail src and source link, 2
		 * preview src and source text, 3 size, 4 similarity. Any missing piece throws and marks
		 * the result invalid.
		 */
		public void parseRow(Element table) {
			try {
				Elements rows = table.getElementsByTag("tr");
				this.title = rows.get(0).text();

				if (title.equals("No relevant matches")) {
					// no results, shut down right now.
					valid = false;
					return;
				}

				this.thumbSrc = rows.get(1).getElementsByTag("img").get(0).attr("src");
				this.sourceLink = rows.get(1).getElementsByTag("a").get(0).attr("href");

				// Prefixes the src with the site root, so a src starting with a slash becomes an
				// absolute address; the controller downloads thumbnails from it.
				this.fullUrl = baseUrl + thumbSrc;

				this.previewSrc = rows.get(2).getElementsByTag("img").get(0).attr("src");
				this.source = rows.get(2).text();

				this.size = rows.get(3).text();

				this.similarity = rows.get(4).text();
			} catch (Exception e) {
				valid = false;
			}

		}
	}

	public IqdbSearcher(Context context) {
		super(context);
		this.baseUrl = "http://www.iqdb.org";
	}

	/**
	 * Posts the file as multipart field file to the site root, adding forcegray=on only when
	 * forceGray is set; the controller passes its ignore-colour checkbox here.
	 */
	public String uploadImage(String path, boolean forceGray) throws IOException {
		Map<String, String> data = new HashMap<String, String>();
		if (forceGray) {
			data.put("forcegray", "on");
		}
		File image = new File(path);
		Map<String, File> requestFiles = new HashMap<String, File>();
		requestFiles.put("file", image);
		SyncHttpClient http = new SyncHttpClient();
		String response = http.postMultipart(baseUrl, data, requestFiles);
		statusCode = http.getStatusCode();
		return response;
	}

	/**
	 * Parses every table inside the element with id pages except the first into a SearchResult;
	 * when pages is absent the list stays empty.
	 */
	@Override
	public void parseHtml(String html) {
		Logger.verbose(this, html);
		results = new ArrayList<IqdbSearcher.SearchResult>();
		Element pages = Jsoup.parse(html).getElementById("pages");
		if (pages != null) {
			int i = 0;
			for (Element t : pages.getElementsByTag("table")) {
				// the first table is skipped
				if (i == 0) {
					i++;
					continue;
				}
				SearchResult result = new SearchResult();
				result.parseRow(t);
				if (result.valid) {
					results.add(result);
				}
			}
		}

	}

	public void searchByUrl(String url, final SearchCallback callback) throws UnsupportedEncodingException {
		String searchUrl = baseUrl + "/?url=" + URLEncoder.encode(url, "utf-8");
		new HttpRequest(searchUrl).getAsync(new HttpRequest.ResponseCallback() {

			@Override
			public void onSuccess(String html) {
				// HttpRequest calls onSuccess only for HTTP 200.
				IqdbSearcher.this.statusCode = 200;
				parseHtml(html);
				callback.onSearchDone(getStatusCode(), results);
			}

			@Override
			public void onFailure(int statusCode, String message) {
				IqdbSearcher.this.statusCode = statusCode;
				callback.onSearchDone(getStatusCode(), results);
			}
		});
	}

	public void searchFileAsync(final String path, final boolean ignoreColor, final SearchCallback callback) {
		// A Handler made here uses the calling thread's looper, so this must be called from a
		// looper thread such as the UI thread, and the callback runs back on it.
		final Handler handler = new Handler();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String html = uploadImage(path, ignoreColor);
					parseHtml(html);
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							callback.onSearchDone(getStatusCode(), results);							
						}
					});
					
					
				} catch (IOException e) {
					// An upload error is reported with status -1, as a request that got no answer.
					e.printStackTrace();
					statusCode = -1;
					handler.post(new Runnable() {

						@Override
						public void run() {
							callback.onSearchDone(getStatusCode(), results);
						}
					});
				}
			}
		}).start();
	}
}
