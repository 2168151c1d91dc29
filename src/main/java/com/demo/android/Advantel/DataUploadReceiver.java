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
		final String SavingState = Utils.getPreference("saving", "savingidle");		
		if (!SavingState.equals("savingactive"))
		{		
			DataUploadService.doUpload(context, intent);
		}
	}

}
