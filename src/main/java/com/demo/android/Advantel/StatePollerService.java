/*
 * Collects radio, location, battery and Wi-Fi state on a worker thread and writes each observation
 * as a database record. startTracking takes a shared partial wake lock (unless airplane mode is
 * on) and starts the service, and onStartCommand hands that lock to a new PollerThread. The thread
 * registers location listeners and starts a telephony listener once a complete fix arrives or a
 * timer fires. In interval mode the thread quits after a timeout or as soon as phone data is
 * complete; in always-on mode a timer saves a record every five seconds whenever something
 * changed. When a poll ends, the listeners are removed, a last record is saved, a UI update is
 * broadcast and the bin interval is retuned from the battery level; static fields keep a matrix of
 * recent positions, battery estimates and coverage-alert state behind static accessors.
 */
package com.demo.android.Advantel;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.demo.android.Advantel.Core.DBManager;
import com.demo.android.Advantel.Core.Utils;
import com.demo.android.Advantel.Core.WakefulThread;

import java.text.DateFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Location Tracking Service This is an Android service that interacts with each
 * of the location and/or phone providers.
 * 
 */
public class StatePollerService extends Service {

    /**
     * Tag shared by both wake locks created below.
     */
    private static final String LOCK_NAME_STATIC = "com.demo.android.Advantel:StatePoller";

    /**
     * Created lazily by getLock and reference-counted. startTracking acquires one count, the same
     * object is passed to PollerThread, and startPhoneListener releases one count.
     */
    private static PowerManager.WakeLock lockStatic = null;

    /**
     * Screen-dim lock created by getLockStrong; it is acquired only on API 16 and below while
     * telephony is being listened to, and onPostExecute releases it.
     */
    private static PowerManager.WakeLock lockStaticStrong = null;

    /**
     * 20 seconds; in interval mode the poller quits after this even if the phone data never became
     * complete.
     */
    private static final int TIMEOUT = 1000 * 20;

    /**
     * 15 seconds; in interval mode the telephony listener starts after this even if no complete
     * location fix has arrived.
     */
    private static final int TIMEOUTSIGNAL = 1000 * 15;

    /**
     * Battery percentage at the start of the current estimation window; -1 means no window yet,
     * which makes getBatteryInfo open a fresh one.
     */
    private static double mInitialBatLevel = -1;

    /**
     * Epoch milliseconds, held as a double, at which the current estimation window opened.
     */
    private static double mInitialScanTime = -1;

    /**
     * Milliseconds until empty (discharging) or full (charging); 0 means no estimate, and
     * getBatteryTimeLeft then shows "-".
     */
    private static double mBatteryTimeLeft;

    /**
     * Smoothed epoch time at which the battery is predicted to be empty; 0 when there is no
     * prediction yet.
     */
    private static double mEstimatedDischargedTime;

    /**
     * Smoothed epoch time at which charging is predicted to finish; 0 when there is no prediction
     * yet.
     */
    private static double mEstimatedFullChargedTime;

    /**
     * Service state at the previous change, or -1 if none has been seen yet; displayNotification
     * reads it to tell a loss from a recovery.
     */
    private static int mPrevServiceState = -1;

    /**
     * Notification id for coverage alerts; each new alert replaces the one shown before.
     */
    public static final int LOST_SIGNAL_NOTIFICATION = 1;

    /**
     * Notification id for low-battery alerts, also used to cancel them.
     */
    public static final int LOW_BATTERY_NOTIFICATION = 2;

    /**
     * Time of the last deduction of elapsed time from mBatteryTimeLeft while the level stays
     * unchanged.
     */
    private static double mPreviousScanTime = -1;

    /**
     * Message code handled by mHandler to broadcast a UI update.
     */
    static final int MSG_UPDATE = 1;

    /**
     * Battery status seen at the previous read; a different status resets the estimation window.
     */
    private static int mPreviousBatteryStatus = -1;

    /**
     * Epoch milliseconds at which service was last lost, or -1.
     */
    private static long mTimeSigLost = -1;

    /**
     * Epoch milliseconds at which service was last restored, or -1; it is cleared when a new loss
     * is recorded.
     */
    private static long mTimeSigRecovered = -1;

    /** normalized signal matrix */
    private static double lastNdata[][] = null;

    /**
     * Returned by getCurrentValidLocation only after mValidLocation has been set, so this start
     * value is never handed out while the flag is false.
     */
    private static double mLatitude = 51.477222;

    private static double mLongitude = 0.0;

    /**
     * Written by the location listener (-1 when the fix has no bearing) and stored into the matrix
     * by saveStateBin.
     */
    private static double mBearing = -1;

    /**
     * getCurrentValidLocation returns null while this is false.
     */
    private static boolean mValidLocation = false;

    // LOCAL BROADCAST
    LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Resizes the matrix and keeps the first min(old, new) rows. For example, going from 5 to 3
     * rows keeps rows 0–2, and going from 3 to 5 keeps all three and appends two zeroed rows. When
     * there is no matrix or it has no rows, a zeroed one is allocated instead.
     */
    public static void changeLastNdataLength(int newlength) {

        int oldLength = 0;
        if (lastNdata != null)
            oldLength = lastNdata.length;
        if (oldLength == 0) {
            lastNdata = new double[newlength][6]; // latitude
            // longitude
            // "signal"
            // number
            // of
            // observations
            // speed
            // bearing
            return;
        }

        // The rows are staged here because lastNdata is replaced by a new array below; only rows
        // below the new length are copied.
        double tempdata[][] = new double[oldLength][6];

        for (int i = 0; i < oldLength && i < newlength; i++) {

            for (int j = 0; j < 6; j++) {
                tempdata[i][j] = lastNdata[i][j];

            }

        }

        // The new rows start zeroed; columns are latitude, longitude, signal, observations, speed,
        // bearing.
        lastNdata = new double[newlength][6]; // latitude
        // longitude "signal" number of observations
        for (int i = 0; i < oldLength && i < newlength; i++) {
            for (int j = 0; j < 6; j++) {
                lastNdata[i][j] = tempdata[i][j];

            }

        }

    }

    /**
     *
     * @return the number of rows in the signal matrix
     */
    public static int getLastNdataLength() {
        // Reports 0 when the matrix is not allocated, so callers can compare an index against the
        // length without a null check.
        int length = 0;
        if (lastNdata != null)
            length = lastNdata.length;

        return length;

    }

    /**
     *
     * @param length
     */
    public static void initLastNdata(int length) {

        // Reallocates only when the length differs, so a call with the current length keeps the
        // existing rows, while any other length discards them all.
        if (StatePollerService.getLastNdataLength() != length) {
            lastNdata = new double[length][6]; // latitude longitude signal
            // number of observations speed bearing
        }
    }

    /**
     * Sets the first five columns of a row; the bearing column is left as is.
     *
     * @param index
     * @param latitude
     * @param longitude
     * @param signal
     * @param observations
     * @param speed
     */
    public static void setLastNdataValue(int index, double latitude, double longitude, double signal, double observations, double speed) {
        // An index at or beyond the row count is ignored.
        if (StatePollerService.getLastNdataLength() > index) {
            lastNdata[index][0] = latitude;
            lastNdata[index][1] = longitude;
            lastNdata[index][2] = signal;
            lastNdata[index][3] = observations;
            lastNdata[index][4] = speed;
        }
    }

    /**
     *
     * @param latitude
     * @param longitude
     * @param valid
     */
    public static void setCurrentValidLocation(double latitude, double longitude, boolean valid) {
        // The coordinates are stored even when valid is false; they are simply not returned until
        // validity is set.
        mValidLocation = valid;
        mLatitude = latitude;
        mLongitude = longitude;
    }

    /**
     *
     * @return the last valid location, or null if there is none
     */
    public static double[] getCurrentValidLocation() {
        // A fresh two-element array of latitude and longitude is built on each call.
        double[] ret = null;
        if (mValidLocation)
            ret = new double[]{mLatitude, mLongitude};
        return ret;
    }

    /**
     *
     * @param index
     * @return the row at index, or null if out of range
     */
    public static double[] getLastNdataValue(int index) {
        // This returns the row array itself, so writes made by the caller change the matrix.
        if (StatePollerService.getLastNdataLength() > index) {
            return lastNdata[index];
        } else {
            return null;
        }
    }

    /**
     *
     * @param latitude
     * @param longitude
     * @param signal
     * @param speed
     * @param bearing
     */
    public static void addToLastNdata(double latitude, double longitude, double signal, double speed, double bearing) {
        // Keeps the rows as a most-recent-first stack. Each row whose latitude and longitude
        // exactly equal the new ones is overwritten in place, with its observation count reset to
        // 1. If no row matches, the rows shift down one, the last is dropped and the new values go
        // into row 0; for example, rows [A, B, C] plus a new D become [D, A, B]. The matrix has to
        // be allocated beforehand, since lastNdata.length is read without a null check.
        boolean found = false; // do not increment number_of_visit for same
        // time in the stack
        for (int i = 0; i < lastNdata.length; i++) {
            if (lastNdata[i][0] == latitude && lastNdata[i][1] == longitude) {
                lastNdata[i][2] = signal;
                lastNdata[i][3] = 1;
                lastNdata[i][4] = speed; // speed
                lastNdata[i][5] = bearing; //bearing
                found = true;
            }

        }

        if (!found) {

            // Copies run from the bottom up so that each row is read before it is overwritten; the
            // loop stops at 1, and with a single row nothing shifts.
            for (int i = (lastNdata.length - 1); i > 0; i--) {
                for (int j = 0; j < 6; j++) {
                    lastNdata[i][j] = lastNdata[i - 1][j];
                }
            }
            lastNdata[0][0] = latitude; // lat
            lastNdata[0][1] = longitude; // lon
            lastNdata[0][2] = signal;
            lastNdata[0][3] = 1;
            lastNdata[0][4] = speed; // spped
            lastNdata[0][5] = bearing; // bearing

        }

    }

    /**
     * Resets the coverage notification state.
     */
    public static void initiliseNotifParam() {

        // With the previous state back at -1, the next change is treated as the first one: a loss
        // then raises an alert, while being in service does not.
        mTimeSigLost = -1;
        mTimeSigRecovered = -1;
        mPrevServiceState = -1;
    }

    //Send Message to main activity to update its UI
    private void SendUpdateToMainActivity() {

        // Dropping any queued update first leaves at most one pending broadcast. The handler was
        // created when the service object was built, so it runs on that thread's looper.
        mHandler.removeMessages(MSG_UPDATE);
        Message msg = mHandler.obtainMessage(MSG_UPDATE);
        mHandler.sendMessage(msg);
        // Trigger scan to update Wifi state
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Only requests a scan; the results are not read here.
        wifi.startScan();

    }

    /**
     *
     * @param context
     * @return the shared partial wake lock
     */
    private static synchronized PowerManager.WakeLock getLock(Context context) {

        // Created once per process; the synchronized method keeps two threads from creating two
        // locks.
        if (lockStatic == null) {
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial lock keeps the CPU running while the screen may turn off.
            lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_STATIC);
            // ensure we can acquire it multiple times without issue
            lockStatic.setReferenceCounted(true);

        }

        return (lockStatic);
    }

    /**
     *
     * @param context
     * @return the shared screen wake lock
     */
    private static synchronized PowerManager.WakeLock getLockStrong(Context context) {

        if (lockStaticStrong == null) {
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP makes acquiring this lock turn the screen on (dimmed).
            lockStaticStrong = mgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    LOCK_NAME_STATIC);

            // ensure we can acquire it multiple times without issue
            lockStaticStrong.setReferenceCounted(true);

        }

        return (lockStaticStrong);
    }

    /**
     *
     * @param context
     * @param svc
     */
    public static void startTracking(Context context, Intent svc) {

        // The lock is taken only outside airplane mode, the same condition under which
        // startPhoneListener releases it.
        boolean locked = !isAirplaneMode(context);
        if (locked)
            getLock(context).acquire();

        // Makes the caller's intent explicit to this service whatever else it carries.
        svc.setClass(context, StatePollerService.class);
        try {
            // Each successful start leads to onStartCommand, which creates a new PollerThread.
            context.startService(svc);
        } catch (IllegalStateException ex) {
            // Guard against the underlying service not being allowed to start: no poll will release the lock.
            if (locked)
                getLock(context).release();
        }
    }

    private static boolean isAirplaneMode(Context context) {

        boolean onAirMode = false;
        try {

            // A missing setting leaves the result false; any nonzero value counts as airplane mode
            // on.
            int ISAIRMODE = Settings.System.getInt(
                    context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON);
            onAirMode = ISAIRMODE != 0;

        } catch (Settings.SettingNotFoundException e) {
        }

        return onAirMode;

    }

    @Override
    public void onCreate() {

        // Used by mHandler to send MainActivity.ACTION_UPDATE.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);



        // onStartCommand passes these managers to the poller; onPreExecute fetches the location
        // manager again.
        locMgr = (LocationManager) getSystemService(LOCATION_SERVICE);
        telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);


        // In "always on" mode the service runs in the foreground.
        initPreferences();


        // Interval mode is the default when the preference is unset.
        String sTrackingMode = Utils.getPreference(Utils.PREF_TRK_MODE_NAME, Utils.PREF_TRK_MODE_INTERVAL);

        if (sTrackingMode != null && sTrackingMode.equals(Utils.PREF_TRK_MODE_ALWAYSON)) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Tapping the notification opens MainActivity, and the flags reuse an existing
            // instance instead of stacking a new one.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.app)
                    .setContentTitle("[Advantel]")
                    .setContentText("Tracking Radio Changes...").setContentIntent(pendingIntent);
            Notification note = builder.build();
            // FLAG_NO_CLEAR keeps the ongoing notification from being swiped away while tracking
            // runs.
            note.flags |= Notification.FLAG_NO_CLEAR;

            // Running in the foreground with this ongoing notification makes the system less
            // likely to kill the service during continuous tracking.
            startForeground(9999, note);
        }
    }

    /**
     * initPreferences Called when we first start the service to set up the
     * shared preferences used by Utils.
     *
     */
    private void initPreferences() {

        // Init preferences manager
        Utils.mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Binding is not supported; clients only start the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return (null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The network provider is the default, and only the exact GPS value switches away from it.
        String sLocProvider = Utils.getPreference(Utils.PREF_LOCATION_PROVIDER_NAME, Utils.PREF_LOCATION_PROVIDER_VALUE_NETWORK);


        String provider = Utils.PREF_LOCATION_PROVIDER_VALUE_NETWORK;


        if (sLocProvider.equals(Utils.PREF_LOCATION_PROVIDER_VALUE_GPS)) {
            provider = Utils.PREF_LOCATION_PROVIDER_VALUE_GPS;
        }


        // A new thread is built for every start command; the field keeps only the latest one, so
        // onDestroy quits only that one.
        pollerThread = new PollerThread(getLock(this), locMgr, telMgr,
                provider, this);
        pollerThread.start();

        // If the process is killed, the system restarts the service and redelivers the last
        // intent, which starts a new poll.
        return (START_REDELIVER_INTENT);


    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // pollerThread stays null if onStartCommand never ran.
        if (pollerThread != null)
            pollerThread.quit();
        // Pending UI updates are dropped so that none is broadcast after destruction.
        mHandler.removeMessages(MSG_UPDATE);

    }

    /**
     * Worker thread for one poll, built on WakefulThread with the shared partial lock. It
     * overrides the onPreExecute, onPostExecute and onUnlocked hooks and writes its results into
     * the enclosing service's fields, which saveStateBin and getDbRecordData read.
     */
    private class PollerThread extends WakefulThread {

        /**
         * Replaced in onPreExecute with a freshly fetched manager.
         */
        private LocationManager locMgr = null;
        private TelephonyManager telMgr = null;
        private String provider = null;
        /**
         * Set only in interval mode; the telephony callbacks quit early only when it is non-null.
         */
        private Runnable onTimeout = null;
        /**
         * Set only in interval mode; the location listener starts the phone listener only when it
         * is non-null.
         */
        private Runnable onTimeoutSignal = null;

        private DBManager mDBManager;

        /**
         * Runs only in always-on mode; it is cancelled in onPostExecute.
         */
        private Timer saveBinTimer;

        /**
         * Created on the thread that constructs the poller (the service's main thread), so the
         * timeout runnables run there.
         */
        private Handler handler = new Handler();
        private Context context;


        private LocationListener listener = new LocationListener() {

            // Best fix accepted so far by this poller; new fixes are compared with it.
            private Location mCurrentBestLocation = null;

            // Each fix accepted by isBetterLocation that moves more than 0.00001 degrees in
            // latitude or longitude updates the shared position fields and sets hadChanged.
            @Override
            public void onLocationChanged(Location newLocation) {

                // Called when a new location is found by a location provider.
                if (isBetterLocation(newLocation, mCurrentBestLocation)) {
                    // Only take the location if it moved noticeably from the previous one
                    if (Math.abs(mLat - newLocation.getLatitude()) > 0.00001
                            || Math.abs(mLon - newLocation.getLongitude()) > 0.00001) {

                        hadChanged = true;
                        mLat = newLocation.getLatitude();
                        mLon = newLocation.getLongitude();

                        mAccuracy = newLocation.getAccuracy();

                        if (newLocation.hasSpeed()) {
                            // For example, 10 m/s becomes 36 km/h.
                            mSpeed = newLocation.getSpeed() * 3.6; // speed
                            // m/s
                            // to
                            // km/h
                        } else {
                            mSpeed = -1; // speed not available
                        }

                        if (newLocation.hasBearing()) {
                            mBearing = newLocation.getBearing(); // bearing
                            // degrees
                            // east
                            // of
                            // true
                            // north Value
                            // [0.0,
                            // 360.0)
                        } else {
                            mBearing = -1; // bearing not available
                        }

                        mCurrentBestLocation = newLocation;
                    }
                }

                // Checked on every callback, including rejected fixes, so a complete earlier fix
                // can still start the phone listener.
                if (isCompleteLocation()) {

                    // Location found so start the listener for the phone
                    // state

                    if (onTimeoutSignal != null) {

                        // startPhoneListener proceeds only while the partial lock is held, so once
                        // that count has been released, repeated calls do nothing.
                        startPhoneListener();

                    }
                }
            }

            private boolean isCompleteLocation() {

                // A fix without speed leaves mSpeed at -1, so it never counts as complete.
                return (mLat != -1 && mLon != -1 && mSpeed != -1);

            }


            // Accepts a fix that is more accurate, or any newer one (timestamp later by more than
            // 0 ms) that is not less accurate, or a newer one from the same provider whose
            // accuracy is at most 200 m worse. For example, 30 m against 50 m is accepted; a newer
            // fix 250 m worse from the same provider is rejected, while one 100 m worse is
            // accepted. The accuracy difference is truncated to an int.
            protected boolean isBetterLocation(Location location, Location currentBestLocation) {
                if (currentBestLocation == null)
                    return true;

                long timeDelta = location.getTime() - currentBestLocation.getTime();
                boolean isSignificantlyNewer = timeDelta > 0L;
                // Check the next most accurate value
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isMuchLessAccurate = accuracyDelta > 200;
                // Check if it's from the same source
                boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation
                        .getProvider());
                // Determine location quality using a combination of timeliness,
                // accuracy, and likeliness to be from same provider
                return isMoreAccurate || (isSignificantlyNewer && !isLessAccurate)
                        || (isSignificantlyNewer && !isMuchLessAccurate && isFromSameProvider);
            }

            // Two null provider names count as the same provider.
            private boolean isSameProvider(String provider1, String provider2) {
                if (provider1 == null) {
                    return provider2 == null;
                }
                return provider1.equals(provider2);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };

        /* phone listener class */

        TelListener phoneListener;

        /**
         *
         * @param lock
         * @param aLocMgr
         * @param aTelMgr
         * @param aProvider
         * @param aContext
         */
        PollerThread(PowerManager.WakeLock lock, LocationManager aLocMgr, TelephonyManager aTelMgr,
                     String aProvider, Context aContext) {

            // The lock is handed to WakefulThread together with the thread name.
            super(lock, "StatePoller-PollerThread");

            // A DBManager is created per poller and opened around each insert in saveStateBin.
            mDBManager = new DBManager(aContext);

            this.locMgr = aLocMgr;
            this.provider = aProvider;
            this.telMgr = aTelMgr;
            // save phone state
            phoneListener = new TelListener();

            context = aContext;

        }


        /**
         * Interval mode arms two timeouts: the phone listener starts after 15 s and the poll quits
         * after 20 s. Any other mode instead starts a five-second save timer and the phone
         * listener right away. In both modes, location updates are requested only when
         * network-state, coarse and fine location permissions are all granted; otherwise only the
         * timeouts, or the save timer, drive the poll.
         */
        @Override
        protected void onPreExecute() {

            // Start a timer so that after X time we stop (assume we can't get a
            // location / signal strength - indoors?)

            String sTrackingMode = Utils.getPreference(Utils.PREF_TRK_MODE_NAME, Utils.PREF_TRK_MODE_INTERVAL);

            if (sTrackingMode.equals(Utils.PREF_TRK_MODE_INTERVAL)) {
                onTimeout = new Runnable() {

                    @Override
                    public void run() {
                        quit();

                    }
                };

                handler.postDelayed(onTimeout, TIMEOUT);


                onTimeoutSignal = new Runnable() {

                    @Override
                    public void run() {
                        startPhoneListener();

                    }
                };
                handler.postDelayed(onTimeoutSignal, TIMEOUTSIGNAL);
            } else {
                // Cancels any timer left from an earlier run before a new one is created.
                if (saveBinTimer != null) {
                    saveBinTimer.cancel();
                    saveBinTimer = null;
                }
                saveBinTimer = new Timer("SaveBin");
                /* start a timer to save the state in the observation database */
                saveBinTimer.scheduleAtFixedRate(new TimerTask() {

                    @Override
                    public void run() {

                        if (hadChanged)
                            saveStateBin();

                    }
                }, 500, 5 * 1000);
                // Always-on mode does not wait for a fix before listening to telephony.
                startPhoneListener();
            }
            int permissionCheckNet = ActivityCompat.checkSelfPermission(context,
                    android.Manifest.permission.ACCESS_NETWORK_STATE);
            int permissionCheckCoarse = ActivityCompat.checkSelfPermission(context,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION);
            int permissionCheckFine = ActivityCompat.checkSelfPermission(context,
                    android.Manifest.permission.ACCESS_FINE_LOCATION);

            if (permissionCheckNet == PackageManager.PERMISSION_GRANTED &&
                    permissionCheckCoarse == PackageManager.PERMISSION_GRANTED && permissionCheckFine == PackageManager.PERMISSION_GRANTED) {
                // Request location updates via the GPS and network providers

                locMgr = (LocationManager) getSystemService(LOCATION_SERVICE);

                // A minimum time and distance of 0 deliver every update the provider produces.
                if (locMgr != null && locMgr.getAllProviders().contains(LocationManager.GPS_PROVIDER))
                    locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
                            listener);

                if (locMgr != null && locMgr.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
                    locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
                            listener);

            }


        }

        /**
         * Runs only outside airplane mode and while the partial lock is held; it releases one
         * count of that lock. It registers for cell location, data connection, signal strength and
         * service state, but only when network-state and coarse-location permissions are granted.
         */
        private void startPhoneListener() {


            if (!isAirplaneMode(context) && getLock(context).isHeld()) {

                getLock(context).release();

                // On API 16 and below, a screen-dim lock is held while telephony is being listened
                // to, and onPostExecute releases it.
                if (Build.VERSION.SDK_INT <= 16) {
                    // Get a stronger wake lock while listening to the
                    // telephony manager


                    getLockStrong(context).acquire();
                }


                int permissionCheckNet = ActivityCompat.checkSelfPermission(context,
                        android.Manifest.permission.ACCESS_NETWORK_STATE);
                int permissionCheckCoarse = ActivityCompat.checkSelfPermission(context,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION);
                if (permissionCheckNet == PackageManager.PERMISSION_GRANTED &&
                        permissionCheckCoarse == PackageManager.PERMISSION_GRANTED) {

                    telMgr.listen(phoneListener, PhoneStateListener.LISTEN_CELL_LOCATION
                            | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                            | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                            | PhoneStateListener.LISTEN_SERVICE_STATE);
                }
            }

        }


        /**
         * Stops listening, saves a last record whether or not anything changed, broadcasts an
         * update and stores the bin time. If auto sampling is on, it then sets the bin interval
         * from the battery level: 150 s at 90% and above, rising in steps to 600 s below 40%.
         */
        @Override
        protected void onPostExecute() {

            if (Build.VERSION.SDK_INT <= 16) {
                if (getLockStrong(context).isHeld())
                    getLockStrong(context).release();
            }

            // Clean up
            locMgr.removeUpdates(listener);
            // LISTEN_NONE unregisters the phone listener.
            telMgr.listen(phoneListener, PhoneStateListener.LISTEN_NONE);

            // Cancel Save Timer if necessary
            if (saveBinTimer != null) {
                saveBinTimer.cancel();
                saveBinTimer = null;
            }

            // This save ignores hadChanged, so each poll leaves at least one attempted record.
            saveStateBin();

            // Send update to the main activity
            SendUpdateToMainActivity();

            // Save last bin time
            Utils.putPreference(Utils.PREF_LAST_BIN_TIME_NAME, System.currentTimeMillis());

            // If automatic sampling is set, adjust bin interval based on battery level
            if (Utils.getPreference(Utils.PREF_BIN_AUTO_SAMPLING, true)) {

                // The interval defaults to 150 when unset and is raised to at least 5.
                int binInterval = Utils.getPreference(Utils.PREF_BIN_INTERVAL_NAME, 150);

                binInterval = Math.max(binInterval, 5);

                // For example, at 75% with a stored 150 the 240 band is written; a level already
                // matching its band writes nothing. With an unknown level of -1, only the last
                // branch can match, so 600 is written.
                if (mBatLevel >= 90 && binInterval != 150) {
                    Utils.putPreference(Utils.PREF_BIN_INTERVAL_NAME, 150);
                } else if (mBatLevel < 90 && mBatLevel >= 80 && binInterval != 180) {
                    Utils.putPreference(Utils.PREF_BIN_INTERVAL_NAME, 180);
                } else if (mBatLevel < 80 && mBatLevel >= 70 && binInterval != 240) {
                    Utils.putPreference(Utils.PREF_BIN_INTERVAL_NAME, 240);
                } else if (mBatLevel < 70 && mBatLevel >= 60 && binInterval != 300) {
                    Utils.putPreference(Utils.PREF_BIN_INTERVAL_NAME, 300);
                } else if (mBatLevel < 60 && mBatLevel >= 50 && binInterval != 360) {
                    Utils.putPreference(Utils.PREF_BIN_INTERVAL_NAME, 360);
                } else if (mBatLevel < 50 && mBatLevel >= 40 && binInterval != 450) {
                    Utils.putPreference(Utils.PREF_BIN_INTERVAL_NAME, 450);
                } else if (mBatLevel < 40 && binInterval != 600) {
                    Utils.putPreference(Utils.PREF_BIN_INTERVAL_NAME, 600);
                }
            }

            // The base class hook runs after all the cleanup above.
            super.onPostExecute();
        }

        /**
         * Save the current signal bin to the database
         */
        public void saveStateBin() {

            // Builds a record, logs its message and inserts it. hadChanged is cleared only after
            // the insert succeeds, so a failure leaves it set and the next timer tick tries again.
            // Coordinates within ±90 and ±180 are pushed onto the shared matrix with the current
            // signal, speed and bearing, and also become the current valid location.
            try {

                ContentValues data = getDbRecordData();

                String sLogEntry = data.getAsString("psv_msg");
                Log.i("[Advantel]", sLogEntry);

                mDBManager.open();
                mDBManager.insertData(data);

                hadChanged = false;

                mDBManager.close();

                //-90 to 90 for latitude and -180 to 180 for longitude
                if (Math.abs(mLat) <= 90 && Math.abs(mLon) <= 180) {
                    StatePollerService.addToLastNdata(mLat, mLon, mGsmSignalStrength, mSpeed, mBearing); // speed
                    //bearing
                    StatePollerService.setCurrentValidLocation(mLat, mLon, true);
                }

            } catch (Exception ex) {

                // Any failure, including in record building, is logged and swallowed so the timer
                // thread keeps running.
                Log.e("[Advantel]", "An error occured when saving record to database. " + ex.getMessage());

            }

        }

        /**
         * Refreshes battery data and, on API 17 and later, the cell signal, then joins the fields
         * in a fixed order into the comma-separated psv_msg. MainActivity.strProbSpot is appended
         * and then cleared, so each value goes into one record only.
         */
        public ContentValues getDbRecordData() {

            ContentValues data = new ContentValues();

			/* get data from battery and signal */
            getBatteryInfo();

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {

                getSignalInfo();
            }

            data.put("time", System.currentTimeMillis());

            data.put("psv_msg",
                    Utils.Decode(mNetworkType, Utils.DecoderType.NetworkType) + "," +
                            Utils.Decode(mServiceState, Utils.DecoderType.ServiceState) + "," +
                            Utils.Decode(mDataConnectionState, Utils.DecoderType.DataNetworkState) + "," +
                            Utils.Dbl2Str(mLat) + "," +
                            Utils.Dbl2Str(mLon) + "," +
                            mAccuracy + "," +
                            telMgr.getNetworkOperator() + "," +
                            mLac + "," +
                            mCell + "," +
                            mPSC + "," +
                            mGsmSignalStrength + "," +
                            Utils.Decode(mBatStatus, Utils.DecoderType.BatteryState) + "," +
                            Utils.Dbl2Str1((mBatLevel)) + "," +
                            Utils.Dbl2Str2(mSpeed) + "," +
                            mWiFi + "," +
                            mWiFiSignalStrength + "," +
                            MainActivity.strProbSpot);

            MainActivity.strProbSpot = "";


            return data;

        }

        /**
         * Complete means a location with speed, a cell identified by cell id plus LAC or by PSC, a
         * signal, a service state and a data state.
         */
        public boolean isCompleteBin() {
            return (mLat != -1 && mLon != -1
                    && mSpeed != -1 && ((mCell != -1 && mLac != -1) || (mPSC != -1))
                    && mGsmSignalStrength != -1 && mServiceState != -1 && mDataConnectionState != -1);
        }

        /**
         * The telephony callbacks use this as their condition for quitting early in interval mode.
         */
        public boolean isCompletePhoneData() {
            return ((mCell != -1 || mPSC != -1)
                    && mGsmSignalStrength != -1 && mServiceState != -1 && mDataConnectionState != -1);
        }

        /**
         * Reads the signal strength of the current cell from the cell info
         * list (API 17 and later).
         *
         */
        @TargetApi(17)
        public void getSignalInfo() {

            // Looks for the registered cell in the cell info list and takes its dBm value: GSM
            // matches the masked cell id and LAC, CDMA the full id as base station, LTE the full
            // id as cell identity, and WCDMA is checked by checkIfWcdma. The first match ends the
            // search. An entry of any other type, or a WCDMA one below API 18, throws; the
            // exception is caught and logged, the remaining entries are skipped and the signal
            // keeps its earlier value.
            try {

                int permissionCheckNet = ActivityCompat.checkSelfPermission(context,
                        android.Manifest.permission.ACCESS_NETWORK_STATE);
                int permissionCheckCoarse = ActivityCompat.checkSelfPermission(context,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION);
                if (permissionCheckNet == PackageManager.PERMISSION_GRANTED &&
                        permissionCheckCoarse == PackageManager.PERMISSION_GRANTED) {
                    // getAllCellInfo is called a second time for the loop.
                    if (telMgr.getAllCellInfo() != null) {
                        for (final CellInfo info : telMgr.getAllCellInfo()) {

                            if (info instanceof CellInfoGsm) {
                                final CellInfoGsm gsm = (CellInfoGsm) info;
                                if (gsm.getCellIdentity().getLac() == mLac && gsm.getCellIdentity().getCid() == mCell) {
                                    final CellSignalStrengthGsm gsmS = gsm.getCellSignalStrength();

                                    mGsmSignalStrength = gsmS.getDbm();

                                    break;
                                }
                            } else if (info instanceof CellInfoCdma) {
                                final CellInfoCdma cdma = (CellInfoCdma) info;
                                final CellIdentityCdma cdmaI = cdma.getCellIdentity();
                                if (cdmaI.getBasestationId() == mCellIDFull) {
                                    final CellSignalStrengthCdma cdmaS = cdma.getCellSignalStrength();
                                    mGsmSignalStrength = cdmaS.getDbm();
                                    break;
                                }
                            } else if (info instanceof CellInfoLte) {
                                final CellInfoLte lte = (CellInfoLte) info;
                                if (lte.getCellIdentity().getCi() == mCellIDFull) {
                                    final CellSignalStrengthLte lteS = lte.getCellSignalStrength();
                                    mGsmSignalStrength = lteS.getDbm(); // RSRP
                                    break;
                                }
                            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || !(info instanceof CellInfoWcdma)) {

                                throw new Exception("Unknown type of cell signal!");
                            } else if (checkIfWcdma(info)) {
                                break;
                            }
                        }
                    }
                }

            } catch (Exception ex) {
                Log.e("[Advantel]", "Unable to obtain cell signal information", ex);
            }
        }

        /**
         * A WCDMA entry matches only if LAC, full cell id and PSC all equal the stored values.
         */
        @TargetApi(18)
        public boolean checkIfWcdma(CellInfo info) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (info instanceof CellInfoWcdma) {
                    final CellInfoWcdma wcdma = (CellInfoWcdma) info;
                    if (wcdma.getCellIdentity().getLac() == mLac
                            && wcdma.getCellIdentity().getCid() == mCellIDFull
                            && wcdma.getCellIdentity().getPsc() == mPSC) {
                        final CellSignalStrengthWcdma wcdmaS = wcdma.getCellSignalStrength();
                        mGsmSignalStrength = wcdmaS.getDbm();
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Retrieve battery status and level, and estimate the time left.
         *
         */
        public void getBatteryInfo() {

            // Registering with a null receiver returns the sticky battery intent without
            // subscribing to further broadcasts.
            final Intent batIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            final int level = batIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            final int scale = batIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            mBatStatus = batIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            // Stays -1 when level or scale is missing, and the estimate block is then skipped.
            mBatLevel = -1;
            if (level >= 0 && scale > 0) {
                // For example, level 45 on scale 50 gives 90.0.
                mBatLevel = (level * 100) / (double) scale;
                double currentScanTime = System.currentTimeMillis();

                // Check to see if initial scan has been performed
                if (mInitialScanTime == -1 || mInitialBatLevel == -1 || mBatStatus != mPreviousBatteryStatus) {

                    mInitialScanTime = currentScanTime;
                    mPreviousScanTime = currentScanTime;
                    mInitialBatLevel = mBatLevel;
                    mEstimatedDischargedTime = 0;
                    mEstimatedFullChargedTime = 0;
                    mBatteryTimeLeft = 0;

                } else {

                    if (mBatStatus == BatteryManager.BATTERY_STATUS_DISCHARGING) {
                        mEstimatedFullChargedTime = 0;
                        if (mBatLevel < mInitialBatLevel) {

                            // discharge time equals time elapsed multiplied by battery remaining capacity
                            // divided by the difference between initial charge and new charge
                            mBatteryTimeLeft = (((currentScanTime - mInitialScanTime) * mBatLevel) / (mInitialBatLevel - mBatLevel));

                            // estimate battery end use
                            if (mEstimatedDischargedTime != 0) {
                                // The new end time is averaged with the previous prediction to
                                // damp jumps between windows.
                                mEstimatedDischargedTime = (mEstimatedDischargedTime + (currentScanTime + mBatteryTimeLeft)) / 2;
                                mBatteryTimeLeft = mEstimatedDischargedTime - currentScanTime;
                            } else {
                                mEstimatedDischargedTime = currentScanTime + mBatteryTimeLeft;
                            }

                            // re-initialise stamps and level if battery has decreased
                            mInitialScanTime = currentScanTime;
                            mPreviousScanTime = currentScanTime;
                            mInitialBatLevel = mBatLevel;
                        } else {

                            // remove elapsed time
                            if (mBatteryTimeLeft != 0) {
                                // With the level unchanged, the time since the last deduction is
                                // subtracted from the estimate.
                                mBatteryTimeLeft -= (currentScanTime - mPreviousScanTime);

                                // update previousScantime for the next calculation
                                mPreviousScanTime = currentScanTime;
                            }
                        }

                        // Battery ALERTS: only displays when battery level is under 60 minutes
                        if (Utils.getPreference(Utils.PREF_BATTERYALERTS, Utils.PREF_ALERTS_OFF) == Utils.PREF_ALERTS_ON && mBatteryTimeLeft != 0 && mBatteryTimeLeft < (60 * 60 * 1000)) {
                            displayBatteryNotification();
                        }

                    } else if (mBatStatus == BatteryManager.BATTERY_STATUS_CHARGING) {

                        // initialise previous discharged battery time left
                        mEstimatedDischargedTime = 0;

                        // While charging, any low-battery alert is withdrawn.
                        if (Utils.getPreference(Utils.PREF_BATTERYALERTS, Utils.PREF_ALERTS_OFF) == Utils.PREF_ALERTS_ON) {
                            cancelBatteryNotification();
                        }

                        if (mBatLevel > mInitialBatLevel) {

                            // charging time equals time elapsed multiplied by battery remaining capacity (100 - level)
                            // divided by the difference between initial charge and new charge
                            mBatteryTimeLeft = (((currentScanTime - mInitialScanTime) * (100 - mBatLevel)) / (mBatLevel - mInitialBatLevel));

                            // estimate battery full charge time
                            if (mEstimatedFullChargedTime != 0) {
                                mEstimatedFullChargedTime = (mEstimatedFullChargedTime + (currentScanTime + mBatteryTimeLeft)) / 2;
                                mBatteryTimeLeft = mEstimatedFullChargedTime - currentScanTime;
                            } else {
                                mEstimatedFullChargedTime = currentScanTime + mBatteryTimeLeft;
                            }

                            // re-initialise stamps and level if battery has increased
                            mInitialScanTime = currentScanTime;
                            mPreviousScanTime = currentScanTime;
                            mInitialBatLevel = mBatLevel;
                        } else {

                            // remove elapsed time
                            if (mBatteryTimeLeft != 0) {
                                mBatteryTimeLeft -= (currentScanTime - mPreviousScanTime);

                                // update previousScantime for the next calculation
                                mPreviousScanTime = currentScanTime;
                            }
                        }
                    } else if (mBatStatus == BatteryManager.BATTERY_STATUS_FULL) {
                        // A full battery has no estimate, and the window restarts at the current
                        // level.
                        mBatteryTimeLeft = 0;

                        mInitialScanTime = currentScanTime;
                        mPreviousScanTime = currentScanTime;
                        mInitialBatLevel = mBatLevel;
                    }
                }
                // Stored after every valid read so that a status change resets the next window.
                mPreviousBatteryStatus = mBatStatus;

                if (Utils.getPreference(Utils.PREF_BATTERYALERTS, Utils.PREF_ALERTS_OFF) == Utils.PREF_ALERTS_ON) {
                    // An estimate of one hour or more withdraws the low-battery alert.
                    if (mBatteryTimeLeft >= (60 * 60 * 1000)) {
                        // Remove notification only if he battery level is upper 60 minutes
                        cancelBatteryNotification();
                    }
                }
            }
        }

        /**
         * Battery notification display
         */
        private void displayBatteryNotification() {

            // The sound URI comes from a preference, with a fixed default; tapping the alert opens
            // MainActivity.
            Context context = getApplicationContext();
            NotificationManager mNotMan = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // Using a fixed id makes a repeat alert replace the earlier one.
            int id = LOW_BATTERY_NOTIFICATION;

            String ringtone = Utils.getPreference(Utils.PREF_NOTIFICATION_BATTERY_SOUND,
                    "content://settings/system/notification_sound");

            PendingIntent contentIntent = PendingIntent.getActivity(
                    context, id, new Intent(context, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            CharSequence contentTitle = getApplicationContext().getText(
                    R.string.battery_notification_title).toString();

            int icon = R.drawable.app;

            Notification notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(icon)
                    .setContentTitle(contentTitle)
                    .setContentText("Estimated discharge time under 1 hour")
                    .setWhen(0)
                    .setSound(Uri.parse(ringtone))
                    .setContentIntent(contentIntent)
                    .build();

            mNotMan.notify(id, notification);
        }

        /**
         * cancelNotification
         */
        private void cancelBatteryNotification() {

            // Cancels by the same fixed id used by displayBatteryNotification.
            Context context = getApplicationContext();
            NotificationManager mNotMan = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            mNotMan.cancel(LOW_BATTERY_NOTIFICATION);
        }

        /**
         * called when the service is unlocked;
         */
        @Override
        protected void onUnlocked() {
            // When the wake lock count is given up, the whole service stops itself.
            stopSelf();

        }

        /**
         * Copies telephony callbacks into the service fields, sets hadChanged on changes, and in
         * interval mode removes the timeout and quits the poll once isCompletePhoneData holds.
         */
        class TelListener extends PhoneStateListener {
            private boolean bFirstTimeSSChanged = true;

            /**
             * GSM locations are taken when LAC or cell id is known; CDMA locations when the base
             * station id is known.
             */
            @Override
            public void onCellLocationChanged(CellLocation location) {
                if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                    GsmCellLocation gsmCellLocation = (GsmCellLocation) location;
                    if (gsmCellLocation != null) {

                        if (gsmCellLocation.getLac() != -1 || gsmCellLocation.getCid() != -1) {
                            mLac = gsmCellLocation.getLac();
                            mNetworkType = telMgr.getNetworkType();
                            mPSC = gsmCellLocation.getPsc();
                            mCellIDFull = gsmCellLocation.getCid();
                            // Only the low 16 bits are kept for the short cell id, while
                            // mCellIDFull keeps the whole value; for example, 0x1A2B3C gives
                            // 0x2B3C.
                            mCell = gsmCellLocation.getCid() & 0xffff;
                            hadChanged = true;

                        }

                    }
                } else if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {

                    CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) location;

                    if (cdmaCellLocation != null) {

                        if (cdmaCellLocation.getBaseStationId() != -1) {
                            // CDMA has no LAC here, so -1 is stored and the short and full ids are
                            // both the base station id.
                            mLac = -1;
                            mNetworkType = telMgr.getNetworkType();
                            mCellIDFull = cdmaCellLocation.getBaseStationId();
                            mCell = cdmaCellLocation.getBaseStationId();
                            hadChanged = true;

                        }

                    }
                }

                if (isCompletePhoneData() && onTimeout != null) {
                    // remove the timeout and quit
                    handler.removeCallbacks(onTimeout);
                    quit();
                }
            }

            /**
             * Only an actual change of state is recorded and alerted on; repeated reports of the
             * same state are ignored.
             */
            @Override
            public void onServiceStateChanged(ServiceState serviceState) {
                    /* get loss and recovered signal time */
                if (mServiceState != serviceState.getState()) {
                    hadChanged = true;
                    mServiceState = serviceState.getState();

                    /* alerts notification displayed */
                    if (Utils.getPreference(Utils.PREF_COVERAGEALERTS, Utils.PREF_ALERTS_OFF) == Utils.PREF_ALERTS_ON) {
                        displayNotification();
                    }

                    //preserve mPrevServiceState variable
                    mPrevServiceState = mServiceState;

                }

                if (isCompletePhoneData() && onTimeout != null) {
                    // remove the timeout and quit
                    handler.removeCallbacks(onTimeout);
                    quit();
                }

            }

        /* coverage notification display */

            private void displayNotification() {

                // Going into service after being out raises a "restored" alert with both times;
                // losing service after being in service, or on the first report, raises a "lost"
                // alert. No alert is raised in airplane mode, on the first in-service report or
                // between two out-of-service states.
                if (StatePollerService.isAirplaneMode(context))
                    return;

                // determine type of notification (Lost or Recovered)
                if (mServiceState == ServiceState.STATE_IN_SERVICE) {

                    if (mPrevServiceState == ServiceState.STATE_IN_SERVICE || mPrevServiceState == -1) {
                        // do nothing
                        return;
                    } else {
                        mTimeSigRecovered = System.currentTimeMillis();
                    }
                } else {

                    if (mPrevServiceState == ServiceState.STATE_IN_SERVICE || mPrevServiceState == -1) {
                        mTimeSigRecovered = -1;
                        mTimeSigLost = System.currentTimeMillis();
                    } else {
                        // do nothing
                        return;
                    }
                }

                Context context = getApplicationContext();
                NotificationManager mNotMan = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);

                int id = LOST_SIGNAL_NOTIFICATION;

                String ringtone = Utils.getPreference(Utils.PREF_NOTIFICATION_COVERAGE_SOUND,
                        "content://settings/system/notification_sound");

                DateFormat tf = DateFormat.getTimeInstance(DateFormat.SHORT);

                String cont;
                int icon = R.drawable.app;

                // A recovery without a recorded loss shows nothing.
                if (mTimeSigLost != -1) {

                    cont = ("Service lost at " + tf.format(mTimeSigLost));

                    if (mTimeSigRecovered != -1) {
                        cont += ", restored at "
                                + tf.format(mTimeSigRecovered);
                    }

                    PendingIntent contentIntent = PendingIntent.getActivity(
                            context, id, new Intent(context, MainActivity.class),
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    CharSequence contentTitle = getApplicationContext().getText(
                            R.string.notification_title).toString();

                    Notification notification = new NotificationCompat.Builder(context)
                            .setSmallIcon(icon)
                            .setContentTitle(contentTitle)
                            .setContentText(cont)
                            .setWhen(0)
                            .setSound(Uri.parse(ringtone))
                            .setContentIntent(contentIntent)
                            .build();

                    mNotMan.notify(id, notification);
                }
            }

            /**
             * FLAG_NO_CREATE makes this return null when no matching pending intent exists,
             * without creating one.
             */
            private PendingIntent existNotification(Context context, int id) {
                PendingIntent existIntent = PendingIntent.getBroadcast(
                        context,
                        id,
                        new Intent(context, MainActivity.class),
                        PendingIntent.FLAG_NO_CREATE);
                return existIntent;

            }

            /**
             * The stored value changes only when the new one differs by more than 2 dBm.
             */
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                // use signal strength

                if (signalStrength.isGsm()) {

                    // GSM reports ASU, converted as -113 + 2 × ASU; for example, ASU 15 gives -83
                    // dBm.
                    if (Math.abs(mGsmSignalStrength - (-113 + 2 * signalStrength.getGsmSignalStrength())) > 2) {
                        hadChanged = true;

                        mGsmSignalStrength = -113 + 2 * signalStrength.getGsmSignalStrength();

                    }
                } else {
                    // Non-GSM networks use the CDMA dBm value directly.
                    if (Math.abs(mGsmSignalStrength - signalStrength.getCdmaDbm()) > 2) {
                        hadChanged = true;
                        mGsmSignalStrength = signalStrength.getCdmaDbm();

                    }
                }
                if (isCompletePhoneData() && onTimeout != null) {
                    // remove the timeout and quit
                    handler.removeCallbacks(onTimeout);
                    quit();
                }

            }

            /**
             * Every data connection change counts as a change and also refreshes the Wi-Fi name
             * and RSSI.
             */
            @Override
            public void onDataConnectionStateChanged(int state, int networkType) {
                hadChanged = true;
                mDataConnectionState = state;


                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifiManager.getConnectionInfo();

                if (wifiManager.isWifiEnabled()) {
                    mWiFi = info.getSSID();
                } else {
                    mWiFi = null;
                }

                // "-" and -1 mark Wi-Fi as off or unknown in the record.
                if (mWiFi == null) {
                    mWiFi = "-";
                    mWiFiSignalStrength = -1;
                } else {
                    // Android wraps UTF-8 SSIDs in double quotes; these are removed before
                    // storing.
                    mWiFi = mWiFi.replaceAll("\"", "");
                    mWiFiSignalStrength = info.getRssi();
                }

                if (isCompletePhoneData() && onTimeout != null) {
                    // remove the timeout and quit
                    handler.removeCallbacks(onTimeout);
                    quit();
                }

            }


        }
    }

    private LocationManager locMgr = null;

    private TelephonyManager telMgr = null;

    /**
     * Only the poller created by the latest onStartCommand.
     */
    private PollerThread pollerThread;

    /**
     * Flag whether the location has changed or a signal element has changed
     */
    private boolean hadChanged = true;

    /**
     * -1 marks an unknown value in each of these fields; the completeness checks test for it.
     */
    private double mLat = -1;

    private double mLon = -1;

    private double mAccuracy = -1;

    private double mSpeed = -1;

    private int mCell = -1;

    private int mCellIDFull = -1;

    private int mPSC = -1;

    private int mLac = -1;

    private int mNetworkType = -1;

    /**
     * Holds dBm from whichever source wrote last: the phone listener or getSignalInfo.
     */
    private int mGsmSignalStrength = -1;

    private int mServiceState = -1;

    private int mDataConnectionState = -1;

    private int mBatStatus = -1;

    private double mBatLevel = -1;

    private String mWiFi = "-";

    /**
     * RSSI of the connected Wi-Fi network, or -1 when Wi-Fi is off.
     */
    private int mWiFiSignalStrength = -1;

    /* handler for updating UI */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Only MSG_UPDATE is handled; anything else goes to the default handler.
            switch (msg.what) {
                case MSG_UPDATE:

                    // Broadcasts the Intent to receivers in this app.
                    mLocalBroadcastManager.sendBroadcast(new Intent(MainActivity.ACTION_UPDATE));

                    break;

                default:
                    super.handleMessage(msg);
            }

        }
    };

    /**
     * Returns Battery time left
     *
     * @return the time left formatted as hours and minutes, or "-"
     */
    public static String getBatteryTimeLeft() {

        // Splits the estimate into whole hours and whole minutes; for example, 5,430,000 ms gives
        // 1 hour and 30 minutes, shown as "1h:30min". Zero or negative estimates give "-".
        String sBatteryTime;

        if (mBatteryTimeLeft > 0) {

            int hours = (int) (mBatteryTimeLeft / (3600 * 1000));

            double calc = hours * 60 * 60 * 1000;
            int minutes = (int) ((mBatteryTimeLeft - calc) / (60 * 1000));

            sBatteryTime = String.format("%dh:%dmin", hours, minutes);

        } else {

            sBatteryTime = "-";
        }

        return sBatteryTime;

    }


}
