/*
 * Stand-in for the game's native engine, the library that TdActivity (a NativeActivity) loads on a
 * device. The real engine is not part of this project; under Robolectric this shadow takes the
 * place of NativeActivity's native load, receives TdActivity.imeEvent through the native method
 * itself, keeps the line being typed and prints what reaches it. Like the engine, it asks for the
 * keyboard once the activity is up, hides it after a submitted line, and hosts a game (HostService)
 * from the activity's start until its native code is unloaded on destroy.
 */
package net.selnelix.nativeplay;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class Engine extends ShadowActivity {
    private static final String[] KINDS = {"COMMIT", "COMPOSE", "FINISH", "DELETE", "ENTER", "INSET"};
    /** Everything the engine printed, in order. */
    static final List<String> printed = new ArrayList<>();
    private static final StringBuilder line = new StringBuilder();
    private static String composing = "";
    private static String inset = "0";
    private static TdActivity game;

    @RealObject private NativeActivity activity;

    @ForType(Activity.class)
    interface ActivityCode {
        @Direct void onCreate(Bundle savedInstanceState);
    }

    /** Runs Activity's own onCreate in place of NativeActivity's native load. */
    @Implementation protected void onCreate(Bundle savedInstanceState) {
        reflector(ActivityCode.class, activity).onCreate(savedInstanceState);
        TdActivity up = (TdActivity) activity;
        game = up;
        line.setLength(0);
        composing = "";
        new Handler(Looper.getMainLooper()).post(() -> up.showIme(true));
    }

    @Implementation protected void onStartNative(long handle) {
        activity.startService(new Intent(activity, HostService.class));
    }

    @Implementation protected void unloadNativeCode(long handle) {
        activity.stopService(new Intent(activity, HostService.class));
        game = null;
    }

    private static void print(String s) {
        printed.add(s);
        System.out.println(s);
    }

    /** The engine's side of TdActivity's native method. */
    @Implements(TdActivity.class)
    public static class Library extends Engine {
        @Implementation protected static void imeEvent(int kind, String text) {
            print("engine: " + KINDS[kind] + " \"" + text + "\"");
            switch (kind) {
                case TdActivity.COMMIT: composing = ""; line.append(text); break;
                case TdActivity.COMPOSE: composing = text; break;
                case TdActivity.FINISH: line.append(composing); composing = ""; break;
                case TdActivity.DELETE:
                    line.setLength(Math.max(0, line.length() - Integer.parseInt(text)));
                    break;
                case TdActivity.ENTER:
                    line.append(composing);
                    composing = "";
                    print("engine: line \"" + line + "\"");
                    line.setLength(0);
                    if (game != null) game.showIme(false);
                    break;
                default: inset = text;
            }
        }
    }
}
