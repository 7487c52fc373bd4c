/*
 * Extends ImagesDataProvider with a paged pool list, delivered through PoolListCallback, and with
 * setPool, which chooses the pool whose images the inherited loadPage returns.
 */
package com.ElroRio.boorupool;

import com.ElroRio.Core.manager.Permission;
import com.ElroRio.imageviewer.ImagesDataProvider;

import java.util.List;

interface PoolProvider extends ImagesDataProvider {
  void loadPage(int page, PoolListCallback callback) throws Permission.NoPermissionExcepiton;

  void setPool(PoolInfo pool);

  interface PoolListCallback {
    void onPoolsLoaded(List<PoolInfo> poolDataList);
  }
}
