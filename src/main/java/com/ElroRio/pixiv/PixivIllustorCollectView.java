/*
 * Activity that lists the illustrators recommended for a given illustrator id, read from the
 * illustor_id intent extra. onCreate sets up the list and asks the collect manager for the first
 * batch at position 0. onCollected colors each batch and inserts it into the shared illustors
 * list. A row's mark button bookmarks that illustrator and requests its recommendations, which
 * land right below the row. Tapping the row itself opens IllustorInfoDialog for that illustrator.
 */
package com.ElroRio.pixiv;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ElroRio.animedb.R;
import com.ElroRio.util.Logger;

import java.util.LinkedList;

public class PixivIllustorCollectView extends AppCompatActivity implements PixivIllustorCollect.CollectCallback {
    private RecyclerView recyclerView;
    private CollectAdapter adapter;
    /**
     * Shared by onCollected, which inserts batches, and the adapter, which reads rows by index.
     */
    private LinkedList<PixivIllustorCollect.ColoredIllustor> illustors = new LinkedList<>();
    private BookmarkClient bookmarkClient = null;
    private PixivIllustorCollect collectManager = null;
    private String illustorId = "";
    /**
     * Color for the next batch; onCollected flips it after each batch.
     */
    private String rowColor = "#FFFFFFFF";

    private void readIllustorId() {
        Intent intent = getIntent();
        // getStringExtra returns null when the extra is missing.
        illustorId = intent.getStringExtra("illustor_id");
    }

    /**
     * The first batch goes to index 0 of the empty list.
     */
    private void loadCollection() {
        collectManager.requestRecommend(illustorId, this, 0);
    }

    @Override
    public void onCollected(LinkedList<PixivIllustorCollect.ColoredIllustor> pixivIllustors, int position) {
        Logger.verbose(this, "notify");
        // In a non-empty list, the batch goes after the row at position. For example, tapping row
        // 2 with three results fills indices 3 to 5, while the first batch into an empty list
        // starts at 0.
        if (illustors.size() != 0)
            position += 1;
        for (PixivIllustorCollect.ColoredIllustor pixivIllustor : pixivIllustors) {
            pixivIllustor.setColor(rowColor);
        }
        // each loaded batch gets the other background color
        rowColor = rowColor.equals("#FFFFFFFF") ? "#22222222" : "#FFFFFFFF";
        // Every row of a batch shares one color; for example, the first batch is white, the second
        // #22222222 and the third white again.
        illustors.addAll(position, pixivIllustors);
        // A full refresh rebinds every row, so each holder's stored position stays current after
        // the insert.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pixiv_illustor_collect_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        collectManager = new PixivIllustorCollect(this);
        readIllustorId();
        bookmarkClient = new BookmarkClient(this);

        recyclerView = (RecyclerView) findViewById(R.id.collect_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is set before loadCollection, because onCollected calls notifyDataSetChanged
        // on it.
        recyclerView.setAdapter(adapter = new CollectAdapter());
        loadCollection();
    }


    class CollectAdapter extends RecyclerView.Adapter<CollectAdapter.CollectViewHolder> {
        public CollectViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(PixivIllustorCollectView.this).
                    inflate(R.layout.content_pixivlllustor_collect_item,
                            parent, false);
            return new CollectViewHolder(view);
        }

        public void bindHolder(final CollectViewHolder holder, int position) {
            final PixivIllustorCollect.ColoredIllustor illustor = illustors.get(position);
            // Set before the download starts, so the callback's identity check compares against
            // this row's illustrator.
            holder.setIllustor(illustor);
            // Position at bind time; the mark button uses it as the insert point for the next
            // batch.
            holder.setPosition(position);
            // Holds the batch color given to setColor, so it must be a string
            // Color.parseColor accepts.
            holder.itemLayout.setBackgroundColor(Color.parseColor(illustor.getColor()));
            holder.nameView.setText(illustor.getUserName());
            holder.countView.setText("作品投稿数:" + illustor.getIllustCount());
            illustor.downloadProfileImage(PixivIllustorCollectView.this, new PixivIllustor.PathCallback() {
                @Override
                public void onPathReady(String path) {
                    // A recycled holder now shows another illustrator; its late avatar is dropped.
                    if (holder.illustor != illustor) return;
                    try {
                        Logger.verbose(this, "显示画师头像-收藏");
                        holder.avatarView.setImageBitmap(BitmapFactory.decodeFile(path));
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return illustors.size();
        }

        @Override
        public void onBindViewHolder(CollectViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public CollectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        class CollectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            RelativeLayout itemLayout;
            ImageView avatarView;
            TextView nameView, countView, contentView;
            Button markButton;
            PixivIllustor illustor;
            int position = 0;

            public CollectViewHolder(View itemView) {
                super(itemView);
                itemLayout = (RelativeLayout) itemView.findViewById(R.id.collect_rl_itme);
                nameView = (TextView) itemView.findViewById(R.id.collect_tv_name);
                countView = (TextView) itemView.findViewById(R.id.collect_tv_num);
                contentView = (TextView) itemView.findViewById(R.id.colloet_tv_content);
                avatarView = (ImageView) itemView.findViewById(R.id.collect_iv);
                markButton = (Button) itemView.findViewById(R.id.collect_bt_mark);
                markButton.setOnClickListener(this);
                itemView.setOnClickListener(this);
            }

            public void setPosition(int position) {
                this.position = position;
            }

            public void setIllustor(PixivIllustor illustor) {
                this.illustor = illustor;
            }

            @Override
            public void onClick(View v) {
                // The mark button both bookmarks the illustrator and asks for its recommendations,
                // which are placed after this row.
                if (v.getId() == R.id.collect_bt_mark) {
                    bookmarkClient.addBookmark(illustor);
                    collectManager.requestRecommend(illustor.getUserId(),
                            PixivIllustorCollectView.this, position);
                }

                // Only a view with the id collect_rl_itme opens the dialog; the listener is set on
                // the mark button and on the item view.
                if (v.getId() == R.id.collect_rl_itme) {
                    // A new PixivRankingPage is passed only as the dialog's listener.
                    new IllustorInfoDialog(PixivIllustorCollectView.this,
                            new PixivRankingPage(PixivIllustorCollectView.this), illustor).show();
                }
            }
        }
    }
}
