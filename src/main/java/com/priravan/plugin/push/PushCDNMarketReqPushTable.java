/*
 * Keeps a second singleton table, named t_cdn_req, that reuses PushCDNTable's columns, row mapping
 * and empty onUpgrade and reports creation version 2.
 */
package com.priravan.plugin.push;

import android.content.Context;

import com.priravan.common.persist.dao.AbstractDBHelper;

public class PushCDNMarketReqPushTable extends PushCDNTable {

    public static final String TABLE_NAME = "t_cdn_req";

    private static PushCDNMarketReqPushTable sInstance;

    private PushCDNMarketReqPushTable(AbstractDBHelper dbHelper) {
        super(dbHelper);
    }
    
    /**
     * The context is used only on the first call; later calls return the same instance and ignore
     * it.
     */
    public static synchronized PushCDNMarketReqPushTable getInstance(Context context) {
        if (sInstance == null) {
            // Opens its own AppUpdatePushDB helper, separate from the one PushCDNTable.getInstance
            // creates.
            AbstractDBHelper dbHelper = new AppUpdatePushDB(context);
            sInstance = new PushCDNMarketReqPushTable(dbHelper);
        }

        return sInstance;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }
    
    @Override
    protected int getCreateVersion() {
        return 2;
    }
}
