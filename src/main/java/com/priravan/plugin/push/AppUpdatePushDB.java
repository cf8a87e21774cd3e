/*
 * Declares the helper for the SQLite file "push.db" at schema version 2, which lists three push
 * tables for its base helper and adds no extra steps around an upgrade.
 */
package com.priravan.plugin.push;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.priravan.common.persist.dao.AbstractDBHelper;
import com.priravan.common.persist.dao.AbstractTable;

public class AppUpdatePushDB extends AbstractDBHelper {

    private Context context;

    public AppUpdatePushDB(Context context) {
        super(context, "push.db", null, 2);
        this.context = context;
    }

    @Override
    public AbstractTable<?>[] getTables() {
        // Each table comes from its own getInstance call, using the context stored by the
        // constructor.
        return new AbstractTable<?>[] { PushCDNTable.getInstance(context),
                PushAPITable.getInstance(context), PushCDNMarketReqPushTable.getInstance(context) };
    }

    /**
     * Left empty, so no migration work runs before or after an upgrade.
     */
    @Override
    public void onBeforeUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onAfterUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
