/*
 * Common base for extension units: it holds key, icon, name, description, an optional permission
 * and a click listener, and most setters return this for chaining. getId derives the id from the
 * name, and ExtendManager uses that id both to detect duplicates and as the preference key.
 * register adds the unit to the singleton manager.
 */
package com.ElroRio.unit;

import com.ElroRio.Core.manager.Permission;

public abstract class BaseUnit implements ExtendItem {

	protected String key = null;
	protected int iconResId = 0;
	protected String name = null;
	protected String description = null;
	protected Permission.UnitPermission permission = null;
    protected ExtendItemListener listener = null;


	public BaseUnit setPermission(Permission.UnitPermission permission) {
		this.permission = permission;
		return this;
	}

	protected BaseUnit setName(String name) {
		this.name = name;
		return this;
	}

    public void setListener(ExtendItemListener listener) {
        this.listener = listener;
    }

	protected BaseUnit setDescription(String description) {
		this.description = description;
		return this;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public int getIconResId() {
		return iconResId;
	}

	/**
	 * Returns the same field as getIconResId.
	 */
	@Override
	public int getIconRes() {
		return iconResId;
	}

    @Override
    public String getId() {
        // For example, name "Gallery" gives "Unit.Standard.Gallery". Two units with the same name
        // share an id, so the second one is not registered.
        return "Unit.Standard."+getName();
    }

	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * Call this only after the name is set, since the id depends on it.
	 */
	protected void register() {
		ExtendManager.getInstance().register(this);
	}

	public Permission.UnitPermission getPermission() {
		return permission;
	}

	/**
	 * A unit with no permission counts as unlocked.
	 */
	public boolean isUnlocked() {
		if (permission == null)
			return true;
		else
			return permission.isValid();
	}

}
