/*
 * The app's start under Robolectric, which is the Android host here: launches the launcher intent
 * of net.selnelix.nativeplay with the engine stand-in (Engine), types -Dtext through the keyboard's
 * connection to the ImeView, presses Send, runs the HostService that the engine started with the
 * very Intent it sent, prints the hosting notification, then closes the activity.
 * Run it as: mvn -q test -Dtest=Start -Dtext=hello
 */
package net.selnelix.nativeplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        InputMethodManager imm = app.getSystemService(InputMethodManager.class);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> activity = Robolectric.buildActivity(
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
            launch).setup();
        System.out.println("keyboard shown: " + shadowOf(imm).isSoftInputVisible());

        View ime = ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
        InputConnection keyboard = ime.onCreateInputConnection(new EditorInfo());
        keyboard.commitText(System.getProperty("text", "hello"), 1);
        keyboard.performEditorAction(EditorInfo.IME_ACTION_SEND);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("keyboard shown: " + shadowOf(imm).isSoftInputVisible());

        Intent host = shadowOf(app).getNextStartedService();
        ServiceController<? extends Service> service = Robolectric.buildService(
            Class.forName(host.getComponent().getClassName()).asSubclass(Service.class),
            host).create().startCommand(0, 1);
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications()) {
            System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE)
                + " / " + n.extras.getString(Notification.EXTRA_TEXT));
        }

        activity.pause().stop().destroy();
        if (shadowOf(app).getNextStoppedService() != null) service.destroy();
        System.out.println("closed");
    }
}
