/*
 * Runs the search screen: it previews a chosen image, starts a file or URL search through
 * IqdbSearcher, and fills a ListView with the matches. The image comes from the launching intent
 * or from the picker, whose answer arrives through handleActivityResult; its URI is resolved to a
 * file path once and kept in imagePath. onSearchDone stores the results and starts one thumbnail
 * download per match. List rows are added and later refreshed by tasks queued on the shared
 * MainThreadHandler, which change adapterData and notify the adapter.
 */
package com.ElroRio.ImageSearch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ElroRio.Core.CacheCleaner;
import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.animedb.R;
import com.ElroRio.downloader.DownloadListener.ProgressListener;
import com.ElroRio.imageviewer.BitmapCache;
import com.ElroRio.net.FileDownloader;
import com.ElroRio.util.FileUris;
import com.ElroRio.util.MainThreadHandler;
import com.ElroRio.util.UiUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IqdbController implements AdapterView.OnItemClickListener, SimpleAdapter.ViewBinder, IqdbSearcher.SearchCallback {
	/**
	 * Static, so all controllers share one queue; row updates, status text and item clicks all go
	 * through it.
	 */
	private static MainThreadHandler taskRunner = new MainThreadHandler();
	private View rootView = null;
	private Activity activity = null;
	private Context context = null;
	private String cacheDir = "";

	private ListView resultList = null;
	private SimpleAdapter adapter = null;
	/**
	 * Backs the SimpleAdapter; row i here matches results.get(i), which updateResultItem relies on
	 * when it refreshes a row by index.
	 */
	private List<HashMap<String, Object>> adapterData = new ArrayList<>();
	private List<IqdbSearcher.SearchResult> results = null;
	private Uri imageUri;
	private boolean ignoreColor = false;
	/**
	 * Cached path for imageUri; loadImage resets it to null so the next getImagePath resolves the
	 * new URI.
	 */
	private String imagePath;

	public IqdbController(Activity activity) {
		this.activity = activity;
		this.context = activity;
		rootView = ViewGroup.inflate(activity, R.layout.iqdb, null);
		setupViews();
	}

	public IqdbController(Activity activity, Uri uri) {
		this.activity = activity;
		this.context = activity;
		rootView = ViewGroup.inflate(activity, R.layout.iqdb, null);
		setupViews();
		loadImage(uri);
	}

	/**
	 * Appends a row for results[index] using whatever thumbnail file is already cached; if it is
	 * not there yet, decodeFile gives null and the image cell gets no bitmap until
	 * updateResultItem runs.
	 */
	private void addResultItem(final int index) {
		taskRunner.enqueue(new Runnable() {

			@Override
			public void run() {
				IqdbSearcher.SearchResult result = results.get(index);
				Bitmap bitmap = BitmapFactory.decodeFile(result.getCachedPath());
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("iqdb_img_main", bitmap);
				item.put("iqdb_tv_title", result.title);
				item.put("iqdb_tv_station", result.source);
				item.put("iqdb_tv_size", result.size);
				item.put("iqdb_tv_similarity", result.similarity);
				adapterData.add(item);
				refreshAdapter();
			}
		});

	}

	/**
	 * Decodes the image at half resolution (inSampleSize 2 turns 2000 by 1500 into 1000 by 750)
	 * for the preview and shows its file name; a URI that cannot be opened leaves the preview as
	 * it was.
	 */
	private void loadImage(Uri data) {
		imagePath = null;
		imageUri = data;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inSampleSize = 2;
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(data), null, opt);

			ImageView imgview = (ImageView) getRootView().findViewById(R.id.iqdb_iv_upload);
			TextView tv = (TextView) getRootView().findViewById(R.id.iqdb_tv_filename);
			imgview.setImageBitmap(bitmap);

			try {
				String path = getImagePath();
				// Shows only the part after the last slash; if the path cannot be resolved it is
				// null, the call throws, and the label keeps its old text.
				tv.setText(path.substring(path.lastIndexOf("/") + 1));
			} catch (Exception e) {
			}
			// scale the preview height to the image's aspect ratio once the view has a width
			imgview.post(new Runnable() {
				public void run() {
					try {
						int width = imgview.getWidth();
						// For a 1000 by 750 bitmap in a view 600 pixels wide, height is 750 / 1000
						// * 600 = 450.
						int height = (int) ((float) bitmap.getHeight() / bitmap.getWidth() * width);
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
						imgview.setLayoutParams(layoutParams);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
		} catch (FileNotFoundException e) {
		}
	}

	/**
	 * Sets cacheDir before anything can call getImagePath or createThumbnail, since both build
	 * paths under it.
	 */
	private void setupViews() {
		StoragePathResolver resolver = new StoragePathResolver(context);
		cacheDir = resolver.getCachePath("iqdb");
		setupResultList();

		final Button btn_select = (Button) getRootView().findViewById(R.id.iqdb_bt_select);
		final Button btn_submit = (Button) getRootView().findViewById(R.id.iqdb_btn_submit);
		final EditText et_url = (EditText) getRootView().findViewById(R.id.iqdb_et_url);
		final CheckBox ignoreColorBox = (CheckBox) getRootView().findViewById(R.id.iqdb_cb_ignore_color);
		btn_select.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showStatus("请选择图片");
				pickImage();
				showStatus("");
			}
		});
		btn_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Text that starts with http is searched as a URL; anything else, including an
				// empty field, uploads the loaded image.
				if (et_url.getText().toString().indexOf("http") == 0) {
					searchUrl(et_url.getText().toString());
				} else {
					submit();
				}

			}

		});
		ignoreColorBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ignoreColor = isChecked;
			}
		});
	}

	/**
	 * Runs when a thumbnail download completes: it decodes the now cached file into the existing
	 * row at index. Errors, such as the row not being there, are printed and ignored.
	 */
	private void updateResultItem(final int index) {
		taskRunner.enqueue(new Runnable() {

			@Override
			public void run() {
				try {
					IqdbSearcher.SearchResult result = results.get(index);
					Bitmap bitmap = BitmapFactory.decodeFile(result.getCachedPath());
					HashMap<String, Object> item = adapterData.get(index);
					item.put("iqdb_img_main", bitmap);
					item.put("iqdb_tv_title", result.title);
					item.put("iqdb_tv_station", result.source);
					item.put("iqdb_tv_size", result.size);
					item.put("iqdb_tv_similarity", result.similarity);
					refreshAdapter();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	private void setupResultList() {
		resultList = (ListView) getRootView().findViewById(R.id.iqdb_listview_result);
		String[] columns = { "iqdb_tv_title", "iqdb_img_main", "iqdb_img_source", "iqdb_tv_station", "iqdb_tv_size",
				"iqdb_tv_similarity" };
		adapter = new SimpleAdapter(context, adapterData, R.layout.iqdb_result_item, columns, new int[] { R.id.iqdb_tv_title,
				R.id.iqdb_img_main, R.id.iqdb_img_source, R.id.iqdb_tv_station, R.id.iqdb_tv_size, R.id.iqdb_tv_similarity });
		adapter.setViewBinder(this);
		resultList.setAdapter(adapter);
		resultList.setOnItemClickListener(this);
	}

	/**
	 * Only an encoding error from building the request is caught, and it is printed with no
	 * callback. Unlike submit, this path neither clears old rows nor shows the loading footer.
	 */
	private void searchUrl(String url) {
		try {
			new IqdbSearcher(context).searchByUrl(url, this);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void pickImage() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, new StoragePathResolver(context).getCacheDirPath() + "/temp123123.jpg");
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		activity.startActivityForResult(intent, 2);
	}

	private void searchFile(String path) {
		new IqdbSearcher(context).searchFileAsync(path, ignoreColor, this);

	}

	private void submit() {
		// An image that cannot be read gets getImagePath's toast and no search.
		if (imageUri != null && getImagePath() != null) {
			clearResults();
			// When checked, the upload is the 300 pixel wide JPEG copy from createThumbnail, not
			// the full file.
			if (((CheckBox) getRootView().findViewById(R.id.iqdb_cb_cut)).isChecked()) {
				searchCropped();
			} else {
				searchFile(getImagePath());
			}
			// The footer is added after the search starts. Because the file search posts its
			// callback back to this thread, the callback cannot remove the footer before it is
			// added.
			showLoading();
		}
	}

	/**
	 * For each result, its row is queued first, then a FileDownloader is created for fullUrl with
	 * getCachedPath as the target, the same path the row decodes from; completion refreshes that
	 * row by the same index.
	 */
	private void downloadThumbs() {
		for (int i = 0; i < results.size(); i++) {
			final IqdbSearcher.SearchResult result = results.get(i);
			addResultItem(i);
			final int index = i;
			new FileDownloader(result.fullUrl, result.getCachedPath(), new ProgressListener() {

				@Override
				public void onLength(int length) {

				}

				@Override
				public void onProgress(int progress) {
				}

				@Override
				public void onComplete() {
					updateResultItem(index);

				}
			});
		}
	}

	private void refreshAdapter() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private View footer;

	/**
	 * Builds a centred spinner and label as the list footer, removing any earlier footer first.
	 * setAdapter is called again after addFooterView because older ListView versions ignore a
	 * footer added after the adapter was set.
	 */
	private void showLoading() {
		LinearLayout layout = new LinearLayout(context);
		LinearLayout box = new LinearLayout(context);
		ProgressBar pb = new ProgressBar(context);
		TextView tv = new TextView(context);
		tv.setText("正在加载");
		LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(resultList.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
		box.setOrientation(LinearLayout.HORIZONTAL);
		box.addView(pb);
		box.addView(tv);
		box.setGravity(Gravity.CENTER);
		layout.addView(box, para);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		hideLoading();
		footer = layout;
		resultList.addFooterView(footer);
		resultList.setAdapter(adapter);
	}

	private void hideLoading() {
		if (resultList.getFooterViewsCount() > 0) {
			resultList.removeFooterView(footer);
		}
	}

	private void clearResults() {
		adapterData.clear();
		adapter.notifyDataSetChanged();
	}

	private void searchCropped() {
		searchFile(createThumbnail());

	}

	/**
	 * Decodes the image using the sample size BitmapCache.computeSampleSize gives for the smaller
	 * side and 300 * 400. It then crops it to 300 pixels wide, keeping the aspect ratio, and
	 * writes JPEG quality 90 to a cache file named after the source, replacing any earlier file.
	 */
	private String createThumbnail() {
		Bitmap bitmap;
		String path = "";
		try {
			String source = getImagePath();
			File file = new File(source);
			FileInputStream fis = new FileInputStream(file);
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// This first pass reads only outWidth and outHeight, from a separate stream, so fis is
			// still unread for the real decode.
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(new FileInputStream(file), null, opt);

			opt.inJustDecodeBounds = false;
			opt.inSampleSize = BitmapCache.computeSampleSize(opt, Math.min(opt.outWidth, opt.outHeight), 300 * 400);
			bitmap = BitmapFactory.decodeStream(fis, null, opt);
			fis.close();
			if (bitmap == null) throw new IOException("cannot decode " + source);

			// A 600 by 900 bitmap becomes 300 by 450.
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, 300, (int) ((float) bitmap.getHeight() / bitmap.getWidth() * 300));
			File target = new File(getImagePath());
			CacheCleaner cleaner = new CacheCleaner();
			File thumb = cleaner.cacheFile(cacheDir + File.separator + target.getName());
			if (thumb.exists()) {
				thumb.delete();
			}
			FileOutputStream out = new FileOutputStream(thumb);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
			path = thumb.getPath();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If reading, decoding or writing fails an empty path is returned and the upload is made
		// with it.
		return path;
	}

	/**
	 * Resolves imageUri once through FileUris, with tempfile.jpg in the cache directory as the
	 * copy target. A failure shows the exception message as a toast and returns null; imagePath
	 * stays null, so the next call tries again.
	 */
	private String getImagePath() {
		if (imagePath == null) {
			try {
				imagePath = FileUris.resolveOrCopyPath(context, imageUri, cacheDir + File.separator + "tempfile.jpg");
			} catch (Exception e) {
				UiUtil.showToast(context, e.getMessage());
			}
		}
		return imagePath;
	}

	public View getRootView() {
		return rootView;
	}

	/**
	 * requestCode and resultCode are not checked; a result without data changes nothing.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			Uri uri = data.getData();
			if (uri == null) {
				UiUtil.showToast(context, "无效的图片uri");
				return;
			}
			loadImage(uri);
		}
	}

	/**
	 * Results are stored before downloads start because each queued row reads results by index.
	 * Only status 200 counts as success; -1 from a failed upload gets the error text.
	 */
	@Override
	public void onSearchDone(int statusCode, List<IqdbSearcher.SearchResult> data) {
		results = data;
		downloadThumbs();
		hideLoading();
		switch (statusCode) {
		case 200:
			showStatus("上传成功");
			break;
		default:
			showStatus("上传异常");
			break;
		}

	}

	protected void showStatus(final String status) {
		taskRunner.enqueue(new Runnable() {

			@Override
			public void run() {
				setTips(status);
			}
		});
	}

	protected void setTips(String string) {
		((TextView) getRootView().findViewById(R.id.iqdb_tips)).setText(string);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		taskRunner.enqueue(new Runnable() {

			@Override
			public void run() {
				if (results != null && results.size() != 0) {
					results.get(position).showInfoDialog(context);
				}
			}
		});
	}

	/**
	 * Binds Bitmap values into ImageViews and returns false for everything else, so
	 * SimpleAdapter's own binding fills the text columns.
	 */
	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation) {
		boolean bound = false;
		if ((view instanceof ImageView) && (data instanceof Bitmap)) {
			((ImageView) view).setImageBitmap((Bitmap) data);
			bound = true;
		}
		return bound;
	}
}
