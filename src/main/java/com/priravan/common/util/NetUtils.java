/*
 * Finds network addresses: the remote server that an HTTP response entity's socket is connected
 * to, reached by reflecting through private HttpClient connection fields, and the first
 * non-loopback address on the device's own interfaces. Both methods return null rather than
 * throwing when nothing is found.
 */
package com.priravan.common.util;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.http.HttpEntity;
import org.apache.http.conn.BasicManagedEntity;
import org.apache.http.impl.SocketHttpClientConnection;
import org.apache.http.impl.conn.AbstractClientConnAdapter;

public class NetUtils {
	/**
	 * 根据HttpEntity提取实际建立Socket链接所使用的远端服务地址。
	 */
	public static InetAddress extractServerAddr(HttpEntity oEntity) {
		InetAddress serverAddr = null;
		if (oEntity != null) {
			try {
				// Walks entity to managed connection to wrapped connection to socket; if any step
				// fails (the entity is not a BasicManagedEntity, the connection was already
				// released so a field is null, or a field is absent), the empty catch runs and
				// null is returned.
				Field fConn = BasicManagedEntity.class.getDeclaredField("managedConn");
				fConn.setAccessible(true);
				Object oConn = fConn.get(oEntity);
				Field fWrapped = AbstractClientConnAdapter.class.getDeclaredField("wrappedConnection");
				fWrapped.setAccessible(true);
				Object oWrapped = fWrapped.get(oConn);
				Field fSocket = SocketHttpClientConnection.class.getDeclaredField("socket");
				fSocket.setAccessible(true);
				Socket oSocket = (Socket) fSocket.get(oWrapped);
				serverAddr = oSocket.getInetAddress();
			} catch (Exception ex) {
			}
		}
		return serverAddr;
	}

	/**
	 * 获取当前的网络地址
	 */
	public static InetAddress getLocalAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements(); ) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// The first match in interface enumeration order wins, and it may be an IPv4
					// or an IPv6 address.
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress;
					}
				}
			}
		} catch (SocketException ex) {
			LogUtils.e(ex);
		}
		return null;
	}
}
