/*
 * Runs as a started service that periodically asks the DataManager whether new content exists near
 * the device's last network location, and posts a notification when it does. onStartCommand copies
 * the known world and augmentation id maps from its intent into two Vectors of pairs and restarts
 * syncRunnable on the service's Handler. The runnable then reschedules itself: every minute when
 * background data is allowed, every five minutes when it is not. onCreate must run first, because
 * the runnable uses the managers it fetches. onDestroy cancels the pending run.
 */
package com.rentatix.rentatix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Pair;

import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.data.DataManager;
import com.rentatix.rentatix.data.DataManagerJob;
import com.rentatix.rentatix.interfaces.DataManagerCallback;
import com.rentatix.rentatix.repository.HappeningManager;
import com.rentatix.rentatix.trackingar.TrackingActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class HappeningNotifierService extends Service {


    private final ALog log = new ALog("BackgroundNotifier");

    private DataManager dataService;
    private ConnectivityManager connMgr;
    private LocationManager locationManager;

    // Monitored content
    private final Vector<Pair<String, String>> worldModels = new Vector<Pair<String, String>>();
    /**
     * These pairs are the known content sent with each background check. onStartCommand replaces
     * them wholesale, and syncRunnable reads them.
     */
    private final Vector<Pair<String, String>> augIds = new Vector<Pair<String, String>>();


    /**
     * The Handler is created while the service is constructed, so it binds to the main thread's
     * Looper, and every run of syncRunnable executes there.
     */
    private final Handler handler = new Handler();
    
    private final Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            //Prepare Syncing of Data
            //Check if auto-sync is enabled. If not exit
            if (!connMgr.getBackgroundDataSetting()) {
                log.info("Background data disabled. Not syncing");
                // Tries again in 300000 ms (five minutes) without requesting a check.
                handler.postDelayed(this,300000);
                return;
            }

            
        	// Get some current information
        	Location loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        	// If no network fix is known, getLastKnownLocation returns null, and LatLong turns
        	// that into 0,0.
        	LatLong here = new LatLong(loc);
        	
            // The callback fires later, so the 60000 ms (one minute) reschedule below does not
            // wait for the result and happens whether the job completes or is abandoned.
            dataService.requestBackgroundDataCheck(new DataManagerCallback() {
                public void JobComplete(DataManagerJob job, Object obj)
                {
                    //Check for results that have new stuff
                    log.info("Sync successful");
                    HappeningManager.HappeningManagerJSONDecodeResult results = (HappeningManager.HappeningManagerJSONDecodeResult) obj;
                    //Notify user about change
                    if(results.allAugmentations.size()>0 || results.allModels.size()>0){
                        log.info("Found new stuff. Notifying");
                        showNotification();
                    }
                }

                public void JobAbandoned(DataManagerJob job)
                {
                    log.info("Sync failed");
                    return;
                }
            }, here, worldModels, augIds);
            
            // Re-run
            handler.postDelayed(this,60000);
        }
    };
    
    //
    // Notification 
    //

    private void showNotification() {

        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

        int icon = R.drawable.icon;
        CharSequence tickerText = "New happenings found near you!";
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);

        Context context = getApplicationContext();
        CharSequence contentTitle = "Rentatix";
        CharSequence contentText = "New happenings found near you!";

        Intent notificationIntent = new Intent(this, TrackingActivity.class);
        // Tapping the notification opens TrackingActivity. With request code 0 and flags 0,
        // repeated calls reuse the matching existing PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(tickerText).setWhen(when)
                .setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).getNotification();

        // Send the notification
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The id is fixed at 1, so each new notification replaces the previous one instead of
        // stacking. FLAG_AUTO_CANCEL removes it when tapped.
        mNotificationManager.notify(1, notification);

    }
    
    @Override
    public void onCreate() {
        // Fetches the managers that syncRunnable relies on; nothing is posted until
        // onStartCommand.
        dataService = AppContext.getAppContext().getDataManager();
        connMgr = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
        log.info("Service Started");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        log.info("Service Stopped");
        // Removes the pending run so the polling loop stops with the service.
        handler.removeCallbacks(syncRunnable);
        super.onDestroy();
    }

    /* (non-Java doc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @SuppressWarnings("unchecked")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // A null intent leaves the previous known sets in place and only restarts polling.
        if(intent!=null) {
            
            HashMap<String,String> worlds = (HashMap<String, String>) intent.getSerializableExtra("knownWorlds");
            HashMap<String,String> augs = (HashMap<String, String>) intent.getSerializableExtra("knownAugs");
            
            worldModels.clear();
            augIds.clear();
            
            // Both extras must be present. Each map entry becomes one pair, with the map key
            // first.
            for(Map.Entry<String, String> world : worlds.entrySet()) {
                worldModels.add(new Pair<String,String>(world.getKey(),world.getValue()));
            }
            
            for(Map.Entry<String, String> aug : augs.entrySet()) {
                augIds.add(new Pair<String,String>(aug.getKey(),aug.getValue()) );
            }
        }
        
        // (re)starts the polling with the sets just given
        handler.removeCallbacks(syncRunnable);
        handler.post(syncRunnable);

        // Asks the system to restart the service after it is killed and to redeliver this intent,
        // so the known sets are rebuilt.
        return START_REDELIVER_INTENT;
    }

    /* (non-Java doc)
    * @see android.app.Service#onBind(android.content.Intent)
    */
    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind; the service only runs when started.
        return null;
    }

}
