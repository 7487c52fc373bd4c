/*
 * Contract for the items ExtendManager tracks: display data, a string id used as a preference key,
 * a priority and an open action.
 */
package com.ElroRio.unit;

public interface ExtendItem {

    String getName();

    String getKey();

    int getIconResId();

    int getIconRes();

    String getId();

    String getDescription();

    void open();

    int getPriority();

    interface ExtendItemListener {
        void onItemClick(ExtendItem item);
    }
}
