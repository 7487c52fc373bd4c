/*
 * Process-wide registry of extension items, reached through a singleton created on first use.
 * register stores each item once, matched by getId, in units and also in a per-type list. The
 * enabled state lives in preferences, where an item's id maps to "true". addShortcut and
 * removeItem write that flag, getItems and getInactiveItems split the registered ExtendButtonItems
 * by it, and initialize re-enables featured ones. Only addShortcut notifies the single change
 * listener.
 */
package com.ElroRio.unit;

import com.ElroRio.Core.AppCore;
import com.ElroRio.Core.manager.PreferencesHelper;
import com.ElroRio.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ExtendManager extends BaseUnit {

    private static ExtendManager instance = null;
    List<ExtendItem> units = new ArrayList<>();
    List<BaseUnit> basicUnits = new ArrayList<>();
    List<ExtendButtonItem> standardUnits = new ArrayList<>();
    List<PluginUnit> pluginUnits = new ArrayList<>();
    private ExtendManagerListener changeListener = null;

    private ExtendManager() {
    }

    public static ExtendManager getInstance() {
        if (instance == null) {
            instance = new ExtendManager();
        }
        return instance;
    }

    /**
     * BaseUnit is tested first, and both ExtendButtonItem and PluginUnit extend it, so every such
     * item goes into basicUnits.
     */
    public void register(ExtendItem item) {
        if (!isRegistered(item)) {
            if (item instanceof BaseUnit) {
                basicUnits.add((BaseUnit) item);
                Logger.verbose(item, "name:" + item.getName() + " type:Unit.Basic");
            } else if (item instanceof ExtendButtonItem) {
                standardUnits.add((ExtendButtonItem) item);
                Logger.verbose(item, "name:" + item.getName() + " type:Unit.Standard");
            } else if (item instanceof PluginUnit) {
                pluginUnits.add((PluginUnit) item);
                Logger.verbose(item, "name:" + item.getName() + " type:Unit.Plugin");
            } else {
                // An ExtendItem that is not a BaseUnit is dropped and never added to units.
                return;
            }
            units.add(item);
        }
    }

    /**
     * Keeps only one listener; each call replaces the previous one.
     */
    public void addListener(ExtendManagerListener listener) {
        this.changeListener = listener;
    }

    @Override
    public void open() {

    }

    /**
     * Linear scan by id. If comparing throws, for example because a stored id is null, the scan
     * moves on unless the stored entry itself is null.
     */
    public boolean isRegistered(ExtendItem item) {
        for (ExtendItem extendItem : units) {
            try {
                if (extendItem.getId().equals(item.getId())) {
                    return true;
                }
            } catch (Exception ex) {
                if (extendItem == null) {
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    public void addShortcut(ExtendItem item) {
        // Stores "true" under the item id, the value that getItems checks for.
        PreferencesHelper.putString(AppCore.getInstance().getApplicationContext(),
                item.getId(), "true");
        if (changeListener != null) {
            changeListener.onChanged(item);
        }
    }

    /**
     * Same effect as addShortcut.
     */
    public void addItem(ExtendItem item) {
        addShortcut(item);
    }

    /**
     * After an update: the featured items become shortcuts again.
     */
    public void initialize() {
        for (ExtendItem item : getInactiveItems()) {
            // The cast holds because getInactiveItems returns only ExtendButtonItem instances.
            if (((ExtendButtonItem) item).isFeatured()) {
                addShortcut(item);
            }
        }
    }

    public void removeItem(ExtendItem item) {
        // Removes the key, so the item falls into getInactiveItems. Unlike addShortcut, this does not
        // notify changeListener.
        PreferencesHelper.removeKey(AppCore.getInstance().getApplicationContext(),
                item.getId());
    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public String getDescription() {
        return "组件管理器";
    }


    public void disableAll() {
        // getItems builds a fresh list, so removing keys inside the loop does not disturb
        // iteration.
        List<ExtendItem> enabledUnits = getItems();
        for (ExtendItem item : enabledUnits) {
            // getItems returns only ExtendButtonItem instances, so this check always passes.
            if (item instanceof ExtendButtonItem) {
                ((ExtendButtonItem) item).setEnabled(false);
            }
        }
    }

    public List<ExtendItem> getStandardUnits() {
        // The local list shadows the field; this.units is the registry.
        List<ExtendItem> units = new ArrayList<>();
        for (int i = 0; i < this.units.size(); i++) {
            ExtendItem item = this.units.get(i);
            if (item instanceof ExtendButtonItem) {
                units.add(item);
            }
        }
        return units;
    }


    public List<ExtendItem> getItems() {
        List<ExtendItem> units = new ArrayList<>();
        for (int i = 0; i < this.units.size(); i++) {
            ExtendItem item = this.units.get(i);
            // An item counts as enabled only when its stored value is exactly "true".
            if (PreferencesHelper.getString(AppCore.getInstance().getApplicationContext(),
                    item.getId()).equals("true")) {
                if (item instanceof ExtendButtonItem) {
                    units.add(item);
                }
            }
        }
        return units;
    }

    public List<ExtendItem> getInactiveItems(){
        List<ExtendItem> units = new ArrayList<>();
        for (int i = 0; i < this.units.size(); i++) {
            ExtendItem item = this.units.get(i);
            // The complement of getItems among ExtendButtonItem instances: any value other
            // than "true" counts as disabled.
            if (!PreferencesHelper.getString(AppCore.getInstance().getApplicationContext(),
                    item.getId()).equals("true")) {
                if (item instanceof ExtendButtonItem) {
                    units.add(item);
                }
            }
        }
        return units;
    }

    public interface ExtendManagerListener {
        void onChanged(ExtendItem unit);
    }
}
