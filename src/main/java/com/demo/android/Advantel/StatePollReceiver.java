/*
 * Forwards every broadcast it receives, with the intent unchanged, to the state poller service's
 * tracking entry point, without checking any state.
 */
package com.demo.android.Advantel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StatePollReceiver extends BroadcastReceiver
{
	public final static String EXTRA_INTENT = "com.demo.android.Advantel.EXTRA_INTENT";
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		StatePollerService.startTracking(context, intent);
	}

}
