package com.ElroRio.module;

/**
 * Base of the app's modules: an id, a name, and a start hook that init() runs.
 */
public abstract class BaseModule {
    protected String id = null;
    protected String name = null;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void init() {
        // init() does nothing but run onStart, so subclasses put their start work there.
        onStart();
    }

    public abstract void onStart();

    public abstract int getPriority();
}
