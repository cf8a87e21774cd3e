/*
 * Runs one command in a child shell. exec starts the program from getLevelByProg, drains its
 * standard output on a background thread, writes the onCommand text and then "exit", and waits. If
 * the process ends in time, the buffered output goes to onResult. The process is destroyed
 * whenever exec returns.
 */
package com.priravan.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ExecProcess {
	
	private Process mProc;
	private DataInputStream mDis;
	private DataOutputStream mDos;
	
	public void exec(long timeout) {
		try {
			mProc = Runtime.getRuntime().exec(getLevelByProg());
			// The output is read while the process runs, so that a full pipe cannot stall it.
			final InputStream out = mProc.getInputStream();
			final ByteArrayOutputStream output = new ByteArrayOutputStream();
			Thread reader = new Thread() {
				@Override
				public void run() {
					byte[] buffer = new byte[4096];
					int len;
					try {
						while ((len = out.read(buffer)) != -1) {
							output.write(buffer, 0, len);
						}
					} catch (IOException e) {
						LogUtils.e(e);
					}
				}
			};
			reader.start();
			OutputStream os = mProc.getOutputStream();
			String cm = onCommand() + '\n';
			os.write(cm.getBytes());
			os.write("exit\n".getBytes()); 
			os.flush();
			boolean isTimeout = false;
			// A negative timeout waits without limit; otherwise it polls every 10 ms, so 25 checks
			// at 25, 15 and 5 before giving up, and 0 gives up at once; after a timeout onResult
			// is not called.
			if(timeout >= 0) {
				isTimeout = true;
				while(timeout > 0) {
					if(!isAlive(mProc)){
						isTimeout = false;
						break;
					}
					timeout -= 10;
					Thread.sleep(10);
				}
			} else {
				mProc.waitFor();
			}
			if(!isTimeout) {
				// Joining makes sure the reader has copied all output before the bytes are
				// wrapped.
				reader.join();
				mDis = new DataInputStream(new ByteArrayInputStream(output.toByteArray()));
				onResult(mDis);
			}
		} catch (IOException e) {
			LogUtils.e(e);
		} catch (InterruptedException e) {
			LogUtils.e(e);
			Thread.currentThread().interrupt();
		} finally {
			try {
				if(mDis != null)
					mDis.close();
				if(mDos != null)
					mDos.close();
			} catch (IOException e) {
			}
			if(mProc != null)
				mProc.destroy();
		}
	}
	
	public String getLevelByProg() {
		return "sh";
	}
	
	public abstract String onCommand();
	public abstract void onResult(DataInputStream dis);
	
	 /**
	  * exitValue throws IllegalThreadStateException while the process still runs, which is read as
	  * alive.
	  */
	 public static boolean isAlive(Process process) {
	    	boolean tag = true;
	    	try {
				process.exitValue();
				tag = false;
			} catch (IllegalThreadStateException e) {
			}
	    	return tag;
	 }
}
