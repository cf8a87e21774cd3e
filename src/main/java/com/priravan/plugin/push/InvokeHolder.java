/*
 * Keeps one process-wide holder for five host objects passed in as untyped Objects and hands them
 * back through getters. setMainParams fills them, so every getter returns null before that call
 * and again after release. setMainParams also overwrites the static testMode with a boolean
 * DEBUG_SERVER field read by reflection from the given class. release clears only the five
 * objects; the instance stays, so setMainParams can fill it again.
 */
package com.priravan.plugin.push;

import com.priravan.common.util.LogUtils;
import com.priravan.common.util.ReflectUtils;

public class InvokeHolder {
    
    /**
     * Starts as true and keeps that value until setMainParams replaces it.
     */
    public static boolean testMode = true;
    
    private Object mDataPref;
    private Object mDataPrefBranch;
    private Object mNotiManager;
    private Object mPushManager;
    private Object mApplicationContext;
    
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile InvokeHolder mInstance;
    
    private InvokeHolder() {
        
    }
    
    public static InvokeHolder getInstance() {
        // The outer check skips the lock once the instance exists; the inner one stops two waiting
        // threads from both creating it.
        if (null == mInstance) {
            synchronized (InvokeHolder.class) {
                if (null == mInstance) {
                    mInstance = new InvokeHolder();
                }
            }
        }
        return mInstance;
    }
    
    public void setMainParams(Object dataPref, Object dataPrefBranch, Object notiManager, Object pushManager, Object applicationContext, Class<?> buildOption) {
        mDataPref = dataPref;
        mDataPrefBranch = dataPrefBranch;
        mNotiManager = notiManager;
        mPushManager = pushManager;
        mApplicationContext = applicationContext;
        LogUtils.e("before serverModel is debug:" + testMode);
        // Replaced with the DEBUG_SERVER field read by reflection from buildOption, without making
        // it accessible.
        testMode = ReflectUtils.getFieldValue(boolean.class, buildOption, "DEBUG_SERVER", null, false).booleanValue();
        LogUtils.e("after serverModel is debug:" + testMode);
    }
    
    /**
     * Returns the dataPref object given to setMainParams.
     */
    public Object getPushConfig() {
        return mDataPref;
    }
    
    public Object getDataPrefBranch() {
        return mDataPrefBranch;
    }
    
    public Object getNotiManager() {
        return mNotiManager;
    }
    
    public Object getPushService() {
        return mPushManager;
    }
    
    public Object getApplicationCotext() {
        return mApplicationContext;
    }
    
    /**
     * 善后操作，比如置空
     */
    public void release() {
        mDataPref = null;
        mDataPrefBranch = null;
        mNotiManager = null;
        mPushManager = null;
        mApplicationContext = null;
    }
}
