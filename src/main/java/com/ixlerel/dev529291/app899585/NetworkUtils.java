/*
 * Decides whether any usable network connection exists by walking the device's network interfaces,
 * without asking the system connectivity service.
 */
package com.ixlerel.dev529291.app899585;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtils {
	private NetworkUtils() {
	}

	/**
	 * True when some network interface other than loopback is up and has an address.
	 */
	public static boolean isAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces can return null when the device has no interfaces, which counts
			// as no network.
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()
						&& networkInterface.getInetAddresses().hasMoreElements()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// no interfaces to list
		}
		// Reached also when listing interfaces fails, so an error reads as "no network".
		return false;
	}
}
