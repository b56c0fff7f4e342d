/*
 * Carries a local service to the clients that bind to it; serviceRef.get() returns null once the
 * service has been collected.
 */
package com.SelnoRen.RingtoneChirpBird;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by a local service. The reference is weak so that a client holding the
 * binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {
	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service) {
		serviceRef = new WeakReference<S>(service);
	}
}
