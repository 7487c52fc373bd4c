/*
 * Shows a title-less dialog containing a list of string choices. Each item is a map under the key
 * "title", which the adapter binds to the item text view; addItems appends to that same list and
 * notifies the adapter, so choices can be added before or after show.
 */
package com.ElroRio.gui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ElroRio.animedb.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectDialog {
    private Context context = null;

    private Dialog dialog = null;
    private ListView listView = null;

    private SimpleAdapter adapter = null;

    /**
     * Shared by reference with the adapter; positions passed to the item click listener follow
     * insertion order across all addItems calls.
     */
    private List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

    public SelectDialog(Context c) {
        context = c;
        dialog = new Dialog(c);
        initViews();
    }

    private void initViews() {
        String[] from = {"title"};
        int[] to = {R.id.select_item_text};
        adapter = new SimpleAdapter(getContext(), items,
                R.layout.select_dialog_item, from, to);
        //顶层layout
        LinearLayout topLayout = new LinearLayout(getContext());

        listView = new ListView(context);
        listView.setAdapter(adapter);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        topLayout.setGravity(Gravity.CENTER);
        topLayout.addView(listView, params);

        // The title feature is dropped before setContentView, as Android requires window features
        // to be requested before content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(topLayout);
        dialog.getWindow().setWindowAnimations(R.style.popupwindow_anim);

    }

    private Context getContext() {
        return context;
    }

    public void show() {
        dialog.show();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    public void addItems(String[] titles) {
        // Duplicate titles are kept as separate rows; an empty array only triggers a refresh.
        for (int i = 0; i < titles.length; i++) {
            String item = titles[i];
            HashMap<String, Object> map = new HashMap<>();
            map.put("title", item);
            items.add(map);
        }
        adapter.notifyDataSetChanged();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
