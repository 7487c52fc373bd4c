/*
 * Shows a scrolling list of pools from the provider named in the launching intent, and opens a
 * pool's images when its row is tapped. onCreate builds the RecyclerView, gets the provider from
 * PoolNavigator and asks for page 1; if no provider matches, a dialog finishes the activity. Each
 * page that arrives is appended to pools and reported to the adapter as an inserted range. Binding
 * the last row asks for the next page, with loading guarding against a second request. A tap gives
 * the row's pool to the shared provider and shows an ImagesGridPage that reads its images from
 * that same provider.
 */
package com.ElroRio.boorupool;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ElroRio.Core.manager.Permission;
import com.ElroRio.Core.manager.PermissionUnlockDialog;
import com.ElroRio.animedb.R;
import com.ElroRio.animedb.ThemeActivity;
import com.ElroRio.imageviewer.ImagesGridPage;
import com.ElroRio.util.DisplayUtil;
import com.ElroRio.util.Logger;
import com.ElroRio.util.UiUtil;

import java.util.ArrayList;
import java.util.List;

public class PoolListActivity extends ThemeActivity {
  private Context mContext = this;
  private PoolProvider mProvider = null;
  /**
   * The last page requested; it goes up by one before each next-page request and back down when
   * that request is refused.
   */
  private int page = 1;
  /** True from a next-page request until its pools arrive, so a rebound last row asks once. */
  private boolean loading = false;
  /**
   * Loaded pools in arrival order; adapter positions index into this list.
   */
  private List<PoolInfo> pools = new ArrayList<>();
  private RecyclerView recyclerView = null;
  private PoolProvider.PoolListCallback callback = null;

  private void initRecyclerView() {
    recyclerView = new RecyclerView(this);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setAdapter(new PoolAdapter());
    recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
      @Override
      public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Each row gets 2dp on its left, right and bottom, and only the first row gets 2dp on top,
        // so neighbouring rows are 2dp apart rather than 4dp.
        final int offset = DisplayUtil.dpToPx(mContext, 2.0F);
        outRect.left = offset;
        outRect.right = offset;
        outRect.bottom = offset;
        if (parent.getChildAdapterPosition(view) == 0) {
          outRect.top = offset;
        }
      }
    });
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initRecyclerView();
    setContentView(recyclerView);


    // Returns null when the intent's provider name matches no known provider.
    mProvider = PoolNavigator.createProvider(this, getIntent());
    Logger.verbose(this, String.valueOf(mProvider));
    if (mProvider == null) {
      UiUtil.showConfirmDialog(this, "提示", "无效的PoolDataProvider", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          finish();
        }
      });
    } else {
      callback = new PoolProvider.PoolListCallback() {
        @Override
        public void onPoolsLoaded(List<PoolInfo> poolDataList) {
          Logger.verbose(PoolListActivity.class, "poolDataList.size=" + poolDataList.size());
          // The old size is where the inserted range starts; for example, 20 pools plus a page of
          // 20 inserts positions 20 to 39.
          int s = pools.size();
          // Cleared before the rows are inserted so that binding the new last row can ask for the
          // following page.
          loading = false;
          pools.addAll(poolDataList);
          recyclerView.getAdapter().notifyItemRangeInserted(s,poolDataList.size());
        }
      };
      try {
        // Page 1 is below the locked range of both providers shown, so this first request is not
        // refused.
        mProvider.loadPage(page, callback);
      } catch (Permission.NoPermissionExcepiton noPermissionExcepiton) {
        noPermissionExcepiton.printStackTrace();
      }
    }


  }


  private class PoolAdapter extends RecyclerView.Adapter {


    public PoolViewHolder createHolder(ViewGroup parent, int viewType) {
      View v = LayoutInflater.from(mContext).inflate(R.layout.pool_item, parent, false);
      return new PoolViewHolder(v);
    }


    public void bindHolder(PoolViewHolder holder, int position) {

      try {
        holder.nameView.setText(pools.get(position).getName());
        // The holder keeps its row's pool so that a tap opens the pool currently bound to that
        // row.
        holder.setPool(pools.get(position));
      } catch (Exception e) {
        e.printStackTrace();

      }

      // reaching the last item loads the next page
      try {
        // Binding the last row asks for the next page; a page refused for permission is asked
        // again the next time round.
        if (position == pools.size() - 1 && !loading) {
          loading = true;
          page++;
          mProvider.loadPage(page, callback);
        }
      } catch (Permission.NoPermissionExcepiton noPermissionExcepiton) {
        noPermissionExcepiton.printStackTrace();
        // Puts back the page that was refused; for example, going from 2 to 3 and being refused
        // returns page to 2, so the next bind of the last row asks for 3 again.
        page--;
        loading = false;
        Permission.UnitPermission denied_perm = noPermissionExcepiton.permission;
        PermissionUnlockDialog permissionUnlockDialog = new PermissionUnlockDialog(mContext);
        permissionUnlockDialog.showUnlockPrompt(denied_perm, "是否要解锁功能:" + denied_perm);
      }

    }

    @Override
    public int getItemCount() {
      return pools.size();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      // The cast holds because createHolder only ever returns a PoolViewHolder.
      bindHolder((PoolViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

      return createHolder(parent, viewType);
    }
  }

  private class PoolViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    TextView nameView = null;
    /**
     * Replaced on every bind, since RecyclerView reuses holders for different rows.
     */
    PoolInfo pool = null;

    PoolViewHolder(View itemView) {
      super(itemView);
      nameView = (TextView) itemView.findViewById(R.id.pool_name);
      itemView.setOnClickListener(this);
    }


    public void setPool(PoolInfo pool) {
      this.pool = pool;
    }

    @Override
    public void onClick(View v) {
      ImagesGridPage igp = new ImagesGridPage(mContext);
      // The provider must have the pool before the grid asks it for images, because its image
      // loadPage reads that pool; the list and the grid share one provider, so the most recently
      // tapped pool is the one shown.
      mProvider.setPool(pool);
      igp.setDataProvider(mProvider);
      igp.setItemScale(1f);
      igp.show();
    }
  }

}
