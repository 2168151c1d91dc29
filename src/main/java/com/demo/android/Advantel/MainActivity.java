package com.demo.android.Advantel;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.demo.android.Advantel.Core.DBManager;
import com.demo.android.Advantel.Core.Network;
import com.demo.android.Advantel.Core.Utils;
import com.demo.android.Advantel.CsvImportExport.ExportDatabaseToCSV;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;

public class MainActivity extends FragmentActivity {
	public static SharedPreferences mSharedPrefs;
	static int nPointsOnMap = 20;		
	LocalBroadcastManager mLocalBroadcastManager;
	BroadcastReceiver mReceiver;
	WifiManager mWifiMgr;
	static List<ScanResult> listScanResults;	
	BroadcastReceiver mWifiReceiver;	
	private GoogleMap mvMapView;
	private TelephonyManager telMgr;
	private TextView tvNetwOpName = null;
	private TextView tvNetworkType = null;
	private TextView tvWiFi= null;
	private TextView tvWiFiSS= null;
	private TextView tvWiFiCh = null;
	private TextView tvSpeed= null;
	private TextView tvLatitude= null;
	private TextView tvLongitude= null;
	private TextView tvSignal= null;
	private TextView tvBattery= null;
	private TextView tvBatteryTimeStr= null;
	private TextView tvBatteryTime= null;
	private TextView tvCellID= null;
	private TextView tvLAC= null;
	private ToggleButton btnTglAlerts;
	private ToggleButton btnTglBatAlerts;
	private ToggleButton btnStartSaving;
	private ToggleButton btnTglShowSignal;
	private ToggleButton btnTglShowSpeed;
	private ToggleButton btnTglSortByChannel;
	private ToggleButton btnTglSortByRxLev;
	private ToggleButton btnTglSortByID;
	private ToggleButton btnTglSortByNeighRxLev;
	private ImageButton btnAbout;
	private Button btnMarkProbSpot;
	private Button btnSeeOnMap;
	private ImageButton btnRefreshMain;
	private ImageButton btnRefreshMap;
	private ImageButton btnAboutMap;
	private ImageButton btnAboutWiFi;
	private ImageButton btnRefreshWiFi;
	private ImageButton btnGraphWiFi;
	private Button btnFindBestCh;
	private ImageButton btnAboutNeigh;
	private ImageButton btnRefreshNeighbours;
	int binInterval = 150; //** in seconds
	SimpleAdapter mWiFiAdapter = null;
	private NeighboursListAdapter mNeighboursListAdapter = null;
		
	static String strProbSpot = "";
	static final String WIFILIST_UPDATED = "WiFi_list_updated";
	static String strCrtWiFi = "";
	
	static final String ACTION_UPDATE = "com.example.android.supportv4.UPDATE";
	
	SharedPreferences.OnSharedPreferenceChangeListener mPrefListner = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			Context context;
			AlarmManager alarmManager;
			Intent spoolerIntent;
			PendingIntent spollerPendingIntent;
			if ( key.equals(Utils.PREF_BIN_INTERVAL_NAME)) {
				// ** interval has changed
				context = getApplicationContext();
				alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				spoolerIntent = new Intent(context, StatePollReceiver.class);
				spoolerIntent.putExtra(StatePollReceiver.EXTRA_INTENT, new Intent(context, StatePollReceiver.class));
				alarmManager.cancel(PendingIntent.getBroadcast(context, 0, spoolerIntent, PendingIntent.FLAG_CANCEL_CURRENT));
			
				spoolerIntent = new Intent(context, StatePollReceiver.class);
				spoolerIntent.putExtra(StatePollReceiver.EXTRA_INTENT, new Intent(context, StatePollReceiver.class));
				binInterval = Math.max(Utils.getPreference(Utils.PREF_BIN_INTERVAL_NAME, binInterval), 5); //** in seconds
				Utils.putPreference(Utils.PREF_STATUS, Utils.PREF_STATUS_ACTIVE);
				spollerPendingIntent = PendingIntent.getBroadcast(context, 0, spoolerIntent, 0);
				alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), binInterval * 1000, spollerPendingIntent);
				Log.i("[Advantel]", "Background Service STARTED (Interval: " + binInterval + " sec.)");
			} else if ( key.equals(Utils.PREF_UPLOAD_INTERVAL_NAME)) {
				context = getApplicationContext();
				alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				Intent i = new Intent(context, DataUploadReceiver.class);
			    i.putExtra(DataUploadReceiver.EXTRA_INTENT, new Intent(context, DataUploadReceiver.class));
			    alarmManager.cancel(PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT));
			    
				i = new Intent(context, DataUploadReceiver.class);
			    i.putExtra(DataUploadReceiver.EXTRA_INTENT, new Intent(context, DataUploadReceiver.class));
			    
			    long uploadInterval = (long)(Double.valueOf(Utils.getPreference(Utils.PREF_UPLOAD_INTERVAL_NAME, "1"))*60*60);// 1 == 1 hour
			    uploadInterval = Math.max(uploadInterval, 15*60); //** in seconds, schedule minimum 15 minutes
			    spollerPendingIntent = PendingIntent.getBroadcast(context, 0, i, 0);
			    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), uploadInterval*1000, spollerPendingIntent);
			    Log.i("[Advantel]", "Scheduled automated upload (Interval: " + uploadInterval + " sec.)");				
			} else if ( key.equals(Utils.PREF_MAP_POINTS)) {
				nPointsOnMap = Utils.getPreference(Utils.PREF_MAP_POINTS,20);
		    	StatePollerService.changeLastNdataLength(nPointsOnMap);
			}			
			
		}
	};
	
	private OnClickListener mAlertsListener = new OnClickListener() {
		public void onClick(View v) {
	    	if ( btnTglAlerts.isChecked()){
				Utils.putPreference(Utils.PREF_COVERAGEALERTS, Utils.PREF_ALERTS_ON);  
	    		StatePollerService.initiliseNotifParam();
	    	}
	    	else 
	    		Utils.putPreference(Utils.PREF_COVERAGEALERTS, Utils.PREF_ALERTS_OFF);
	    	}
		};
		
	private OnClickListener mBatteryAlertsListener = new OnClickListener() {
		public void onClick(View v) {
	    	if ( btnTglBatAlerts.isChecked() ){
				Utils.putPreference(Utils.PREF_BATTERYALERTS, Utils.PREF_ALERTS_ON);  
	    		StatePollerService.initiliseNotifParam();
	    	}
	    	else 
	    		Utils.putPreference(Utils.PREF_BATTERYALERTS, Utils.PREF_ALERTS_OFF);
	    	}
		}; 
	
	private OnClickListener mShowSignalListener = new OnClickListener() {
		public void onClick(View v) {
	    	if ( btnTglShowSignal.isChecked() )
				Utils.putPreference(Utils.PREF_SHOWSIGNAL, 1);
	    	else
	    		Utils.putPreference(Utils.PREF_SHOWSIGNAL, 0);
	    	refreshMapView();
	    	}
		};
	
	private OnClickListener mShowSpeedListener = new OnClickListener() {
		public void onClick(View v) {
	    	if ( btnTglShowSpeed.isChecked() )
				Utils.putPreference(Utils.PREF_SHOWSIGNAL, 0);
	    	else
	    		Utils.putPreference(Utils.PREF_SHOWSIGNAL, 1);
	    	refreshMapView();
	    	}
		};

	private OnClickListener mSortByChannelListener = new OnClickListener() {
		public void onClick(View v) {
	    	if ( btnTglSortByChannel.isChecked() ) {
				Utils.putPreference(Utils.PREF_SORTBYCHANNEL, 1);
				Utils.putPreference(Utils.PREF_SORTBYRXLEV, 0);
	    	}
	    	else
	    		Utils.putPreference(Utils.PREF_SORTBYCHANNEL, 0);
	    	refreshWifiList();
	    	}
		};

	private OnClickListener mSortByRxLevListener = new OnClickListener() {
		public void onClick(View v) {
			if ( btnTglSortByRxLev.isChecked() ) {
				Utils.putPreference(Utils.PREF_SORTBYCHANNEL, 0);
				Utils.putPreference(Utils.PREF_SORTBYRXLEV, 1);
			}
			else
				Utils.putPreference(Utils.PREF_SORTBYRXLEV, 0);
			refreshWifiList();
		}
		};
	
	private OnClickListener mSortByIDListener = new OnClickListener() {
		public void onClick(View v) {
			if ( btnTglSortByID.isChecked() ) {
				Utils.putPreference(Utils.PREF_SORTBYID, 1);
				Utils.putPreference(Utils.PREF_SORTBYNEIGHRXLEV, 0);
			}
			else
				Utils.putPreference(Utils.PREF_SORTBYID, 0);
			refreshNeighboursList();
		}
		};
		
	private OnClickListener mSortByNeighRxLevListener = new OnClickListener() {
		public void onClick(View v) {
			if ( btnTglSortByNeighRxLev.isChecked() ) {
				Utils.putPreference(Utils.PREF_SORTBYID, 0);
				Utils.putPreference(Utils.PREF_SORTBYNEIGHRXLEV, 1);
			}
			else
				Utils.putPreference(Utils.PREF_SORTBYNEIGHRXLEV, 0);
			refreshNeighboursList();
		}
		};
	
	private OnClickListener mAboutClickListener = new OnClickListener() {
		public void onClick(View v) {
	        Intent i = new Intent(MainActivity.this, AboutActivity.class);
	        startActivity(i);
			}
		};
	
	private OnClickListener mMarkProbClickListener = new OnClickListener() {
		public void onClick(View v) {
			  AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
			  alert.setTitle("What would you like to share?");
			  FrameLayout container = new FrameLayout(MainActivity.this);
			  final EditText input = new EditText(MainActivity.this);
			  input.setId(0);
			  alert.setView(container);
			  alert.setView(input);
			  
			  alert.setPositiveButton("Send", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	strProbSpot = input.getText().toString();
			    	Log.d("EditDialog", "Problem: " + strProbSpot);
			    	MainActivity.displayToast(getApplicationContext(), "Message submitted, thank you!", Toast.LENGTH_LONG);
			    	
			    	Intent i = new Intent(getApplicationContext(), StatePollerService.class); 
			    	StatePollerService.startTracking(getApplicationContext(), i); 	
			    }
			  });

			  alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			      // Canceled.
			    }
			  });

			  alert.create().show();
			
	        }
		};
	
	private OnClickListener mSeeOnMapClickListener = new OnClickListener() {
		public void onClick(View v) {
		    Intent i = new Intent();
		    i.setAction(Intent.ACTION_VIEW);
		    i.setData(Uri.parse("http://www.app.example/Messages.html")); 
		      startActivity(i);
			}
		};
		
	private OnClickListener mRefreshNeighboursClickListener = new OnClickListener() {
		public void onClick(View v) {
			btnRefreshNeighbours.setEnabled(false);
			btnRefreshNeighbours.setBackgroundColor(Color.YELLOW);
			refreshNeighboursList();
			}
		};
		
	private OnClickListener mRefreshWiFiClickListener = new OnClickListener() {
		public void onClick(View v) {
			btnRefreshWiFi.setEnabled(false);
			btnRefreshWiFi.setBackgroundColor(Color.YELLOW);
			((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).startScan();
			}
		};
		
	private OnClickListener mGraphWiFiClickListener = new OnClickListener() {
		public void onClick(View v) {
			View viewWiFiGraph = MainActivity.this.findViewById(R.id.graphViewWiFi);
			View viewWiFiList = MainActivity.this.findViewById(R.id.listViewWiFi);
			if ( viewWiFiGraph.getVisibility() == View.VISIBLE ) {
				viewWiFiGraph.setVisibility(View.GONE);
				viewWiFiList.setVisibility(View.VISIBLE);
				btnGraphWiFi.setImageResource(R.drawable.stat_sys_signal_4_double);
				btnTglSortByChannel.setVisibility(View.VISIBLE);
				btnTglSortByRxLev.setVisibility(View.VISIBLE);
			}
			else {
				viewWiFiGraph.setVisibility(View.VISIBLE);
				viewWiFiList.setVisibility(View.GONE);
				btnGraphWiFi.setImageResource(R.drawable.iconlist);
				btnTglSortByChannel.setVisibility(View.GONE);
				btnTglSortByRxLev.setVisibility(View.GONE);
			}
		}
	};
		
	private OnClickListener mFindBestChClickListener = new OnClickListener() {
		public void onClick(View v) {
			AsyncTask<Integer, Integer, Boolean> task;
			task = new AsyncTask<Integer, Integer, Boolean>() {
			    ProgressDialog progressDialog;
	
			    @Override
			    protected void onPreExecute() {
			    	progressDialog = ProgressDialog.show(MainActivity.this, "", "Calculating, please wait...");
			    	if ( listScanResults == null ) {
			    		((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).startScan();
			    	}
			    }
	
			    @Override
			    protected Boolean doInBackground(Integer... params) {
			        if (params == null)
			            return false;
			        try{
			        	Thread.sleep(params[0]);
			        } catch(Exception e){
			            Log.e("tag", e.getMessage());
			            return false;
			        }
			        return true;
			    }
	
			    @Override
			    protected void onPostExecute(Boolean result) {
			    	progressDialog.dismiss();
			    	WiFiChannelPlanner mWiFiPlanner = new WiFiChannelPlanner(listScanResults, strCrtWiFi);
			    	int[] bestChannels = mWiFiPlanner.bestChannels();

			    	  // ** get bestChannels length
			    	int nBestChannelOcurence = 0;
			    	for (int i=0; i<bestChannels.length; i++)
			    		if ( bestChannels[i] != 0 )
			    			nBestChannelOcurence++;
	
			    	String recmndChannels = "The recommended channel";
					if ( nBestChannelOcurence > 1)
						recmndChannels += "s";
			    	if ( mWiFiPlanner.IsCrtChannelActive() )
						recmndChannels += (" for "+ strCrtWiFi);
					if ( nBestChannelOcurence > 1)
						recmndChannels = recmndChannels + " are: ";
					else
						recmndChannels = recmndChannels + " is: ";
	
					int m = 0;
					for (int i=0; i<bestChannels.length; i++)
		    			if (  bestChannels[i] != 0 ){
		    				if ( ( m < nBestChannelOcurence-1 ) && (m != 0) )
		    					recmndChannels = recmndChannels + ", ";
		    				else if ( ( m == nBestChannelOcurence-1 ) && (m != 0) )
		    					recmndChannels = recmndChannels + " or ";
		    				recmndChannels = recmndChannels + Integer.toString( bestChannels[i] );
		    				m++;
		    			}
			    	
		    	AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			    builder.setMessage(recmndChannels);
			    builder.setNeutralButton(getString(android.R.string.ok),
			        new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(final DialogInterface dialog, final int which) {
			                dialog.dismiss();
			            }
			        });
			    AlertDialog alert = builder.create();
			    alert.show();
			    }
			};
			task.execute(4000); //**this is time in milliseconds
			}
		};
		
	private OnClickListener mRefreshMainClickListener = new OnClickListener() {
		public void onClick(View v) {
			btnRefreshMain.setEnabled(false);
			btnRefreshMain.setBackgroundColor(Color.YELLOW);
			Intent i = new Intent(getApplicationContext(), StatePollerService.class); 
	    	StatePollerService.startTracking(getApplicationContext(), i); 	
			}
		};
		
	private OnClickListener mRefreshMapClickListener = new OnClickListener() {
		public void onClick(View v) {
			btnRefreshMap.setEnabled(false);  
			btnRefreshMap.setBackgroundColor(Color.YELLOW);
			Intent i = new Intent(getApplicationContext(), StatePollerService.class);
	    	StatePollerService.startTracking(getApplicationContext(), i);
			}
		};
		
	private OnClickListener mAboutMapClickListener = new OnClickListener() {
		public void onClick(View v) {
	        Dialog dialog = new Dialog(MainActivity.this);
	        dialog.setContentView(R.layout.aboutmap);
	        dialog.setTitle("Map Description");
	        dialog.setCancelable(true);
	        dialog.setCanceledOnTouchOutside(true);
	        //tint colors of the legend images
	        int srcColor = Color.rgb(0,0,255); //our color in rgb
	        ImageView image = (ImageView)dialog.findViewById(R.id.mapbluecircle);
	        image.getDrawable().setColorFilter(srcColor, Mode.MULTIPLY);
	        srcColor = Color.rgb(0,100,0);
	        image = (ImageView)dialog.findViewById(R.id.mapgreencircle);
	        image.getDrawable().setColorFilter(srcColor, Mode.MULTIPLY);
	        srcColor = Color.rgb(173,255,77);
	        image = (ImageView)dialog.findViewById(R.id.mapgeenyellowcircle);
	        image.getDrawable().setColorFilter(srcColor, Mode.MULTIPLY);
	        srcColor = Color.rgb(255,255,0);
	        image = (ImageView)dialog.findViewById(R.id.mapyellowcircle);
	        image.getDrawable().setColorFilter(srcColor, Mode.MULTIPLY);
	        srcColor = Color.rgb(255,140,0);
	        image = (ImageView)dialog.findViewById(R.id.maporangecircle);
	        image.getDrawable().setColorFilter(srcColor, Mode.MULTIPLY);
	        srcColor = Color.rgb(255,0,0);
	        image = (ImageView)dialog.findViewById(R.id.mapredcircle);
	        image.getDrawable().setColorFilter(srcColor, Mode.MULTIPLY);

	        srcColor = Color.rgb(0,0,255); //our color in rgb
	        image = (ImageView)dialog.findViewById(R.id.mapbluerect);
	        image.getDrawable().setColorFilter(srcColor, Mode.MULTIPLY);
	        srcColor = Color.rgb(0,100,0);
	        image = (ImageView)dialog.findViewById(R.id.mapgreenrect);
	        image.getDrawable().setColorFilter(srcColor, Mode.MULTIPLY);
	        srcColor = Color.rgb(255,140,0);
	        image = (ImageView)dialog.findViewById(R.id.maporangerect);
	        image.getDrawable().setColorFilter(srcColor, Mode.MULTIPLY);
	        srcColor = Color.rgb(255,0,0);
	        image = (ImageView)dialog.findViewById(R.id.mapredrect);
	        image.getDrawable().setColorFilter(srcColor, Mode.MULTIPLY);
	        dialog.show();		 
		 }
		};
		
	private OnClickListener mStartSavingClickListener = new OnClickListener() {
		public void onClick(View v) {
			String state = Utils.getPreference(Utils.PREF_SAVING, Utils.PREF_SAVING_IDLE);
			
			Resources res = getResources();
			
	    	if (state.equals(Utils.PREF_SAVING_ACTIVE)) {
	    		//stop saving
	    		try {
	    			exportTheDB();
				} catch (Exception e) {
					Log.e("[Advantel]", "Error exporting to csv file: " + e.getMessage());
				}
	    		Utils.putPreference(Utils.PREF_SAVING, Utils.PREF_SAVING_IDLE);
				MainActivity.displayToast(getApplicationContext(), "Finished recording network data to file!", Toast.LENGTH_LONG);
				btnStartSaving.getBackground().setColorFilter(res.getColor(R.color.green), Mode.MULTIPLY);
	    	}
	    	else {
	    		//start saving
	    		Utils.putPreference(Utils.PREF_SAVING, Utils.PREF_SAVING_ACTIVE);
	    		MainActivity.displayToast(getApplicationContext(), "Started recording network data to file!", Toast.LENGTH_LONG);
				btnStartSaving.getBackground().setColorFilter(res.getColor(R.color.red), Mode.MULTIPLY);
	    	}
			}
	};
	
	PopupWindow mWiFiPopup = null;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		setContentView(R.layout.main);
		
        if ( ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED
            || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED )
        {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_COARSE_LOCATION},
                    20);
          }
        
        ViewPagerAdapter adapter = new ViewPagerAdapter(this);         
         	 
        ViewPager administratorsPager = (ViewPager) findViewById(R.id.mypanelpager);
        TitlePageIndicator indicator = (TitlePageIndicator)findViewById(R.id.indicator);
         
        administratorsPager.setAdapter(adapter);
        indicator.setViewPager(administratorsPager);
        indicator.setCurrentItem(1);   
        
          
        initPreferences();
        nPointsOnMap = Utils.getPreference(Utils.PREF_MAP_POINTS,20);
        
        initLastNdata();
        
        Long binInterval = Utils.getPreference(Utils.PREF_BIN_INTERVAL_NAME, 150) * 1000L; //**period in miliseconds
        
        @SuppressWarnings("unused")
		Long lastBinTime = Utils.getPreference(Utils.PREF_LAST_BIN_TIME_NAME, System.currentTimeMillis() - binInterval * 5L *1000L); 
        Utils.putPreference(Utils.PREF_STATUS, Utils.PREF_STATUS_IDLE);
        
        toggleBackgroundTracking();
    }
	
    @Override
	protected void onResume() {		
		super.onResume();
		
		initPreferences();
		
		mWifiMgr = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        RegisterForScanResults();        
        mWifiMgr.startScan(); //** start a single scan
        
        RegisterForUpdates();  
        
        telMgr=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);        
        
        refreshRecBinsCount();
        refreshMapView();
        refreshNeighboursList();
        
        refreshWifiList();
        
        mSharedPrefs.registerOnSharedPreferenceChangeListener(mPrefListner);
	}
    
    @Override
   	protected void onPause() {		
    	super.onPause();
    	
    	// unregister broadcast listeners
    	mLocalBroadcastManager.unregisterReceiver(mReceiver);
    	if ( mWifiReceiver != null ) unregisterReceiver(mWifiReceiver);
    	mWifiReceiver = null;
    	
		mSharedPrefs.unregisterOnSharedPreferenceChangeListener(mPrefListner);
    }
    
    private void RegisterForUpdates() {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_UPDATE);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(ACTION_UPDATE)) {
                    refreshRecBinsCount();
                    refreshNeighboursList();
                    refreshMapView();                   
                    
                } else if ( intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) ) {
                	listScanResults = mWifiMgr.getScanResults(); //** get the new list
                	refreshWifiList();
                	
                	}
            }
        };
        mLocalBroadcastManager.registerReceiver(mReceiver, filter);
    }
    
    private void RegisterForScanResults() {
        if ( mWifiReceiver == null ) {
            mWifiReceiver = new BroadcastReceiver() {
	            @Override
	            public void onReceive(Context context, Intent intent) {
	                if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
	                	listScanResults = mWifiMgr.getScanResults(); //** get the new list
	                	refreshWifiList();
	                }
	            }
            };
        registerReceiver(mWifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        } 
    }
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    getMenuInflater().inflate(R.menu.menu, menu);
	    return true;
    }  
	
	@Override 
	public boolean onPrepareOptionsMenu(Menu menu) {
		Boolean enable = Utils.getPreference(Utils.PREF_UPLOAD_ENABLED_NAME, true);
	    menu.getItem(1).setEnabled(enable);
	    return true;
    }  

    /**
     * Called when an options menu item is selected.
	 */ 
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) 
	    {
	    	case R.id.settings : 
	    		Intent intent = new Intent(this, Preferences.class); 
		    	startActivity(intent); 
    			break;
	    	case R.id.export :
	    		startDataExport();
	    		break;
	    	case R.id.CleanDB :
	    		startCleanDB();
	    		break;
	    	case R.id.exit:
	    		stopBackgroundService();
	    		finish();
    			break;
    	}
    	return true;
    }
  

    public static void displayToast(Context aContext, String theMessage, int duration) {
    	try {
    		LayoutInflater inflater = LayoutInflater.from(aContext);
    		View view = inflater.inflate(R.layout.toast_layout, null);
    		
    		View layout = view.findViewById(R.id.toast_layout_root);
    		
    		TextView text = (TextView) view.findViewById(R.id.textToast);
    		text.setText(theMessage);
    		
    		Toast toast = new Toast(aContext);
    		toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL , 0, 0);
    		toast.setDuration(duration);
    		toast.setView(layout);
    		toast.show();
    	}
    	catch (Exception ex) {
    		Log.w("EditDialog", ex.toString() );
    	}
    }
  
  private void exportTheDB() throws IOException {
	    new ExportDatabaseToCSV(this, "").execute();
  }
  
  private void startCleanDB() {            

		DBManager dbManager = new DBManager(getApplicationContext());
			
		dbManager.open();
		int nrRecDeleted = dbManager.clean();
		
    	Utils.doToast(getApplicationContext(),
				"Deleted " + nrRecDeleted + " records.");
		
		dbManager.close();
		refreshRecBinsCount();
  }  
  
  private void toggleBackgroundTracking()  {
			// we are converting the state here. So from IDLE -> ACTIVE OR ACTIVE -> IDLE
			String state = Utils.getPreference(Utils.PREF_STATUS, Utils.PREF_STATUS_IDLE);
			String trackingMode = Utils.getPreference(Utils.PREF_TRK_MODE_NAME, Utils.PREF_TRK_MODE_INTERVAL);

	        Context context = getApplicationContext();
	        Intent spoolerIntent = new Intent(context, StatePollReceiver.class);
	        spoolerIntent.putExtra(StatePollReceiver.EXTRA_INTENT, new Intent(context, StatePollReceiver.class));
	        
	        Intent upintent = new Intent(context, DataUploadReceiver.class);
	        upintent.putExtra(DataUploadReceiver.EXTRA_INTENT, new Intent(context, DataUploadReceiver.class));
	        
	        refreshRecBinsCount();
			
			if ( trackingMode.equals(Utils.PREF_TRK_MODE_ALWAYSON)) {
		        if ( state.equals(Utils.PREF_STATUS_IDLE)) { 
					Utils.putPreference(Utils.PREF_STATUS, Utils.PREF_STATUS_ACTIVE);
					StatePollerService.startTracking(context, spoolerIntent); //** Allways-on 
					Log.d("[Advantel]", "AlwaysOn Background Tracking STARTED !");
		        } else {
		        	// let's stop the background service
		        	stopBackgroundService();
		        }				
			} else {
				AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		        if ( state.equals(Utils.PREF_STATUS_IDLE)) { 
					//Ok, let's create a regular alarm
					binInterval = Math.max(Utils.getPreference(Utils.PREF_BIN_INTERVAL_NAME, binInterval), 5); //** in seconds
					Utils.putPreference(Utils.PREF_STATUS, Utils.PREF_STATUS_ACTIVE);
					PendingIntent spollerPendingIntent = PendingIntent.getBroadcast(context, 0, spoolerIntent, 0);
				    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), binInterval * 1000, spollerPendingIntent);
				    if ( Utils.getPreference(Utils.PREF_UPLOAD_ENABLED_NAME, true) ) {
					    long uploadInterval = (long)(Double.valueOf(Utils.getPreference(Utils.PREF_UPLOAD_INTERVAL_NAME, "1"))*60*60); // 1 == 1 hour
					    uploadInterval = Math.max(uploadInterval, 15*60); //** in seconds, schedule minimum 15 minutes
					    spollerPendingIntent = PendingIntent.getBroadcast(context, 0, upintent, 0);
					    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), uploadInterval*1000, spollerPendingIntent);
					    Log.i("[Advantel]", "Scheduled automated upload (Interval: " + uploadInterval + " sec.)");
				    }
					Log.i("[Advantel]", "Background Service STARTED (Interval: " + binInterval + " sec.)");
		        } else {
		        	// let's stop the background service
		        	stopBackgroundService();
		        }
			}
			
	}  

  private void startDataExport() {
		Thread exportThread = new Thread() {
			public void run() {
				try{
					DBManager dbManager = new DBManager(getApplicationContext());	
					dbManager.open();
					String latestData = dbManager.getDataAsXmlAllButN(nPointsOnMap);
					
					dbManager.close();
					
					if( latestData.contains("<dr>") && new Network().sendData(Utils.getXml(new ArrayList<NameValuePair>(), latestData), getString(R.string.upload_url)) == Network.RES_OK) {
						Log.i("[Advantel]", "Data uploaded.");	
						dbManager.open();
						dbManager.cleanAllButN(nPointsOnMap);
						dbManager.close();
					}
				} catch(Exception e){
					Log.e("[Advantel]", "Error exporting/uploading data. Details: " + e.getMessage());
				}
			}
		};
		exportThread.start();
}  
  
  private void stopBackgroundService() {
		Context context = getApplicationContext();
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		Intent spoolerIntent = new Intent(context, StatePollReceiver.class);
		spoolerIntent.putExtra(StatePollReceiver.EXTRA_INTENT, new Intent(context, StatePollReceiver.class));
		alarmManager.cancel(PendingIntent.getBroadcast(context, 0, spoolerIntent, PendingIntent.FLAG_CANCEL_CURRENT));	
		
		Intent upintent = new Intent(context, DataUploadReceiver.class);
		upintent.putExtra(DataUploadReceiver.EXTRA_INTENT, new Intent(context, DataUploadReceiver.class));
		alarmManager.cancel(PendingIntent.getBroadcast(context, 0, upintent, PendingIntent.FLAG_CANCEL_CURRENT));
		
		Utils.putPreference(Utils.PREF_STATUS, Utils.PREF_STATUS_IDLE);
		Intent intent = null;
		try {			
			intent = new Intent(this, StatePollerService.class);
			stopService(intent);
		} catch( Exception e) {
			Log.e("[Advantel]", "Error stopping background pooler service. " + e.getMessage());
		}	
		
		try {			
			intent = new Intent(this, DataUploadService.class);
			stopService(intent);
		} catch( Exception e) {
			Log.e("[Advantel]", "Error stopping background uploader service. " + e.getMessage());
		}	
		
    	// unregister broadcast listeners
    	mLocalBroadcastManager.unregisterReceiver(mReceiver);
    	if ( mWifiReceiver != null ) unregisterReceiver(mWifiReceiver);
		
    	mWifiReceiver = null;
    	
    	mSharedPrefs.unregisterOnSharedPreferenceChangeListener(mPrefListner);
	}  
  
  private void initPreferences() {
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        Utils.mSharedPrefs=mSharedPrefs;
	}
  
  //** Set the initial values for lastNdata 	 
  private void initLastNdata() {
  	if ( StatePollerService.getLastNdataLength() == nPointsOnMap ) { //** buffer already has the wanted length
  		return;
  	}
  	
  	StatePollerService.initLastNdata(nPointsOnMap); // also resize or create a new buffer of last N records
  	
   	DBManager dbManager = new DBManager(getApplicationContext());		
	dbManager.open();
	
	String[] latestNData = dbManager.getLatestNData(nPointsOnMap);
	dbManager.close();
	
    String[] segments;
    double latitude;
    double longitude;
    double signal;
    double valid;
    double speed;
    
    for ( int i = 0; i < latestNData.length; i++) {
    	if ( latestNData[i] != null ) {
    	    segments = latestNData[i].split(",");
    	    if ( segments.length == 16 || segments.length == 17 ) {
    	    	latitude = 0;
    	    	longitude = 0;
    	    	signal = 0;
    	    	speed = 0;
			
				//** Validate Latitude and Logitude
				try { latitude = Double.parseDouble(segments[3]);
				} catch (NumberFormatException e) {continue;} // skip this element 
				try { longitude = Double.parseDouble(segments[4]);
				} catch (NumberFormatException e) {continue;} // skip this element
				
				valid = (Math.abs( latitude ) <= 90.0 && Math.abs( longitude) <= 180.0 ) ? 1.0 : 0.0;
						
				if ( valid == 0) continue;

				try { signal = Double.parseDouble(segments[10]);
					if ( !segments[13].startsWith("-1") ) speed = Double.parseDouble(segments[13]); // speed
				} catch (NumberFormatException e) {}
				
				//**  LastNdata[*][0] = lat; lastNdata[*][1] = lon; lastNdata[*][2] = signal;
					// lastNdata[*][3] = valid; lastNdata[*][4] = speed; lastNdata[*][5] = direction; 
				StatePollerService.setLastNdataValue(i, latitude, longitude, signal, valid, speed);
    	    }
    	    
    	}
    }
  	  
  }
  
  private void refreshPhoneDetails(){
	// FIND AND LINK NETWORK OPERATOR TEXT VIEW
	  tvNetwOpName=(TextView)findViewById(R.id.textView6b);
	  if(tvNetwOpName!=null)
	    tvNetwOpName.setText(telMgr.getNetworkOperatorName());		
	
	//tvNetworkType
	  tvNetworkType=(TextView)findViewById(R.id.textView7b);
	  if(tvNetworkType!=null)
		  tvNetworkType.setText(Utils.Decode(telMgr.getNetworkType(), Utils.DecoderType.NetworkType));
	  
	//about button
	  btnAbout=(ImageButton)findViewById(R.id.buttonAbout);
	  if (btnAbout!=null)
		  btnAbout.setOnClickListener(mAboutClickListener);
	  btnMarkProbSpot=(Button)findViewById(R.id.buttonMarkProb);
	  if (btnMarkProbSpot!=null){
		  btnMarkProbSpot.setOnClickListener(mMarkProbClickListener);
		  Animation animation = AnimationUtils.loadAnimation(this, R.anim.translate);
		  btnMarkProbSpot.startAnimation(animation);
	  }
	  btnSeeOnMap=(Button)findViewById(R.id.buttonSeeOnMap);
	  if (btnSeeOnMap!=null)
		  btnSeeOnMap.setOnClickListener(mSeeOnMapClickListener);
	  
	  btnRefreshMain=(ImageButton)findViewById(R.id.refreshmain);
	  if (btnRefreshMain!=null)
		  btnRefreshMain.setOnClickListener(mRefreshMainClickListener); 
  }
  
  //for the Recorded bins count
  public void refreshRecBinsCount() {	  
	  AdView adView = (AdView) findViewById(R.id.adView);
	  if ( adView != null ) {
	  	  AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	  	            .addTestDevice(getText(R.string.test_device_id).toString()).build();
		  	  if (Build.VERSION.SDK_INT >= 9){
		  		 adView.loadAd(adRequest); 
		  	  }
	   }
	  
	  	refreshPhoneDetails();
	  	tvWiFi=(TextView)findViewById(R.id.textView8b);
	  	tvWiFiSS=(TextView)findViewById(R.id.textViewWiFiSS);
	  	tvSpeed=(TextView)findViewById(R.id.textView9b);
	  	tvLatitude=(TextView)findViewById(R.id.textView10b);
	  	tvLongitude=(TextView)findViewById(R.id.textView11b);
	  	tvSignal=(TextView)findViewById(R.id.textView12b);
	  	tvBattery=(TextView)findViewById(R.id.textView13b);
	  	tvBatteryTimeStr=(TextView)findViewById(R.id.textView16a);
	  	tvBatteryTime=(TextView)findViewById(R.id.textView16b);
	  	tvCellID=(TextView)findViewById(R.id.textView14b);
	  	tvLAC=(TextView)findViewById(R.id.textView15b);
	    String WiFi = "Not connected";
	    String speed = "-";
	    String latitude = "-";	    
	    String longitude = "-";
	    String signal = "-";
	    String battery = "-";
	    String batteryRemaining = "-";
	    String batteryStr = "Est. time to discharge"; //**Text at the view
	    String CellID = "-";
	    String LAC = "-";
	    String sWiFiSS = "-";
	    
	    String[] bins;
	    DBManager dbManager;
		dbManager = new DBManager(getApplicationContext());		
		dbManager.open();
		String latestData = dbManager.getLatestData(); //latest record
		dbManager.close();
		batteryRemaining = StatePollerService.getBatteryTimeLeft();
		if (batteryRemaining.startsWith("-")) batteryRemaining = "Please wait...";
		
		
		if (latestData != null) {
		    bins = latestData.split(",");
		    if ( bins.length == 16 || bins.length == 17) {
			    if ( !bins[5].startsWith("-1") ) {
				    if ( !bins[13].startsWith("-1") ) speed = bins[13] + " km/h"; else speed = "-";
				    			    
				    try {
					    double lat = Double.parseDouble(bins[3]);
					    double lon = Double.parseDouble(bins[4]);
					    
					    if ( Math.abs(lat) <= 90.0 && Math.abs(lon) <= 180.0 ) {
						    latitude = bins[3] + "\u00b0"; //** Degrees
						    longitude = bins[4] + "\u00b0"; //** Degrees
					    } else {
						    latitude = "-";
						    longitude = "-";
					    }
	
				    } catch (NumberFormatException e) {
				    	latitude = "-";
				    	longitude = "-";
				    }				    
			    } else { speed = "-"; latitude = "-"; longitude = "-"; }
			    signal = bins[10] + " dBm";
			    if ( !bins[12].startsWith("-1") ) battery = bins[12] + " %"; else battery = "-";
			    if ( !bins[8].startsWith("-1") ) CellID = bins[8]; else CellID = "-";
			    if ( !bins[7].startsWith("-1") ) LAC = bins[7]; else LAC = "-";
	            if ( !bins[14].startsWith("-") ) {
	            	WiFi = bins[14];
	            	strCrtWiFi = WiFi;
	            	sWiFiSS = bins[15] + " dBm";
	            }
	            
	            if (bins[11].contains("_CHARGING")) batteryStr = "Est. charging time";
	            else if ( bins[11].contains("_FULL")) {
	            	batteryStr = "Fully charged";
	            	batteryRemaining = " ";
	            }
		    }	    	
		}  
		
		if(tvSpeed!=null)
		    tvSpeed.setText(speed);
		if(tvLatitude!=null)
		    tvLatitude.setText(latitude);
		if(tvLongitude!=null)
		    tvLongitude.setText(longitude);
		if(tvSignal!=null)
		    tvSignal.setText(signal);
		if(tvBattery!=null)
		    tvBattery.setText(battery);
		if(tvBatteryTime!=null)
		    tvBatteryTime.setText(batteryRemaining);
		if(tvBatteryTimeStr!=null)
		    tvBatteryTimeStr.setText(batteryStr);
	    if(tvCellID!=null)
	    	tvCellID.setText(CellID);
	    if(tvLAC!=null)
	    	tvLAC.setText(LAC);
	    if(tvWiFi!=null)
	    	tvWiFi.setText(WiFi); 
	    if(tvWiFiSS!=null)
	    	tvWiFiSS.setText(sWiFiSS); 
	    refreshWiFiChannelText();
	    
	    //ALERTS
	    btnTglAlerts=(ToggleButton)findViewById(R.id.buttonAlerts);
	    if (btnTglAlerts!=null){
	    	btnTglAlerts.setChecked(Utils.getPreference(Utils.PREF_COVERAGEALERTS, Utils.PREF_ALERTS_OFF)==Utils.PREF_ALERTS_ON?true:false);
	    	btnTglAlerts.setOnClickListener(mAlertsListener);}
	    
	    btnTglBatAlerts=(ToggleButton)findViewById(R.id.buttonBatteryAlerts);
	    if (btnTglBatAlerts!=null){
	    	btnTglBatAlerts.setChecked(Utils.getPreference(Utils.PREF_BATTERYALERTS, Utils.PREF_ALERTS_OFF)==Utils.PREF_ALERTS_ON?true:false);
	    	btnTglBatAlerts.setOnClickListener(mBatteryAlertsListener);}
	    
    	if (btnRefreshMain!=null){
    		btnRefreshMain.setEnabled(true);
    		Resources res = getResources(); 
    		btnRefreshMain.setBackgroundColor(res.getColor(R.color.green));
    	} 	    
	}
  	  
  //for the map screen
  public void refreshMapView(){   
	  AdView adView = (AdView) findViewById(R.id.adViewMP);
	  if ( adView != null ) {
	  	  AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	  	            .addTestDevice(getText(R.string.test_device_id).toString()).build();
		  	  if (Build.VERSION.SDK_INT >= 9){
		  		 adView.loadAd(adRequest); 
		  	  }
	   }
	  
	   String state = Utils.getPreference(Utils.PREF_SAVING, Utils.PREF_SAVING_IDLE);
	   boolean isStateActive = Utils.PREF_SAVING_ACTIVE.equals(state) ? true : false;
	   btnStartSaving=(ToggleButton)findViewById(R.id.buttonSave);
	    if (btnStartSaving!=null){
	    	btnStartSaving.setChecked(isStateActive);
	    	Resources res = getResources(); 
	    	int colorToUse = isStateActive ? res.getColor(R.color.red) : res.getColor(R.color.green);
	    	btnStartSaving.getBackground().setColorFilter(colorToUse, Mode.MULTIPLY);
	    }
	    if (btnStartSaving != null) btnStartSaving.setOnClickListener(mStartSavingClickListener);
	    boolean isSignal = (Utils.getPreference(Utils.PREF_SHOWSIGNAL, 1) == 1) ? true : false;
	    btnTglShowSignal=(ToggleButton)findViewById(R.id.buttonSignal);
	    if (btnTglShowSignal!=null){
	    	btnTglShowSignal.setChecked(isSignal); //**feedback
	    	btnTglShowSignal.setOnClickListener(mShowSignalListener);}	 
	    btnTglShowSpeed=(ToggleButton)findViewById(R.id.buttonSpeed);
	    if (btnTglShowSpeed!=null){
	    	btnTglShowSpeed.setChecked(!isSignal); //**feedback
	    	btnTglShowSpeed.setOnClickListener(mShowSpeedListener);}
	    
	    FragmentManager fm = getSupportFragmentManager();
	    Fragment fragment = fm.findFragmentById(R.id.mapview);
	    if (fragment != null ) {		    	
	    	SupportMapFragment mapFrag = (SupportMapFragment) fragment;
	    	if (mapFrag != null) {
			    mvMapView = mapFrag.getMap();
			 if ( mvMapView != null ) {      
			        mvMapView.clear();  // Clear the old overlays.
			        
				    if ( ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED )
			        {
			        	mvMapView.setMyLocationEnabled(true);
			        }
	  
			        double[] latestLL = StatePollerService.getCurrentValidLocation();
			        if ( latestLL != null ) {
			        	LatLng latestLocP = new LatLng(latestLL[0], latestLL[1]);
		
			        	float zoomLevel = mvMapView.getCameraPosition().zoom; 
			        	CameraPosition cameraPosition = new CameraPosition.Builder()
			            .target(latestLocP)      // Sets the center of the map to location user
			            .zoom(zoomLevel)                   // Sets the zoom
			            .build();                   // Creates a CameraPosition from the builder
			        	mvMapView.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			        }
			        
			        for ( int i = 0; i < nPointsOnMap; i++){ 
			        	
			        	double[] readVal = StatePollerService.getLastNdataValue(i);
			        	if ( readVal != null)
				        	if ( readVal[3] == 1.0 ) { //** Valid reading
				        		double lat = readVal[0];
				        		double lon = readVal[1];
					        	int level = (int)readVal[2];
					        	int speed = (int)readVal[4];
					        	speed = (speed == -1) ? 0 : speed;
					        	LatLng latLongLocP = new LatLng(lat, lon);
					     	        	
				        		MarkerOptions markerOpts = new MarkerOptions();
				        		markerOpts.position(latLongLocP);
					        	Drawable drawable;
					        	String popupText = "";
					        	if ( isSignal ) { 
					        		drawable = getResources().getDrawable(R.drawable.circle);
					        		drawable.setBounds(0,0,20,20);
					        		popupText = "Signal strength " + level + "dBm"; 
					        	}
					        	else { 
					        		drawable = getResources().getDrawable(R.drawable.rotaterect);
					        		drawable.setBounds(0,0,8,20);
					        		popupText = "Speed " + speed + "km/h";
					        		
					        		//rotate the marker by the direction (lastNdata[i][5])
							        RotateDrawable rotate = (RotateDrawable)drawable;
							        if ( readVal[5] >= 0.0 && readVal[5] < 360.0 )
							        	rotate.setLevel( (int)(readVal[5]*10000/360) ); //**Can be -1
							        else
							        	rotate.setLevel( 0 );
					        	}
						        markerOpts.title(popupText);
					        	int icolor; 
			        		    if ( isSignal ) {				        		
					        		int levelInt = Math.abs(level);
					        		
					        		if ( 105 < levelInt) icolor = Color.rgb(255, 0, 0);
					        		else if ( 85 < levelInt && levelInt <= 105) icolor = Color.rgb(255, 140, 0);
					        		else if ( 75 < levelInt && levelInt <= 85) icolor = Color.rgb(255, 255, 0);
					        		else if ( 65 < levelInt && levelInt <= 75) icolor = Color.rgb(173, 255, 77);
					        		else icolor = Color.rgb(0, 100, 0);						        			        	
					        	}
					        	// speed
					        	else {
					        		if ( 50 >= speed ) icolor = Color.rgb(255, 0, 0); //red
					        		else if ( 50 < speed && speed <= 80 ) icolor = Color.rgb(255, 140, 0); //orange		
					        		else icolor = Color.rgb(0, 100, 0); //green
					        	}
				        		drawable.setColorFilter(icolor, Mode.MULTIPLY);
				        		Bitmap bmpIcon = Bitmap.createBitmap(20, 20, Config.ARGB_8888);
						        Canvas canvas = new Canvas(bmpIcon);
						        drawable.draw(canvas);         
						        markerOpts.icon(BitmapDescriptorFactory.fromBitmap(bmpIcon ));
						        markerOpts.anchor(0.5f, 0.5f);
						        mvMapView.addMarker(markerOpts);				        
				        }
			        }
			       }
	    		}
	    	}
	    
  
  	btnRefreshMap=(ImageButton)findViewById(R.id.refreshmap);
  	if (btnRefreshMap!=null){
  		btnRefreshMap.setOnClickListener(mRefreshMapClickListener);
  		btnRefreshMap.setEnabled(true);
  		Resources res = getResources(); 
  		btnRefreshMap.setBackgroundColor(res.getColor(R.color.green));
  	}
  	
  	btnAboutMap=(ImageButton)findViewById(R.id.buttonAboutMap);
  	if (btnAboutMap!=null){
  		btnAboutMap.setOnClickListener(mAboutMapClickListener);
	  }
	  
}

  private void refreshWiFiChannelText() {
	  tvWiFiCh=(TextView)findViewById(R.id.textViewWiFiCh);
	  if (tvWiFiCh!=null) {
		String strWiFiCh ="-"; //**Text at the view 
	    String[] bins;
		if ( listScanResults != null ) {
		    DBManager dbManager;
			dbManager = new DBManager(getApplicationContext());		
			dbManager.open();
			String latestData = dbManager.getLatestData(); //latest record
			dbManager.close();
			if (latestData != null) {
			    bins = latestData.split(",");
			    if ( bins.length == 16 || bins.length == 17) {
		            if ( !bins[14].startsWith("-") ) {
		            	String crtWiFi = bins[14];
		            	for ( int i=0; i < listScanResults.size(); i++ ) {
		            		ScanResult result = listScanResults.get(i);
		            		if (result.SSID.contentEquals(crtWiFi)) {
		            			strWiFiCh = String.valueOf(Utils.FrequencyToChannel(result.frequency));
		            			break;
		            		}
		            	}
		            }
			    }		    	
			}
		}	
		tvWiFiCh.setText(strWiFiCh);		
	  }
  }  
  
  public void refreshWifiList() {  
	  AdView wifiAdView = (AdView) findViewById(R.id.wifiadfooter);
	  if ( wifiAdView != null ) {
	  	  AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	  	            .addTestDevice(getText(R.string.test_device_id).toString()).build();
	  	  if (Build.VERSION.SDK_INT >= 9){
	  		wifiAdView.loadAd(adRequest); 
	  	  }
	   } else {
		  wifiAdView = (AdView) findViewById(R.id.graphwifiadfooter);
		  if ( wifiAdView != null ) {
		  	  AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
		  	            .addTestDevice(getText(R.string.test_device_id).toString()).build();
		  	  if (Build.VERSION.SDK_INT >= 9){
		  		wifiAdView.loadAd(adRequest); 
		  	  }
		    }
	   }
		refreshWiFiChannelText();
		
	    final boolean sortByChannel = Utils.getPreference(Utils.PREF_SORTBYCHANNEL, 0) == 1 ? true : false;
	    btnTglSortByChannel =(ToggleButton)findViewById(R.id.buttonSortChannel);
    	final boolean sortByRxLev = Utils.getPreference(Utils.PREF_SORTBYRXLEV, 0) == 1 ? true : false;
	    btnTglSortByRxLev =(ToggleButton)findViewById(R.id.buttonSortRxLev);
	    if (btnTglSortByChannel!=null && btnTglSortByRxLev!=null){
	    	btnTglSortByChannel.setChecked(sortByChannel);
	    	btnTglSortByRxLev.setChecked(sortByRxLev);
	    	btnTglSortByChannel.setOnClickListener(mSortByChannelListener);
	    	btnTglSortByRxLev.setOnClickListener(mSortByRxLevListener);
	    }
	    
		final ListView lv = (ListView)findViewById(R.id.listViewWiFi); 
	  if ( lv != null && listScanResults != null) {  
		  
			if ( mWiFiPopup != null) mWiFiPopup.dismiss();
		  if ( !sortByChannel && !sortByRxLev )
				Collections.sort(listScanResults, new Comparator<Object>() {
					@Override
					public int compare(Object o1, Object o2) {
						ScanResult m1 = (ScanResult)o1;
						ScanResult m2 = (ScanResult)o2;
						return m1.SSID.compareToIgnoreCase(m2.SSID);
					}
				});		  
			else if ( sortByChannel )
				Collections.sort(listScanResults, new Comparator<Object>() {
					@Override
					public int compare(Object o1, Object o2) {
						ScanResult m1 = (ScanResult)o1;
						ScanResult m2 = (ScanResult)o2;
						return m1.frequency < m2.frequency ? -1 : (m1.frequency == m2.frequency ? 0 : 1);
					}
				});
			else if ( sortByRxLev )
				Collections.sort(listScanResults, new Comparator<Object>() {
					@Override
					public int compare(Object o1, Object o2) {
						ScanResult m1 = (ScanResult)o1;
						ScanResult m2 = (ScanResult)o2;
						return m1.level < m2.level ? 1 : (m1.level == m2.level ? 0 : -1);
					}
				});
			lv.setAdapter(new WifiListAdapter(this, listScanResults));
			
			lv.setOnItemClickListener(new OnItemClickListener() {
			    public void onItemClick(AdapterView<?> parent, final View view,
						int position, long id) {
			    	final ScanResult selectedScanResult = (ScanResult) lv.getItemAtPosition(position);
			      if (selectedScanResult != null) {
					       
					        PopupWindow wifiPopup = new PopupWindow(MainActivity.this); 
					        wifiPopup.setWidth(LayoutParams.WRAP_CONTENT);
					        wifiPopup.setHeight(LayoutParams.WRAP_CONTENT);
					        wifiPopup.setOutsideTouchable(true);
					        wifiPopup.setIgnoreCheekPress();
					 
					        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
					        View layout = inflater.inflate(R.layout.wifipopup,null);					 
					        TextView wifidet = (TextView)layout.findViewById(R.id.textViewWiFiPopup);
					        if (wifidet!=null)
					        	wifidet.setText(selectedScanResult.toString());					        
					        wifiPopup.setContentView(layout);
					        wifiPopup.showAsDropDown(view);
			      }
			    }
			});
		  }
	  GraphView plotWiFi = (GraphView)findViewById(R.id.graphViewWiFi);
	  if ( plotWiFi != null)
		  plotWiFi.invalidate();
	  
	  btnAboutWiFi=(ImageButton)findViewById(R.id.buttonAboutWiFi);
	  if (btnAboutWiFi!=null)
		  btnAboutWiFi.setOnClickListener(mAboutClickListener);
	  
	  btnRefreshWiFi=(ImageButton)findViewById(R.id.refreshwifi);
	  if (btnRefreshWiFi != null) {
		  btnRefreshWiFi.setEnabled(true);
		  Resources res = getResources(); 
		  btnRefreshWiFi.setBackgroundColor(res.getColor(R.color.green));
		  btnRefreshWiFi.setOnClickListener(mRefreshWiFiClickListener);} 
	  
	  btnGraphWiFi=(ImageButton)findViewById(R.id.graphbutton);
	  if (btnGraphWiFi!=null)
		  btnGraphWiFi.setOnClickListener(mGraphWiFiClickListener);
		  
 	  btnFindBestCh=(Button)findViewById(R.id.plannerbutton);
	  if (btnFindBestCh!=null)
		  btnFindBestCh.setOnClickListener(mFindBestChClickListener);
	  
	  Intent intent = new Intent(WIFILIST_UPDATED);
      mLocalBroadcastManager.sendBroadcast(intent);
  }
  
  public void initNeighboursList() {
	//for the neighbours list
	  ListView lv=(ListView)findViewById(R.id.listViewNeighbours); 
	  if ( lv != null) {
		  List<NeighboringCellInfo> listNeighboursCellInfo = GetNeighbours(); 
		  mNeighboursListAdapter = new NeighboursListAdapter(this, listNeighboursCellInfo) ;
		  lv.setAdapter( mNeighboursListAdapter );
		  
		  btnAboutNeigh=(ImageButton)findViewById(R.id.buttonAboutNeigh);
		  if (btnAboutNeigh!=null)
			  btnAboutNeigh.setOnClickListener(mAboutClickListener);
		  
		  btnRefreshNeighbours=(ImageButton)findViewById(R.id.refreshneighbours);
		  if (btnRefreshNeighbours!=null)
			  btnRefreshNeighbours.setOnClickListener(mRefreshNeighboursClickListener);  
	  	}
  }
  
  private void refreshNeighboursList() {
	  //Ad	  
	  AdView neighboursAdView = (AdView) findViewById(R.id.adfooterneigh);
	  if ( neighboursAdView != null ) {
	  	  AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	  	            .addTestDevice(getText(R.string.test_device_id).toString()).build();
	  	  if (Build.VERSION.SDK_INT >= 9){
			  	neighboursAdView.loadAd(adRequest); 
		  	  }
		   }
	  
	  List<NeighboringCellInfo> listNeighboursCellInfo = GetNeighbours(); 
	  if ( ( mNeighboursListAdapter != null ) && !listNeighboursCellInfo.isEmpty() ) {
		  mNeighboursListAdapter.UpdateItems(listNeighboursCellInfo);		  
	  }
	  
	  if (btnRefreshNeighbours != null) {
		  	btnRefreshNeighbours.setEnabled(true);
		  	Resources res = getResources(); 
		  	btnRefreshNeighbours.setBackgroundColor(res.getColor(R.color.green));
	  	} 
  }
	
	public List<NeighboringCellInfo> GetNeighbours(){
		List<NeighboringCellInfo> listNeighboursCellInfo = new ArrayList<NeighboringCellInfo>();
		List<NeighboringCellInfo> ListNeighbours = new ArrayList<NeighboringCellInfo>();
		boolean sortByID = Utils.getPreference(Utils.PREF_SORTBYID, 0) == 1 ? true : false;
	    btnTglSortByID =(ToggleButton)findViewById(R.id.buttonSortID);
	    final boolean sortByRxLev = Utils.getPreference(Utils.PREF_SORTBYNEIGHRXLEV, 0) == 1 ? true : false;
	    btnTglSortByNeighRxLev =(ToggleButton)findViewById(R.id.buttonSortNeighRxLev);
	    if (btnTglSortByID!=null && btnTglSortByNeighRxLev!=null){
	    	btnTglSortByID.setChecked(sortByID);
	    	btnTglSortByNeighRxLev.setChecked(sortByRxLev);
	    	btnTglSortByID.setOnClickListener(mSortByIDListener);
	    	btnTglSortByNeighRxLev.setOnClickListener(mSortByNeighRxLevListener);
	    }		
		 if ( ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
			ListNeighbours = telMgr.getNeighboringCellInfo();
		 } else {
			ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_COARSE_LOCATION},
                    20);
		 }
		 if ( ListNeighbours != null ) {
    		for ( NeighboringCellInfo ni : ListNeighbours ) {
    			//** skip cells with neither a cell id nor a scrambling code
				if (ni.getCid() != -1 || ni.getPsc() != -1)
	    			listNeighboursCellInfo.add(ni);
    		}
		 }
	     
	     if ( sortByID ) {
	    	 Collections.sort(listNeighboursCellInfo, new Comparator<Object>() {
	    			@Override
	    			public int compare(Object o1, Object o2) {
	    				NeighboringCellInfo m1 = (NeighboringCellInfo)o1;
	    				NeighboringCellInfo m2 = (NeighboringCellInfo)o2;
	    				
	    				int m1Id;		
	    				int m2Id;
	    				
	    				if (m1.getNetworkType() == TelephonyManager.NETWORK_TYPE_GPRS
	    						|| m1.getNetworkType() == TelephonyManager.NETWORK_TYPE_EDGE )
	    					m1Id = m1.getCid();
	    				else if ( m1.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS
	    						|| m1.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSDPA
	    						|| m1.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSPA
	    						|| m1.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSUPA) {
	    					m1Id = m1.getPsc();
	    				}
	    				else
	    					m1Id = 0;
	    				
	    				if (m2.getNetworkType() == TelephonyManager.NETWORK_TYPE_GPRS
	    						|| m2.getNetworkType() == TelephonyManager.NETWORK_TYPE_EDGE )
	    					m2Id = m2.getCid();
	    				else if ( m2.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS
	    						|| m2.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSDPA
	    						|| m2.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSPA
	    						|| m2.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSUPA) {
	    					m2Id = m2.getPsc();
	    				}
	    				else
	    					m2Id = 0;
	    				
	    				return m1Id < m2Id ? -1 : (m1Id == m2Id ? 0 : 1);
	    			}
	    		});
	    	 
	    	 }
	     else if ( sortByRxLev ) {
	    		Collections.sort(listNeighboursCellInfo, new Comparator<Object>() {
	    			@Override
	    			public int compare(Object o1, Object o2) {
	    				NeighboringCellInfo m1 = (NeighboringCellInfo)o1;
	    				NeighboringCellInfo m2 = (NeighboringCellInfo)o2;

	    				int m1rssiP = m1.getRssi();
	    				int m2rssiP = m2.getRssi();
	    				
	    				return m1rssiP < m2rssiP ? 1 : (m1rssiP == m2rssiP ? 0 : -1);
	    			}
	    		});
	    	}
	     
	     return listNeighboursCellInfo;
	}
  
}
