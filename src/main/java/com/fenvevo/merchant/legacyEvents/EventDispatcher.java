/*
 * Delivers events to listeners stored in two levels of maps: the outer key is an event class name
 * and the inner key is a subscription string. The same subscription can be registered under
 * several event classes, and it can be removed from one class or from all of them. sendEvent
 * matches only the event's exact runtime class, not its superclasses, and calls each listener
 * synchronously on the calling thread. sendEventOnMainThread posts that same call to the main
 * looper.
 */
package com.fenvevo.merchant.legacyEvents;

import android.os.Handler;
import android.os.Looper;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class EventDispatcher<CLASS_EVENT extends kcEvent> {

	public interface kcEventListener {
		public void onEvent(kcEvent event);
		public void registerListeners();
		public void unRegisterListeners();
	}

	private static Handler sHandler = new Handler();
	protected ConcurrentHashMap<String, ConcurrentHashMap<String, kcEventListener>> mListeners = new ConcurrentHashMap<String, ConcurrentHashMap<String, kcEventListener>>();

	public static Handler getHandler() {
		return sHandler;
	}

	/**
	 * The inner map for a class is created only once. putIfAbsent stops a concurrent caller from
	 * replacing a map another thread has already filled. Adding the same subscription and class
	 * again replaces the earlier listener.
	 */
	public void addListener(String subscription, kcEventListener listener, Class<?> eventClass){
		String registerName = eventClass.getName();
		if (!mListeners.containsKey(registerName)) {
			mListeners.putIfAbsent(registerName, new ConcurrentHashMap<String,kcEventListener>());
		}
		mListeners.get(registerName).put(subscription, listener);
	}

	public void clearListeners() {
		mListeners.clear();
	}

	public void rmvListener(String subscription, Class<?>eventClass){
		String registerName = eventClass.getName();
		if (mListeners.containsKey(registerName)) {
			mListeners.get(registerName).remove(subscription);
		}
	}

	public void sendEvent(final CLASS_EVENT event) {
		new StringBuilder("sendEvent() ").append(event);
		if (event != null){
			// Error events are also delivered to the generic rpcEvent listeners
			final int sendEvents = ((event instanceof rpcEvent) && (((rpcEvent)event).isError())) ? 2 : 1;
			// The loop counts i down from sendEvents-1 to 0. An error rpcEvent makes two passes:
			// i=1 reaches the listeners registered for rpcEvent itself, then i=0 reaches the
			// event's own class. Any other event makes a single pass with i=0.
			for (int i = sendEvents; --i >= 0;) {
				final String registerName = (i == 0) ? event.getClass().getName() : rpcEvent.class.getName();
				final ConcurrentHashMap<String, kcEventListener> map = mListeners.get(registerName);
				if (map != null) {
					for(Map.Entry<String,kcEventListener> entry:map.entrySet()){
						kcEventListener listener = entry.getValue();
						if (listener != null){
							listener.onEvent(event);
						}
					}
				}
			}
		}
	}

	/**
	 * Each call creates a new main-looper Handler. sendEvent runs later, so this method returns
	 * before any listener has seen the event.
	 */
	protected void sendEventOnMainThread(final CLASS_EVENT event){
		new Handler(Looper.getMainLooper()).post(new Runnable(){
			@Override
			public void run() {
				sendEvent(event);
			}
		});
	}

	/**
	 * Removes the subscription from every event class's map. Inner maps left empty stay in
	 * mListeners.
	 */
	public void rmvListener(String subscription){
		for (Map.Entry<String, ConcurrentHashMap<String, kcEventListener>> entry: mListeners.entrySet()) {
			final ConcurrentHashMap<String, kcEventListener> map = entry.getValue();
			if (null != map && map.containsKey(subscription)) {
				map.remove(subscription);
				new StringBuilder("Removing ").append(subscription).append("...");
			}
		}
	}
}
