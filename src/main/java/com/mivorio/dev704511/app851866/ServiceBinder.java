/*
 * The service is handed in at construction; serviceRef.get() returns null once the service has
 * been collected, so every client must check the result.
 */
package com.mivorio.dev704511.app851866;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's services. Clients in the same process get the service itself
 * through serviceRef. The reference is weak so a client that keeps the binder doesn't keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
