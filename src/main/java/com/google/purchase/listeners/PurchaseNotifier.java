/*
 * Lazily created, process-wide singleton that forwards purchase events to the registered callback.
 * Callers register through setListener, then send action codes, optionally with a string map, and
 * signal completion with dispatchFinish. Every method locks the instance, so registration and
 * dispatch never interleave.
 */
package com.google.purchase.listeners;

import com.google.purchase.PurchaseCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class PurchaseNotifier {
	
	private List<PurchaseCallback> listeners = new ArrayList<PurchaseCallback>();
	
	/**
	 * Holder idiom: class initialization creates the single instance on the first getInstance
	 * call, with no explicit locking.
	 */
	private static class SingletonHolder {
	    private static final PurchaseNotifier instance = new PurchaseNotifier();
    }
	
	private PurchaseNotifier() {
		
    }
	
	public static PurchaseNotifier getInstance() {
	    return SingletonHolder.instance;
   }

	public synchronized void dispatch(int action) {
		for (PurchaseCallback listener : listeners) {
			listener.onAction(action);
		}
	}
	
	public synchronized void dispatch(int action, HashMap<String, String> map) {
		for (PurchaseCallback listener : listeners) {
			listener.onAction(action, map);
		}
	}
	
	// Only one listener is kept: any previously registered one is replaced.
	public synchronized void setListener(PurchaseCallback listener) {
		listeners.clear();
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	public synchronized void dispatchFinish() {
		for (PurchaseCallback listener : listeners) {
			listener.onFinish();
		}
	}
}
