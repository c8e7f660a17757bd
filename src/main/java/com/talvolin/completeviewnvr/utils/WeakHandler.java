package com.talvolin.completeviewnvr.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A Handler on the main looper that holds its owner weakly, so a pending message does not keep a
 * finished activity alive. Messages that arrive after the owner is gone are dropped.
 */
public abstract class WeakHandler<T> extends Handler {
	private final WeakReference<T> owner;

	public WeakHandler(T owner) {
		super(Looper.getMainLooper());
		this.owner = new WeakReference<T>(owner);
	}

	@Override
	public final void handleMessage(Message msg) {
		T ref = owner.get();
		if(ref != null) {
			handleMessage(ref, msg);
		}
	}

	public abstract void handleMessage(T owner, Message msg);
}
