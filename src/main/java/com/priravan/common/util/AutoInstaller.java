/*
 * Builds a "pm install -r" shell command for one APK path, with an optional storage flag, and
 * turns the first line of the command's output into a success flag or a failure message. onCommand
 * and onResult override the parent class's hooks, and isApkInstalled and getInstallFailedInfo hold
 * meaningful values only after onResult has run.
 */
package com.priravan.common.util;

import java.io.DataInputStream;
import java.io.IOException;

public class AutoInstaller extends SuExecProcess {
	public static final int LOCATION_DEFAULT = 0;
	public static final int LOCATION_SD_CARD = 1;
	public static final int LOCATION_INTERNAL = 2;
	private String mApkPath;
	/**
	 * Set through setDefaultInstallLocation; any value other than LOCATION_SD_CARD or
	 * LOCATION_INTERNAL adds no flag.
	 */
	private int default_install_location = LOCATION_DEFAULT;
	private boolean mInstalled = false;
	private String mInstallFail = "";
	public AutoInstaller(String apkpath)
	{
		mApkPath = apkpath;
	}
	
	public String getInstallFailedInfo()
	{
		return mInstallFail;
	}
	
	public void setDefaultInstallLocation(int location)
	{
		default_install_location = location;
	}
	
	public boolean isApkInstalled()
	{
		return mInstalled;
	}

	@Override
	public String onCommand() {
		String command = "pm install -r ";
		switch (default_install_location)
		{
			case LOCATION_SD_CARD:
				command += "-s ";
				break;
			case LOCATION_INTERNAL:
				command += "-f ";
				break;
			default:
				break;
		}
		// quote the path so no character in it is interpreted by the shell
		command += "'" + mApkPath.replace("'", "'\\''") + "'";
		return command;
	}

	@Override
	public void onResult(DataInputStream dis) {
		try {
			// With no buffered output, mInstalled stays false and mInstallFail stays empty.
			if(dis.available() > 0){
				String strLine = dis.readLine();
				if("Success".equals(strLine)) {  
					mInstalled = true;
					LogUtils.i("AutoInstall succeeded!");
				} else {
					LogUtils.e("AutoInstall failed: " + strLine);
					mInstallFail = strLine;
				}
			}else{
				LogUtils.e("AutoInstall failed, dis length is 0");
			}
		} catch (IOException e) {
		}
	
	}

}
