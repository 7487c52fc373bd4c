/*
 * Shows a fixed list of donation tiers in a RecyclerView. When a logged-in user taps a tier, it
 * starts DonatePayActivity with that tier plus the user's name and id. initView fills the goods
 * list before attaching the adapter, and the adapter reads each row from that list by position.
 */
package com.ElroRio.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ElroRio.Core.AppCore;
import com.ElroRio.DB.UserProfile;
import com.ElroRio.animedb.R;
import com.ElroRio.gui.CommonView;
import com.ElroRio.util.DisplayUtil;
import com.ElroRio.util.UiUtil;

import java.util.ArrayList;
import java.util.List;

public class DonatePage extends CommonView {

    /**
     * Backing list for the adapter, so a row's index equals its index here.
     */
    private List<DonateGoods> goods = new ArrayList<>();

    public DonatePage(Context context) {
        super(context);
    }

    @Override
    protected View initView() {

        setTitle("捐赠民萌");

        // Each tier is title, description, price in yuan and points returned, and the points are
        // 100 times the price, e.g. 10 yuan gives 1000.
        goods.add(new DonateGoods("日常", "服务器日常维护费用", 1, 100));
        goods.add(new DonateGoods("夏冰冬奶", "夏天一根冰棍，冬天一杯奶茶", 3, 300));
        // An empty description makes bindItem skip the description line for this tier.
        goods.add(new DonateGoods("5元", "", 5, 500));
        goods.add(new DonateGoods("10元", "", 10, 1000));
        goods.add(new DonateGoods("20元", "", 20, 2000));
        goods.add(new DonateGoods("50元", "", 50, 5000));
        goods.add(new DonateGoods("100元", "", 100, 10000));

        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new GoodsAdapter());
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Each row gets 2dp, converted to pixels, on top, left and right and none below,
                // so rows are separated by the top gap alone.
                int offset = DisplayUtil.dpToPx(context, 2.0F);
                outRect.top = offset;
                outRect.bottom = 0;
                outRect.left = offset;
                outRect.right = offset;
            }
        });

        return recyclerView;
    }


    /**
     * Holds the title and description text views of one inflated points_charge_item row.
     */
    private class GoodsViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView = null;
        public TextView descView = null;

        public GoodsViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.points_charge_title);
            descView = (TextView) itemView.findViewById(R.id.points_charge_desc);
        }
    }

    /**
     * The adapter is declared with a raw type, so onBindViewHolder casts to GoodsViewHolder and
     * both overrides delegate to the typed helpers.
     */
    private class GoodsAdapter extends RecyclerView.Adapter {

        // The view type equals the item position, see getItemViewType
        public GoodsViewHolder createItemHolder(ViewGroup parent, final int position) {
            // The click listener is attached once per holder and keeps the position it was created
            // for, which works because no two positions share a view type.
            View view = LayoutInflater.from(context).inflate(R.layout.points_charge_item, parent, false);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserProfile user = AppCore.getInstance().getUserDb();
                    // Shows a toast and returns when not logged in, so the pay screen is never
                    // opened without a user.
                    if (!user.stats.loggedIn) {
                        UiUtil.showToast(context, "请先登录");
                        return;
                    }
                    DonateGoods goods = DonatePage.this.goods.get(position);

                    Intent intent = new Intent(context, DonatePayActivity.class);
                    // This putExtra overload needs DonateGoods to be Serializable or Parcelable.
                    intent.putExtra("goods", goods);
                    intent.putExtra("username", user.name);
                    intent.putExtra("userid", AppCore.getInstance().getUserId());
                    context.startActivity(intent);
                }
            });
            return new GoodsViewHolder(view);
        }

        public void bindItem(GoodsViewHolder holder, int position) {
            DonateGoods goods = DonatePage.this.goods.get(position);
            holder.titleView.setText("捐赠： " + goods.name);
            if (!TextUtils.isEmpty(goods.desc))
                holder.descView.setText("描述： " + goods.desc + "\r\n");
            // Appended after the optional description, e.g. the 3-yuan tier reads 金额 3元 and 积分
            // +300宅 on two lines.
            holder.descView.append("金额：  " + goods.price + "元\r\n积分： +" + goods.backPoints + "宅");
        }

        @Override
        public int getItemCount() {
            return DonatePage.this.goods.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Gives every row its own view type, so onCreateViewHolder receives the position as
            // viewType.
            return position;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((GoodsViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }
    }
}
