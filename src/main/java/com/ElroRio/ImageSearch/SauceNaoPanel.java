/*
 * Runs a reverse image search panel. The user picks an image through a content picker or types a
 * web address, and submitting sends the address, the original file or a shrunken JPEG copy to
 * SauceNaoSearch, whose onResults callback fills a ListView. The panel inflates its own layout and
 * wires its buttons in init, so a host places it through getRootView and must forward picker
 * results to onActivityResult. Rows live in resultData as key-to-value maps bound by a
 * SimpleAdapter, with setViewValue handling bitmaps. Each result gets a FileDownloader for its
 * full URL and cached path, and row and tip changes are queued through one shared
 * MainThreadHandler.
 */
package com.ElroRio.ImageSearch;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ElroRio.animedb.R;
import com.ElroRio.Core.CacheCleaner;
import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.downloader.DownloadListener;
import com.ElroRio.imageviewer.BitmapCache;
import com.ElroRio.net.FileDownloader;
import com.ElroRio.util.FileUris;
import com.ElroRio.util.Logger;
import com.ElroRio.util.MainThreadHandler;
import com.ElroRio.util.UiUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class SauceNaoPanel implements
	AdapterView.OnItemClickListener,
	SimpleAdapter.ViewBinder,
	SauceNaoSearch.SearchCallback
{
	/**
	 * Static, so every panel instance queues its UI work through the same handler.
	 */
	private static MainThreadHandler uiHandler = new MainThreadHandler();
	private Activity activity = null;
	private Context context = null;
	private String cacheDir = "";

	//ui
	private View rootView = null;
	private ListView resultList = null;
	private EditText urlInput = null;

	//content
	private Uri uploadUri;
	private String tempFilePath;//use getTempFilePath()
	/**
	 * One map per displayed row, keyed by the four strings in initResultList; SimpleAdapter reads
	 * this list directly, so it is changed in place and never replaced.
	 */
	private List<HashMap<String, Object>> resultData = new ArrayList<>();
	/**
	 * Stays null until the first onResults, so onItemClick checks it, and each new search replaces
	 * it wholesale.
	 */
	private List<SauceNaoSearch.SearchResult> results = null;
	private SimpleAdapter resultAdapter = null;
	private ResultAdapter listAdapter = new ResultAdapter();
	private long lastClickTime = 0;
	private long lastSearchTime = 0;
	private View footerView;

	SauceNaoPanel(Activity activity) {
		this.activity = activity;
		this.context = activity;

		rootView = ViewGroup.inflate(context, R.layout.saucenao, null);
		init();
	}

	SauceNaoPanel(Activity activity, Uri uriToSearch) {
		this.activity = activity;
		this.context = activity;
		rootView = ViewGroup.inflate(context, R.layout.saucenao, null);

		init();
		setUploadImage(uriToSearch);
	}

	/**
	 * Decodes in two passes. The first pass reads only the dimensions so a sample size can be
	 * chosen, and the second pass decodes pixels at that reduced size. This keeps large gallery
	 * images from being decoded at full resolution just for the preview.
	 */
	private Bitmap loadBitmap(Uri uri, ContentResolver cr) throws FileNotFoundException {
		InputStream inputStream = cr.openInputStream(uri);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(inputStream, null, opts);

		opts.inSampleSize = BitmapCache.computeSampleSize(opts, Math.min(opts.outWidth, opts.outHeight), 120000);
		Logger.verbose(this, "options.inSampleSize=" + opts.inSampleSize);

		//decoding
		try {
			Logger.verbose(this, "markSupported=" + inputStream.markSupported());
			inputStream.close();
			// The bounds pass has consumed the stream, so it is reopened from the URI instead of
			// being rewound.
			inputStream = cr.openInputStream(uri);
		} catch (IOException e) {
			e.printStackTrace();
		}

		opts.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, opts);
		try {inputStream.close();} catch (IOException e) {e.printStackTrace();}
		return bitmap;
	}

	private void setUploadImage(final Uri uri) {
		// Clearing the cached path makes getTempFilePath resolve the new URI lazily instead of
		// reusing the previous image's file.
		tempFilePath = null;
		this.uploadUri = uri;
		try {
			Bitmap bitmap = loadBitmap(uri, context.getContentResolver());
			ImageView ivUpload = (ImageView) getRootView().findViewById(R.id.saucenao_iv_upload);
			EditText etUrl = (EditText) getRootView().findViewById(R.id.saucenao_et_url);
			ivUpload.setImageBitmap(bitmap);

			// On older platforms the URI is shown as a file path in the address box. That text
			// only drives a URL search if it starts with "http", so a file path still falls
			// through to the upload branch in onSubmit.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
				etUrl.setText(UiUtil.getPathFromUri(context, uri));

			// Posted because the view has no measured width until after layout.
			ivUpload.post(new Runnable() {
				@Override
				public void run() {
					try {
						//控件的宽度
						int width = ivUpload.getWidth();
						// Keeps the image's aspect ratio at the view's width. For example, a
						// 800×600 bitmap in a 1080-pixel-wide view gets height 600/800×1080 = 810.
						int height = (int) (((float) bitmap.getHeight()) / bitmap.getWidth() * width);

						//按图片比例设置ImageView的高度
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
						ivUpload.setLayoutParams(params);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();

		}
	}

	/**
	 * Adds a row and starts a preview download for every result whose hidden flag equals the
	 * argument. The downloader's completion calls updateResultItem with the index into results.
	 * The first call passes false for the visible results and the "more" button passes true.
	 */
	private void loadThumbnails(boolean hidden) {
		int count = 0;
		for(int i = 0; i < results.size(); i++) {
			SauceNaoSearch.SearchResult result = results.get(i);

			if (result.hidden == hidden) {
				count++;
				addResultItem(i);
				final int position = i;
				new FileDownloader(result.fullUrl, result.getCachedPath(), new DownloadListener.ProgressListener() {
					@Override
					public void onComplete() {
						updateResultItem(position);
					}

					@Override
					public void onProgress(int progress) {
					}

					@Override
					public void onLength(int length) {
					}
				});
			}
		}
		// With fewer than six visible rows, a button for hidden results replaces the loading
		// footer; with six or more, the footer is simply removed. Any call for hidden results also
		// drops the footer.
		if (!hidden) {
			if (count < 6) showMoreButton();
			else removeFooter();
		}
		if (hidden) removeFooter();
	}

	private void init() {
		StoragePathResolver spr = new StoragePathResolver(context);
		// All temp files, thumbnails and copies for this panel go under this cache folder.
		cacheDir = spr.getCachePath("saucanao");

		initResultList();

		Button btnSelectImage = (Button) getRootView().findViewById(R.id.saucenao_btn_select);
		Button btnSubmit = (Button) getRootView().findViewById(R.id.saucenao_btn_submit);
		urlInput = (EditText) getRootView().findViewById(R.id.saucenao_et_url);
		urlInput.clearFocus();

		btnSelectImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickImage();
				showTips("");
			}
		});

		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSubmit();
			}
		});
		// The initial prompt asks the user to choose an image; the select button clears it.
		showTips("请选择图片");
	}

	private void searchFile(String path) {
		SauceNaoSearch resultFinder = new SauceNaoSearch(context);
		File file = new File(path);
		resultFinder.searchFile(file, this);
	}

	private void initResultList() {
		resultList = (ListView) getRootView().findViewById(R.id.saucenao_listview_result);

		// Keys and ids pair up by position, so the first map key is bound to the first view id,
		// and so on. setViewValue handles the bitmap entry and SimpleAdapter handles the text
		// ones.
		String[] keys = new String[] {
			"saucenao_result_preview_img",
			"saucenao_result_similarity",
			"saucenao_result_title",
			"saucenao_result_columns",
		};
		int[] ids = new int[] {
			R.id.saucenao_result_preview_img,
			R.id.saucenao_result_similarity,
			R.id.saucenao_result_title,
			R.id.saucenao_result_columns,
		};
		resultAdapter = new SimpleAdapter(context, resultData, R.layout.saucenao_result_item, keys, ids);
		resultAdapter.setViewBinder(this);
		resultList.setAdapter(resultAdapter);
		resultList.setOnItemClickListener(this);
	}

	private void searchUrl(String url) {
		try {
			SauceNaoSearch resultFinder = new SauceNaoSearch(context);
			// The typed address is URL-encoded as UTF-8 and appended as the url query parameter of
			// the search page address. An encoding failure is only logged, and no search starts.
			url = "http://saucenao.com/search.php?db=999&url=" + URLEncoder.encode(url, "utf-8");
			resultFinder.searchUrl(url, this);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both adapters are told about changes whether or not they are the one attached to the list.
	 */
	private void notifyDataChanged() {
		if (resultAdapter != null) resultAdapter.notifyDataSetChanged();
		if (listAdapter != null) listAdapter.notifyDataSetChanged();
	}

	private void clearResults() {
		resultData.clear();
		notifyDataChanged();
	}

	/**
	 * Builds a centered spinner and "loading" label row and makes it the single tracked footer.
	 */
	private void showLoadingFooter() {
		/* Creating the ProgressBar view */
		LinearLayout layout = new LinearLayout(context);
		LinearLayout box = new LinearLayout(context);

		ProgressBar loadmoreProgressBar = new ProgressBar(context);
		TextView loadmoreTextView = new TextView(context);
		loadmoreTextView.setText("正在加载");
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(resultList.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
		box.setOrientation(LinearLayout.HORIZONTAL);
		box.addView(loadmoreProgressBar);
		box.addView(loadmoreTextView);
		box.setGravity(Gravity.CENTER);
		layout.addView(box, params);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);

		// The old footer is removed first so that only the view in footerView is ever attached.
		removeFooter();
		footerView = layout;
		resultList.addFooterView(layout);
		// The adapter is set again after adding the footer so the list picks up the new footer.
		resultList.setAdapter(resultAdapter);
	}

	private void showMoreButton() {
		Button button = new Button(context);
		button.setText("查看更多隐藏结果");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This shows the hidden results, which also removes the tracked footer, then
				// removes the button itself.
				showHiddenResults();
				resultList.removeFooterView(button);
			}
		});
		button.setLayoutParams(new AbsListView.LayoutParams(resultList.getWidth(), AbsListView.LayoutParams.WRAP_CONTENT));
		removeFooter();
		footerView = button;
		resultList.addFooterView(button);
		resultList.setAdapter(resultAdapter);
	}

	/**
	 * Removes only the view recorded in footerView; the count check skips the call when no footer
	 * is attached.
	 */
	private void removeFooter()
	{
		if (resultList.getFooterViewsCount() > 0) {
			resultList.removeFooterView(footerView);
		}
	}

	/**
	 * Opens the system content picker for images. The chosen URI comes back through the host
	 * activity to onActivityResult, which does not check the request code.
	 */
	private void pickImage() {
		Intent intent = new Intent();
		/* 开启Pictures画面Type设定为image */
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		//输出文件路径及格式
		intent.putExtra(MediaStore.EXTRA_OUTPUT, new StoragePathResolver(context).getCacheDirPath() + "/temp123123.jpg");
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		/* 取得相片后返回本画面 */
		activity.startActivityForResult(intent, Activity.RESULT_FIRST_USER + 1);
	}

	/**
	 * Writes a JPEG copy, 300 pixels wide at quality 90, of the temp file into the cache folder
	 * under the same file name, and returns its path. It returns "" when reading, decoding or
	 * writing fails.
	 */
	private String saveThumbnail()
	{
		String ret = "";
		try {
			String fileToCompress = getTempFilePath();
			InputStream inputStream = new FileInputStream(new File(fileToCompress));
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// The bounds pass uses a second stream, so inputStream is still unread for the real
			// decode.
			BitmapFactory.decodeStream(new FileInputStream(new File(fileToCompress)), null, opts);
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = BitmapCache.computeSampleSize(opts, Math.min(opts.outWidth, opts.outHeight), 120000);

			Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, opts);
			inputStream.close();
			if (bitmap == null) throw new IOException("cannot decode " + fileToCompress);
			try {
				// Height keeps the aspect ratio. For example, a 1200×1600 image becomes 300×400.
				// If this runs out of memory, the sampled bitmap is compressed unscaled instead.
				bitmap = ThumbnailUtils.extractThumbnail(bitmap, 300, (int) (((float) bitmap.getHeight()) / bitmap.getWidth() * 300));
			}
			catch (OutOfMemoryError e)
			{
				e.printStackTrace();
			}


			File srcFile = new File(getTempFilePath());
			String filename = srcFile.getName();
			// An existing file of the same name is deleted so the new thumbnail replaces it.
			File thumbnail = new CacheCleaner().cacheFile(cacheDir + File.separator + filename);
			if (thumbnail.exists()) thumbnail.delete();

			FileOutputStream out = new FileOutputStream(thumbnail);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();

			ret = thumbnail.getPath();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Returns "" when reading, decoding or writing fails.
		return ret;
	}

	private void onSubmit() {
		// Text starting with "http" takes priority over a picked image; anything else falls back
		// to uploadUri, and with neither, or when it cannot be read, nothing happens.
		if (urlInput.getText().toString().indexOf("http") == 0) {
			//文件或网址非空
			clearResults();
			showLoadingFooter();
			searchUrl(urlInput.getText().toString());
		}
		else if (uploadUri != null && getTempFilePath() != null) {
			//文件或网址非空
			clearResults();
			showLoadingFooter();
			if (((CheckBox) getRootView().findViewById(R.id.saucanao_cb_little)).isChecked())
				searchCompressed();
			else
				searchFile(getTempFilePath());
		}
	}

	/**
	 * Uploads the shrunken copy when the "little" checkbox is ticked. If saveThumbnail fails,
	 * searchFile receives "".
	 */
	private void searchCompressed() {
		searchFile(saveThumbnail());
	}

	private void showHiddenResults() {
		loadThumbnails(true);
	}

	/**
	 * Resolves the picked URI to a readable file path once and caches it, copying the content to
	 * "tempfile.jpg" in the cache folder when needed. On failure the error message is toasted and
	 * null is returned, which makes onSubmit do nothing.
	 */
	private String getTempFilePath() {
		if (tempFilePath == null) {
			try {
				tempFilePath = FileUris.resolveOrCopyPath(
					context,
					uploadUri,
					cacheDir + File.separator + "tempfile.jpg");
			} catch (Exception e) {
				UiUtil.showToast(context, e.getMessage());
			}
		}
		return tempFilePath;
	}

	public View getRootView() {
		return rootView;
	}

	/**
	 * Appends a new row built from the result's cached preview file. The preview may not exist
	 * yet, in which case the bitmap is null until updateResultItem refreshes the row.
	 */
	protected void addResultItem(final int position) {
		uiHandler.enqueue(new Runnable() {
			@Override
			public void run() {
				SauceNaoSearch.SearchResult result = results.get(position);
				Bitmap bitmap = BitmapFactory.decodeFile(result.getCachedPath());
				HashMap<String, Object> item = new HashMap<>();
				item.put("saucenao_result_preview_img", bitmap);
				item.put("saucenao_result_title", result.title);
				item.put("saucenao_result_similarity", result.similarity);
				item.put("saucenao_result_columns", result.getDetailsText());
				resultData.add(item);
				notifyDataChanged();
			}
		});
	}

	/**
	 * Any returned intent is treated as a pick, whatever the codes; a cancelled pick with no
	 * intent is ignored.
	 */
	void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			Uri uri = data.getData();
			if (uri == null) {
				UiUtil.showToast(context, "无效的图片uri");
				return;
			}
			else {
				setUploadImage(uri);
			}
		}
	}

	@Override
	public void onResults(int statusCode, List<SauceNaoSearch.SearchResult> found) {
		// The status code only selects the tip text; the list is rendered before it is checked.
		results = found;
		loadThumbnails(false);

		switch (statusCode) {
			case 200:
				showTips("上传成功");
				break;
			// 429 is the HTTP "too many requests" status, shown to the user as the daily upload
			// limit being reached.
			case 429:
				showTips("每日限制50次,你已达到限制");
				break;
			default:
				showTips("上传异常");
				break;
		}
	}

	protected void showTips(final String text) {
		uiHandler.enqueue(new Runnable() {
			@Override
			public void run() {
				TextView tv = (TextView)getRootView().findViewById(R.id.saucenao_tips);
				tv.setText(text);
			}
		});
	}

	/**
	 * Refills the row at the same position with the now-downloaded preview. Exceptions inside the
	 * queued task, such as an index past resultData, are caught and logged.
	 */
	protected void updateResultItem(final int position) {
		uiHandler.enqueue(new Runnable() {
			@Override
			public void run() {
				try {
					SauceNaoSearch.SearchResult result = results.get(position);
					Bitmap bitmap = BitmapFactory.decodeFile(result.getCachedPath());
					HashMap<String, Object> item = resultData.get(position);
					item.put("saucenao_result_preview_img", bitmap);
					item.put("saucenao_result_title", result.title);
					item.put("saucenao_result_similarity", result.similarity);
					item.put("saucenao_result_columns", result.getDetailsText());
					notifyDataChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
		if (results == null) return;
		if (results.size() == 0) return;
		// A click past the last result, such as on the footer row, is clamped to the last one. For
		// example, index 8 with 8 results opens result 7.
		if (index >= results.size())
			index = results.size() - 1;

		results.get(index).showDialog(context);
	}

	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation) {
		if (view instanceof ImageView && data instanceof Bitmap) {
			ImageView iv = (ImageView) view;
			iv.setImageBitmap((Bitmap) data);
			return true;
		}
		return false;

	}

	/**
	 * Alternative adapter that reads straight from results, showing the title, pixiv id and member
	 * name. Its getCount assumes results is not null.
	 */
	private class ResultAdapter extends  BaseAdapter {

		@Override
		public int getCount() {
			return results.size();
		}

		@Override
		public Object getItem(int i) {
			return results.get(i);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		private class ViewHolder {
			TextView titleView = null;
			TextView subtitleView = null;
			TextView columnsView = null;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup viewGroup) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.saucenao_result_item, viewGroup, false);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView
					.findViewById(R.id.saucenao_result_title);
				holder.subtitleView = (TextView) convertView
					.findViewById(R.id.saucenao_result_title);
				holder.columnsView = (TextView) convertView
					.findViewById(R.id.saucenao_result_columns);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			SauceNaoSearch.SearchResult result = results.get(index);
			holder.titleView.setText(result.title);
			holder.subtitleView.setText(result.pixivId);
			holder.columnsView.setText(result.memberName);


			return convertView;
		}
	}

}
