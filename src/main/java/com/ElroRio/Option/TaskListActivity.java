package com.ElroRio.Option;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ElroRio.Core.download.DownloadManager;
import com.ElroRio.Core.download.DownloadTask;
import com.ElroRio.Core.download.TaskListener;
import com.ElroRio.animedb.R;
import com.ElroRio.gui.HintView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TaskListActivity extends Activity implements TaskListener {
	List<DownloadTask> tasks = new ArrayList<DownloadTask>();
	private LinearLayout rootLayout = null;
	Context context = null;
	private RecyclerView recyclerView = null;
	private RecyclerView.Adapter<TaskViewHolder> adapter = null;

	private Bitmap loadIcon(DownloadTask task) {
		return task.getIcon(context.getResources());
	}

	private void showToast(final String content) {
		Toast.makeText(getApplicationContext(), content, Toast.LENGTH_SHORT).show();
	}

	private void setupRecyclerView() {
		recyclerView = new RecyclerView(context);
		adapter = new TaskAdapter(this);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.setAdapter(adapter);
		recyclerView.addItemDecoration(new TaskItemDecoration(this));
		rootLayout.addView(recyclerView);
	}

	final void showTaskMenu(final DownloadTask task) {
		final String path = task.getPath();
		final File file = new File(path);
		if (file != null && file.exists()) {
			String[] items;
			if (file.isDirectory()) {
				items = new String[] { "打开文件夹(内置浏览器)", "打开文件夹(其他程序)", "重新下载", "取消任务" };
			} else {
				items = new String[] { "打开图片", "设为壁纸", "作用", "打开文件夹(内置浏览器)", "打开文件夹(其他程序)", "重新下载", "取消任务" };
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("打开方式");
			builder.setItems(items, new OptionClickListener(this, items, path));
			builder.create().show();
		}
	}

	private void loadTasks() {
		tasks = DownloadManager.getInstance().getTasks();
	}

	@Override
	public void onTasksChanged() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setTitle("任务队列");
		loadTasks();
		try {
			DownloadManager.getInstance().addListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		if (tasks.size() == 0)
			rootLayout.addView(new HintView(this, "没有正在下载的任务", "已下载文件请使用【文件管理器】查看").getView());
		setContentView(rootLayout);
		setupRecyclerView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.tasklist_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		for (DownloadTask i : tasks)
			i.release();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String cmd = item.getTitle().toString();
		if (cmd.equals("打开文件夹")) {

		}
		return super.onOptionsItemSelected(item);
	}

}
