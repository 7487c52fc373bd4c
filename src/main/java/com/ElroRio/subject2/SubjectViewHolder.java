/*
 * Base holder for SubjectListView rows: the list calls bind with each item, which forwards to the
 * subclass's bindItem, and ViewHolderFactory builds holders from inflated layouts.
 */
package com.ElroRio.subject2;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class SubjectViewHolder<Data> extends RecyclerView.ViewHolder {// 数据绑定 和数据展示

    public interface ViewHolderFactory<Data> {
        SubjectViewHolder createViewHolder(View layout);
    }

    public SubjectViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(Data data) {
        bindItem(data);
    }

    public abstract void bindItem(Data data);
}
