/*
 * Computes MD5 digests of byte arrays, strings, files and streams, either as 16 raw bytes or as 32
 * lowercase hex characters. A failure of the digest or of reading gives null rather than an
 * exception. The File string variant opens a stream and hands it to the stream variant, which
 * reads and closes it.
 */
package com.priravan.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	public static byte[] encode(byte[] data)
	{
		MessageDigest md;
		byte[] digest = null;
		try {
			md = MessageDigest.getInstance("MD5");
			digest = md.digest(data);
		} catch (NoSuchAlgorithmException e) {
			LogUtils.e(e);
		}
		return digest;
	}
	
	public static String encodeToString(String str)
	{
		// getBytes uses the platform default charset, so non-ASCII text may hash differently on
		// different platforms.
		return encodeToString(str.getBytes());
	}
	
	public static String encodeToString(byte[] data)
	{
		data = encode(data);
		if(data == null)
			return null;
		StringBuffer md5StrBuff = new StringBuffer();
		for(int i=0; i<data.length; i++) {
			// unsign
			String c = Integer.toHexString(data[i] & 0xff);
			if(c.length() == 1) {
				md5StrBuff.append('0').append(c);
			} else {
				md5StrBuff.append(c);
			}
		}
		return md5StrBuff.toString();
	}
	
	public static byte[] encode(File f)
	{
		InputStream is = null;
		try {
			byte[] digest = null;
			is = new FileInputStream(f);
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[1024]; 
			int numRead = 0; 
			// Reads 1024 bytes at a time; read returns -1 at end of file, which ends the loop.
			while ((numRead = is.read(buffer)) > 0) { 
				md.update(buffer, 0, numRead); 
			}
			digest = md.digest();
			return digest;
		} catch (Exception e) {
			LogUtils.e(e);
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {
					LogUtils.e(e);
				}
			}
		}
		return null;
	}
	
	public static byte[] encode(InputStream ins)
	{
		try {
			byte[] digest = null;
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[1024]; 
			int numRead = 0; 
			while ((numRead = ins.read(buffer)) > 0) { 
				md.update(buffer, 0, numRead); 
			}
			digest = md.digest();
			return digest;
		} catch (Exception e) {
			LogUtils.e(e);
		} finally {
			if(ins != null) {
				try {
					// The stream belongs to the caller but is closed here whatever the outcome.
					ins.close();
				} catch (IOException e) {
					LogUtils.e(e);
				}
			}
		}
		return null;
	}
	
	public static String encodeToString(InputStream ins)
	{
		byte[] data = encode(ins);
		if(data == null)
			return null;
		StringBuffer md5StrBuff = new StringBuffer();
		for(int i=0; i<data.length; i++) {
			// unsign
			String c = Integer.toHexString(data[i] & 0xff);
			if(c.length() == 1) {
				md5StrBuff.append('0').append(c);
			} else {
				md5StrBuff.append(c);
			}
		}
		return md5StrBuff.toString();
	}
	
	public static String encodeToString(File f)
	{
		try {
			InputStream ins = new FileInputStream(f);
			return encodeToString(ins);
		} catch (Exception e) {
			// A file that cannot be opened yields null, as a digest failure does.
			return null;
		}
	}
}
