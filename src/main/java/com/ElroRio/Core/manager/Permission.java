/*
 * Declares the lockable features as enum constants, each carrying a server-side key and a drawable
 * id, plus an exception that carries the missing permission. Lock state is a mutable field on each
 * constant, so it is shared across the whole process. Every constant starts locked until
 * setUnlocked is called.
 */
package com.ElroRio.Core.manager;

import com.ElroRio.animedb.R;

/**
 * 各种权限
 */

public interface Permission {
    enum UnitPermission {
        NOAD ("noad", R.drawable.market_noad),
        YANDE ("yande", R.drawable.market_yande),
        DANBOORU ("danbooru", R.drawable.unit_danbooru),
        SAFEBOORU ("safebooru", R.drawable.unit_safebooru),
        LOLIBOORU ("lolibooru", R.drawable.logo_lolibooru),
        ESHUUSHUU ("eshuushuu", R.drawable.logo_eshunshun_96),
        ZEROCHAN ("zerochan", R.drawable.logo_zerochan_96),
        ANIMEPICTURES ("animepictures", R.drawable.favicon_animepictures),
        KONACHAN_POOLS ("konachan_pools", R.drawable.logo_konachan_96),
        YANDE_POOLS ("yande_pools", R.drawable.logo_yande_64);

        private int imageResId;
        public String name = null;
        /**
         * Not saved anywhere here, so every constant starts locked again in each new process.
         */
        public boolean lock = true;
        UnitPermission(String name, int resId) {
            this.name = name;
            this.imageResId = resId;
        }

        public int getImageResId() {
            return imageResId;
        }

        public boolean isLocked() {
            return lock;
        }

        public boolean isValid() {
            return !lock;
        }

        public void setLocked() {
            lock = true;
        }

        public void setUnlocked() {
            lock = false;
        }

        @Override
        public String toString() {
            // Returns the lowercase key, which PermissionUnlockPage sends to the server as the
            // permission value.
            return name;
        }
    };

    class NoPermissionExcepiton extends Exception {
        public NoPermissionExcepiton(UnitPermission permission) {
            this.permission = permission;
        }
        /**
         * The permission the caller lacked, readable by whoever catches the exception.
         */
        public UnitPermission permission;
    };
}
