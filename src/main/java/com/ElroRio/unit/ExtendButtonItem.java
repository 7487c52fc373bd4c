/*
 * A unit that appears as a button or shortcut. The constructor sets the key, icon and name, then
 * registers the unit, so each new instance joins the manager unless one with the same name is
 * already there. The enabled state is not stored here: setEnabled writes or removes a preference
 * through ExtendManager. Priority, position, banner image and the featured flag are plain values
 * that other code reads.
 */
package com.ElroRio.unit;

import com.ElroRio.util.Logger;

public class ExtendButtonItem extends BaseUnit {

    protected int priority = 0;
    protected int position = 0;
    protected int imageRes = 0;
    protected boolean featured = false;

    /**
     * register comes after setName, because the id is built from the name; registering first would
     * record "Unit.Standard.null".
     */
    public ExtendButtonItem(String key, String name, int iconResId) {
        this.key = key;
        this.iconResId = iconResId;
        setName(name);
        register();
    }

    public void setBanner(int imageRes) {
        this.imageRes = imageRes;
    }

    public int getImageRes() {
        return imageRes;
    }

    /**
     * ExtendManager.initialize turns inactive featured items back into shortcuts.
     */
    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public boolean isFeatured() {
        return featured;
    }

    public int getPosition() {
        return position;
    }

    public ExtendButtonItem setPriority(int priority) {
        this.priority = priority;

        return this;
    }

    /**
     * true calls addShortcut, which stores "true" and notifies the change listener; false calls
     * removeItem, which deletes the key without notifying.
     */
    public void setEnabled(boolean enable) {
        if (enable)
            ExtendManager.getInstance().addShortcut(this);
        else
            ExtendManager.getInstance().removeItem(this);
    }

    public ExtendButtonItem setPosition(int position) {
        this.position = position;
        return this;
    }

    @Override
    public void open() {
        // With no listener the call only logs.
        if (listener == null) {
            Logger.verbose(this, "executable==null");
        } else {
            listener.onItemClick(this);
        }
    }

    @Override
    public int getPriority() {
        return priority;
    }
}
