/*
 * Shows the download queue as a RecyclerView that lists TaskManager's running DownloadTasks first
 * and its finished TaskRecords after them. The adapter reads both lists straight from this
 * activity's fields. The activity registers as a TaskManager listener in onCreate, reloads both
 * lists and refreshes the adapter on every change, and unregisters in onDestroy. Each row holder
 * subscribes to the task it shows, so progress and speed update in place, and unsubscribes when
 * the row is rebound. Tapping a row opens the options dialog of its task or record.
 */
package com.ElroRio.downloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ElroRio.Core.manager.FileUtils;
import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.downloader.TaskManager.TaskListener;
import com.ElroRio.animedb.R;
import com.ElroRio.gui.ErrorView;
import com.ElroRio.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class TaskListActivity extends AppCompatActivity implements TaskListener {
	/**
	 * loadTasks replaces these lists rather than changing them, and every bind reads them, so they
	 * must be reassigned before notifyDataSetChanged.
	 */
	List<DownloadTask> tasks = new ArrayList<DownloadTask>();
	List<TaskRecord> records = new ArrayList<TaskRecord>();
	private LinearLayout rootLayout = null;
	Context context = null;
	private RecyclerView recyclerView = null;
	private RecyclerView.Adapter<TaskViewHolder> adapter = null;

	private Bitmap loadIcon(DownloadTask task) {
		return task.loadIcon(context.getResources());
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
		// The list is added after any empty-state view, so in the vertical layout it appears below
		// that message.
		rootLayout.addView(recyclerView);
	}

	final void showTaskMenu(final DownloadTask task) {
		task.showOptionsDialog(this);
	}

	private void loadTasks() {
		tasks = TaskManager.getInstance().getTasks();
		records = TaskManager.getInstance().getFinishedRecords();
	}

	@Override
	public void onTasksChanged() {
		refreshList();
	}

	public void refreshList() {
		loadTasks();
		// The adapter is still null until setupRecyclerView runs at the end of onCreate, so a
		// change reported earlier only reloads the data.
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
			TaskManager.getInstance().addListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		// When there is no running task, a message view is placed above the list; the list is
		// still added, so finished records can show.
		if (tasks.size() == 0)
			rootLayout.addView(new ErrorView(this, "没有正在下载的任务", "已下载文件请使用【文件管理器】查看").getView());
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
		// Unregistering stops TaskManager from calling back into a destroyed activity, and
		// clearing each task's listeners drops row holders still attached through bindTask.
		TaskManager.getInstance().removeListener(this);
		for (DownloadTask i : tasks)
			i.clearListeners();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu actions are matched by their title text, so changing the item's title in the menu
		// resource stops this branch from running.
		String cmd = item.getTitle().toString();
		if (cmd.equals("打开文件夹")) {
			new FileUtils().openDirectory(this, new StoragePathResolver(this).getFilesDirPath());
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Running tasks first, then the finished records.
	 */
	static class TaskAdapter extends RecyclerView.Adapter<TaskViewHolder> {
		private final TaskListActivity activity;

		TaskAdapter(TaskListActivity activity) {
			this.activity = activity;
		}

		@Override
		public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TaskViewHolder(activity, LayoutInflater.from(activity).inflate(R.layout.task_list_item, parent, false));
		}

		@Override
		public void onBindViewHolder(TaskViewHolder holder, int position) {
			// Positions below tasks.size() are tasks, and the rest index records after subtracting
			// the task count: with 2 tasks and 3 records, position 4 binds records.get(2).
			if (position < activity.tasks.size())
				holder.bindTask(activity.tasks.get(position));
			else
				holder.bindRecord(activity.records.get(position - activity.tasks.size()));
		}

		@Override
		public int getItemCount() {
			return activity.tasks.size() + activity.records.size();
		}
	}

	/**
	 * A recycled row that shows either one task or one record; unbind clears both, so at most one
	 * of them is set at a time.
	 */
	static class TaskViewHolder extends RecyclerView.ViewHolder implements DownloadTask.TaskListener, View.OnClickListener {
		private final TaskListActivity activity;
		private final ImageView icon, site;
		private final TextView name, desc, speed;
		private final ProgressBar progress;
		private DownloadTask task = null;
		private TaskRecord record = null;

		TaskViewHolder(TaskListActivity activity, View view) {
			super(view);
			this.activity = activity;
			icon = view.findViewById(R.id.task_icon);
			site = view.findViewById(R.id.task_site);
			name = view.findViewById(R.id.task_name);
			desc = view.findViewById(R.id.task_desc);
			speed = view.findViewById(R.id.task_speed);
			progress = view.findViewById(R.id.task_progress);
			view.setOnClickListener(this);
		}

		void bindTask(DownloadTask t) {
			// Detaching from the previous task first keeps a reused holder from receiving that
			// task's progress and writing it over this row.
			unbind();
			task = t;
			icon.setImageBitmap(activity.loadIcon(t));
			if (t.getSiteIconResId() != 0)
				site.setImageResource(t.getSiteIconResId());
			else
				site.setImageDrawable(null);
			name.setText(t.getTaskName());
			desc.setText(t.getTaskDesc());
			progress.setVisibility(View.VISIBLE);
			speed.setVisibility(View.VISIBLE);
			// The listener is registered last, so callbacks arrive only after the views show this
			// task.
			t.addListener(this);
		}

		void bindRecord(TaskRecord r) {
			unbind();
			record = r;
			icon.setImageBitmap(r.loadThumbnail(activity.getResources()));
			site.setImageDrawable(null);
			name.setText(r.getName());
			desc.setText(r.getSizeText());
			// Records have no live progress, so the bar and speed are hidden; bindTask makes them
			// visible again because holders are reused for both kinds.
			progress.setVisibility(View.GONE);
			speed.setVisibility(View.GONE);
		}

		private void unbind() {
			if (task != null)
				task.removeListener(this);
			task = null;
			record = null;
		}

		@Override
		public void onStateChanged(DownloadTask t) {
			desc.setText(t.getTaskDesc());
			// A state change fills the bar by setting both max and progress to 1, and clears the
			// speed text.
			progress.setMax(1);
			progress.setProgress(1);
			speed.setText("");
		}

		@Override
		public void onProgress(DownloadTask t, int done, int total) {
			desc.setText(t.getTaskDesc());
			// Max is set before progress so that done is not clamped to a smaller max left over
			// from earlier.
			progress.setMax(total);
			progress.setProgress(done);
			speed.setText(t.getSpeed());
		}

		@Override
		public void onClick(View v) {
			// Task rows take priority; a holder with neither set ignores the click.
			if (task != null)
				activity.showTaskMenu(task);
			else if (record != null)
				record.showOptionsDialog(activity);
		}
	}

	static class TaskItemDecoration extends RecyclerView.ItemDecoration {
		private final int gap;

		TaskItemDecoration(TaskListActivity activity) {
			// 4dp is converted to pixels once, when the decoration is built.
			gap = DisplayUtil.dpToPx(activity, 4);
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			// Only a bottom offset is set, which spaces the rows apart; the last row gets it too.
			outRect.set(0, 0, 0, gap);
		}
	}
}
