package com.mivorio.dev540217.app734194;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its local service.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
