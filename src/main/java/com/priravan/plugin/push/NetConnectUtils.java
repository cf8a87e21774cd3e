/*
 * Reports whether the device lacks a usable network, treating a null context, a failing service
 * lookup or no active network as disabled.
 */
package com.priravan.plugin.push;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetConnectUtils {

    public static boolean isNetworkDisabled(Context context) {
        if (context != null) {
            NetworkInfo actNetInfo = null;
            try {
                ConnectivityManager connMgr = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                // A missing ConnectivityManager leaves actNetInfo null, so the method returns
                // true.
                if (connMgr != null) {
                    actNetInfo = connMgr.getActiveNetworkInfo();
                }
            } catch (Exception e) {
                return true;
            }
            // Also true when an active network exists but is not connected.
            return actNetInfo == null || actNetInfo.isConnected() == false;
        }
        return true;
    }
}
