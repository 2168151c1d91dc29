package com.demo.android.Advantel.Core;

import android.os.HandlerThread;
import android.os.PowerManager;

/**
 * A thread with a Looper of its own that works under a wake lock the caller acquired.
 * onPreExecute() runs on the thread once its Looper is ready; quit() ends the work
 * through onPostExecute(), which releases the lock and calls onUnlocked() once it is no longer held.
 */
public abstract class WakefulThread extends HandlerThread {
	private final PowerManager.WakeLock lock;
	private boolean finished = false;

	public WakefulThread(PowerManager.WakeLock lock, String name) {
		super(name);
		this.lock = lock;
	}

	protected abstract void onPreExecute();

	protected void onPostExecute() {
		if (lock.isHeld())
			lock.release();
		if (!lock.isHeld())
			onUnlocked();
	}

	protected void onUnlocked() {
	}

	@Override
	protected void onLooperPrepared() {
		onPreExecute();
	}

	@Override
	public boolean quit() {
		synchronized (this) {
			// the work ends once, whichever of its callbacks or timeouts comes first
			if (finished)
				return false;
			finished = true;
		}
		onPostExecute();
		return super.quit();
	}
}
