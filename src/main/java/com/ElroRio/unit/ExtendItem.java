package com.ElroRio.unit;

/**
 * getId is the key for both registration and the stored enabled flag.
 */
public interface ExtendItem {

    String getName();

    String getId();

    String getDescription();

    void execute();

    int getPriority();

    interface ExtendItemListener {
        void onExecute(ExtendItem item);
    }
}
