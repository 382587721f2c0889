/*
 * Binder carrying a weak reference to a local service; a client reading serviceRef gets null once
 * the service has been collected.
 */
package com.ixlerel.dev529291.app899585;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the clients that bind it. Weak, so a bound client does not keep a destroyed
 * service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		this.serviceRef = new WeakReference<>(service);
	}
}
