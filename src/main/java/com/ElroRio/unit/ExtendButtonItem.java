package com.ElroRio.unit;

import com.ElroRio.util.Logger;

public class ExtendButtonItem extends BaseUnit {

    protected int priority = 0;
    protected int position = 0;

    /**
     * The name must be set before register(), because registration compares ids that are built
     * from the name.
     */
    public ExtendButtonItem(String name, String description, int priority) {
        setPriority(priority).setName(name).setDescription(description);
        register();
    }

    public int getPosition() {
        return position;
    }

    public ExtendButtonItem setPriority(int priority) {
        this.priority = priority;

        return this;
    }

    /**
     * The enabled state lives in preferences under getId(), not in this object.
     */
    public void setEnabled(boolean enable) {
        if (enable)
            ExtendManager.getInstance().enable(this);
        else
            ExtendManager.getInstance().disable(this);
    }

    public ExtendButtonItem setPosition(int position) {
        this.position = position;
        return this;
    }

    @Override
    public void execute() {
        // With no executor the call only logs.
        if (executor == null) {
            Logger.verbose(this, "executable==null");
        } else {
            executor.onExecute(this);
        }
    }

    @Override
    public int getPriority() {
        return priority;
    }
}
