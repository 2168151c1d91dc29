/*
 * Uploads stored measurements in the background. doUpload takes a shared, reference-counted
 * partial wake lock and starts the service, and each start command runs an UploaderThread that
 * holds that lock. The thread exports all data except MainActivity.nPointsOnMap records as XML and
 * adds device and network details. If uploading is enabled in preferences, it sends the result to
 * the upload URL and, after a successful send, trims the store the same way. A three-minute
 * timeout and the end of upload() both call quit on the thread, and its onUnlocked hook stops the
 * service.
 */
package com.demo.android.Advantel;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.demo.android.Advantel.Core.DBManager;
import com.demo.android.Advantel.Core.Network;
import com.demo.android.Advantel.Core.Utils;
import com.demo.android.Advantel.Core.WakefulThread;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DataUploadService extends Service 
{
	/**
	 * 1000 ms × 60 × 3 = 180000 ms, the three minutes before the timeout quits the thread.
	 */
	private static final int TIMEOUT = 1000 * 60 * 3;
	/**
	 * Static so that the value set in doUpload or onCreate is visible to the upload thread.
	 */
	static private TelephonyManager telMgr = null;
	private static final String LOCK_NAME_STATIC = "com.demo.android.Advantel.DataUploader";
	private static PowerManager.WakeLock lockStatic = null;
	private UploaderThread uploaderThread = null;
	
	synchronized private static PowerManager.WakeLock getLock(Context context)	
	{
		if (lockStatic == null)
		{
			PowerManager mgr =
	          (PowerManager)context.getSystemService(Context.POWER_SERVICE);
				lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_STATIC);
				lockStatic.setReferenceCounted(true);
		}

		return lockStatic;
	}
	
	public static void doUpload(Context context, Intent intent)
	{
		// Taken before startService so the CPU stays awake between the broadcast returning and the
		// thread starting; each call adds one hold to the lock.
		getLock(context).acquire();
		intent.setClass(context, DataUploadService.class);
		context.startService(intent);
		telMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	}	
	
	@Override
	public void onCreate() 
	{
		telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	@Override
	public void onDestroy() {}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{	
		uploaderThread = new UploaderThread(getLock(this), this);
	    uploaderThread.start();
	      
		// If the process is killed before this start is finished, the system restarts the service
		// and redelivers the same intent.
		return START_REDELIVER_INTENT;
	}
	
	// Inner class Uploader Thread
	private class UploaderThread extends WakefulThread
	{	
		private DBManager mDBManager;
		private Runnable onTimeout = null;
		/**
		 * Created while the constructor runs on the main thread, so the timeout runnable runs on
		 * the main looper, not on this worker thread.
		 */
		private Handler handler = new Handler();
		
		UploaderThread(PowerManager.WakeLock lock, Context context) {
			super(lock, "DataUploader-UploaderThread");
			mDBManager = new DBManager(context);
		}
		
		@Override
		protected void onPreExecute()
		{
			onTimeout = new Runnable() {
				
				@Override
				public void run() {					
					Log.d("[Advantel]", "*** UploaderThread: Timeout !");
					UploaderThread.this.quit();
				}
			};
			
			// The finally block in upload() removes this callback, so it fires only when an upload
			// outlasts TIMEOUT.
			handler.postDelayed(onTimeout, TIMEOUT);
			Log.d("[Advantel]", "*** UploaderThread: onPreExecute() - UploaderThread Started");
			this.upload();			
		}
		
		@Override
        protected void onPostExecute()
		{
			Log.i("[Advantel]", "*** PollerThread: onPostExecute() - Uploading Thread Finished");
			if (mDBManager != null)
			{
				mDBManager = null;
			}
			super.onPostExecute();
		}
		
		public void upload()
		{
			try
			{
				mDBManager.open();
				String DataExportXML = mDBManager.getDataAsXmlAllButN(MainActivity.nPointsOnMap);		
				mDBManager.close();

				// Without a <dr> element the export holds no rows, so nothing is sent.
				if (DataExportXML.contains("<dr>"))
				{
					// Adding the data parameter
					List<NameValuePair> DataPairs = new ArrayList<NameValuePair>();
					DataPairs.add(new BasicNameValuePair("Manufacturer", android.os.Build.MANUFACTURER));
					DataPairs.add(new BasicNameValuePair("Model", android.os.Build.MODEL));
					DataPairs.add(new BasicNameValuePair("Country", telMgr.getNetworkCountryIso()));
					DataPairs.add(new BasicNameValuePair("NetworkOperator", telMgr.getNetworkOperatorName()));
					DataPairs.add(new BasicNameValuePair("NetworkType", Utils.Decode(telMgr.getNetworkType(), Utils.DecoderType.NetworkType)));
							
					DataPairs.add(new BasicNameValuePair("OSVersion", android.os.Build.VERSION.RELEASE));

					PackageManager pm = DataUploadService.this.getPackageManager();
					PackageInfo packageInfo;
					packageInfo = pm.getPackageInfo(DataUploadService.this.getPackageName(), 0);
					DataPairs.add(new BasicNameValuePair("AdvantelVersion", packageInfo.versionName));
					
					String Data = Utils.getXml(DataPairs, DataExportXML);

					if (Utils.getPreference(Utils.PREF_UPLOAD_ENABLED_NAME, true))
					{						
						Network network = new Network();
						int nConnect = network.connect(getString(R.string.upload_url));

						// connect and sendData both report success as 0; rows are trimmed only
						// after a successful send, so data from a failed send stays for the next
						// run.
						if (nConnect == 0)
						{
							int nSend = network.sendData(Data, getString(R.string.upload_url));
							if (nSend == 0)
							{
								Log.i("[Advantel]", "Data uploaded.");
								mDBManager.open();
								mDBManager.cleanAllButN(MainActivity.nPointsOnMap);
								mDBManager.close();
							}
							
							network.disconnect();
						}
					}
				} else {
					Log.d("[Advantel]", "No data to upload.");
				}				
								
			} catch (Exception e) {
				Log.e("[Advantel]", "Error exporting/uploading data. Details: " + e.getMessage());
			} finally {
				Log.d("[Advantel]", "*** UploaderThread: upload() - Upload completed.");
				// Runs on the success, failure and no-data paths alike, so the timeout callback is
				// always cleared once the upload ends.
				handler.removeCallbacks(onTimeout);
				this.quit();
			}
		}

		@Override
	    protected void onUnlocked()
		{
			Log.d("[Advantel]", "Stopping upload background service - stopSelf.");
			DataUploadService.this.stopSelf();
		}
	}
}
