/*
 * Checks HostService under Robolectric. A start returns START_NOT_STICKY, posts an ongoing
 * foreground notification on a low-importance "hosting" channel whose tap intent opens TdActivity,
 * and holds a wake lock and a Wi-Fi lock. Repeated starts keep the same locks, destroy releases
 * them and a later start holds them again. Removing the task makes the service stop itself.
 */
package net.selnelix.nativeplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HostServiceTest {
    /**
     * JUnit builds a new instance of this class for each test, so every test gets its own freshly
     * created service and none of these fields is shared between tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Intent intent = new Intent(app, HostService.class);
    private final ServiceController<HostService> controller =
        Robolectric.buildService(HostService.class, intent).create();
    private final HostService service = controller.get();

    /**
     * These helpers read the service's private lock fields by name, so renaming either field in
     * HostService breaks these tests at run time rather than at compile time.
     */
    private PowerManager.WakeLock wake() { return ReflectionHelpers.getField(service, "wake"); }
    private WifiManager.WifiLock wifi() { return ReflectionHelpers.getField(service, "wifi"); }

    @Test public void startPostsTheNotificationAndHoldsTheLocks() {
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1));
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("selnelix is hosting a game", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tap to return", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("hosting", n.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_LOW, app.getSystemService(
            NotificationManager.class).getNotificationChannel("hosting").getImportance());
        // Only the ongoing bit is checked, so other flags may be set as well.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNotEquals(0, n.getSmallIcon().getResId());
        assertEquals(TdActivity.class.getName(),
            shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(wake().isHeld());
        assertTrue(wifi().isHeld());
    }

    @Test public void locksAreTakenOnceAndReleasedOnDestroy() {
        controller.startCommand(0, 1);
        PowerManager.WakeLock firstWake = wake();
        WifiManager.WifiLock firstWifi = wifi();
        // The second start must reuse the locks taken by the first, which the identity checks
        // below prove.
        controller.startCommand(0, 2);
        assertSame(firstWake, wake());
        assertSame(firstWifi, wifi());
        controller.destroy();
        assertFalse(firstWake.isHeld());
        assertFalse(firstWifi.isHeld());
        // This start is called directly rather than through the controller, after destroy. The
        // lock fields are read again, so the checks pass whether the service reacquires the old
        // locks or creates new ones.
        service.onStartCommand(intent, 0, 3);
        assertTrue(wake().isHeld());
        assertTrue(wifi().isHeld());
    }

    @Test public void removingTheTaskStopsTheService() {
        controller.startCommand(0, 1);
        service.onTaskRemoved(null);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
