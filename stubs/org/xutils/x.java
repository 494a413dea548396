/*
 * Replacement for xUtils' entry class (org.xutils.x; the registry does not serve xUtils): keeps the
 * application and hands out the database managers. Only what this project calls.
 */
package org.xutils;

import android.app.Application;

public final class x {

    static Application app;

    public static class Ext {
        public static void init(Application app) {
            x.app = app;
        }
    }

    /** The manager of the database the config names; it opens the database on first use. */
    public static DbManager getDb(DbManager.DaoConfig daoConfig) {
        // A new manager each call, where xUtils shares one per config.
        return new DbManager(daoConfig);
    }
}
