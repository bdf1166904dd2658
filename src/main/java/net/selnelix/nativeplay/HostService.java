/*
 * Keeps the process running as a foreground service while hosting, shown through a persistent
 * notification that reopens the app's launch activity when tapped. Each start command rebuilds the
 * notification channel and notification and re-enters the foreground, but creates the wake and
 * WiFi locks only once, because they are guarded by null checks. onDestroy releases whichever
 * locks exist and clears them, so a later start acquires them again.
 */
package net.selnelix.nativeplay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

// Foreground service that keeps the host process alive while a game is
// being hosted. It posts a low-importance "Hosting a game" notification,
// holds a partial wake lock and a high-perf WiFi lock for the duration,
// and releases them when destroyed.
public class HostService extends Service {
    private static final String CHANNEL = "hosting";
    /**
     * Notification id shared by both startForeground calls; Android rejects an id of zero.
     */
    private static final int ID = 1;
    /**
     * Stays null when the WiFi manager is unavailable; onDestroy then has nothing to release.
     */
    private WifiManager.WifiLock wifi;
    private PowerManager.WakeLock wake;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent i, int flags, int id) {
        NotificationManager nm =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // IMPORTANCE_LOW = no sound/vibrate, just a status-bar slot.
        nm.createNotificationChannel(new NotificationChannel(
            CHANNEL, "Hosting a game", NotificationManager.IMPORTANCE_LOW));
        // Tap-to-open: send the user back into the activity.
        PendingIntent open = PendingIntent.getActivity(this, 0,
            getPackageManager().getLaunchIntentForPackage(getPackageName()),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(this, CHANNEL)
            .setSmallIcon(getApplicationInfo().icon)
            .setContentTitle("selnelix is hosting a game")
            .setContentText("Tap to return")
            .setContentIntent(open)
            .setOngoing(true)
            .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Declare the foreground service type on API 29+.
            startForeground(ID, n,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            startForeground(ID, n);
        }
        // Repeated start commands reach this point again; the null check stops a second lock from
        // being created and acquired.
        if (wake == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "selnelix:hosting");
            // With reference counting off, the single release in onDestroy fully frees the lock.
            wake.setReferenceCounted(false);
            wake.acquire();
        }
        if (wifi == null) {
            WifiManager wm = (WifiManager) getApplicationContext()
                .getSystemService(WIFI_SERVICE);
            if (wm != null) {
                wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                    "selnelix:hosting");
                wifi.setReferenceCounted(false);
                wifi.acquire();
            }
        }
        // If the system kills the process, the service is not recreated, so hosting does not
        // silently resume without the app.
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        // Setting the field back to null lets a later onStartCommand acquire a new lock.
        if (wake != null) { wake.release(); wake = null; }
        if (wifi != null) { wifi.release(); wifi = null; }
        super.onDestroy();
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // If the user swipes the app out of Recents, don't leave the
        // wake / WiFi locks held.
        stopSelf();
    }
}
