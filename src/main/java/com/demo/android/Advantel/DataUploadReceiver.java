/*
 * Handles an upload broadcast by passing the intent on to the upload service, unless the stored
 * saving preference says a save is active, in which case the broadcast is dropped.
 */
package com.demo.android.Advantel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.demo.android.Advantel.Core.Utils;

public class DataUploadReceiver extends BroadcastReceiver 
{
	public final static String EXTRA_INTENT = "com.demo.android.Advantel.EXTRA_INTENT";
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		final String SavingState = Utils.getPreference(Utils.PREF_SAVING, Utils.PREF_SAVING_IDLE);		
		if (!SavingState.equals(Utils.PREF_SAVING_ACTIVE))
		{		
			DataUploadService.doUpload(context, intent);
		}
	}

}
