/*
 * Drives TdActivity under Robolectric, with Engine answering its native calls. The launcher intent
 * must open it with a 1x1 ImeView as the first child of the content view, not fitting system
 * windows, focused and with the keyboard shown. showIme posts its work to the main looper, so
 * calls from any thread take effect on the next idle, and calls before onCreate do nothing. Every
 * InputConnection call, key press and IME inset change is checked by the order of the lines in
 * Engine.printed.
 */
package net.selnelix.nativeplay;

import static android.view.KeyEvent.ACTION_DOWN;
import static android.view.KeyEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class TdActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TdActivity activity;
    private View ime;

    private boolean keyboardShown() {
        return shadowOf(app.getSystemService(InputMethodManager.class)).isSoftInputVisible();
    }

    /**
     * Engine.printed is static and outlives each test, so it is cleared after setup to leave only
     * the events that this test causes.
     */
    private void launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(TdActivity.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(TdActivity.class, launch).setup().get();
        ime = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Engine.printed.clear();
    }

    @Test public void launchAddsTheImeViewAndStopsFittingSystemWindows() {
        launch();
        assertTrue(ime instanceof TdActivity.ImeView);
        assertEquals(1, ime.getLayoutParams().width);
        assertEquals(1, ime.getLayoutParams().height);
        assertFalse(activity.getWindow().decorFitsSystemWindows());
        // The engine asked for the keyboard once the activity was up.
        assertTrue(keyboardShown());
        assertTrue(ime.isFocused());
    }

    @Test public void showImeFromAnyThreadRunsOnTheUiThread() throws Exception {
        // As after a touch on a device: out of touch mode, Android refocuses the first focusable view.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        launch();
        activity.showIme(false);
        assertFalse(keyboardShown());
        assertFalse(ime.isFocused());
        Thread other = new Thread(() -> activity.showIme(true));
        other.start();
        other.join();
        // The other thread only posts the work, so nothing changes until the main looper is idled
        // below.
        assertFalse(keyboardShown());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(keyboardShown());
        assertTrue(ime.isFocused());
    }

    @Test public void showImeBeforeOnCreateIsDropped() {
        // The controller never calls onCreate here, so the request is dropped even after the
        // looper runs.
        Robolectric.buildActivity(TdActivity.class).get().showIme(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(keyboardShown());
    }

    @Test public void imeCallbacksReachTheEngine() {
        launch();
        EditorInfo info = new EditorInfo();
        InputConnection conn = ime.onCreateInputConnection(info);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS,
            info.inputType);
        assertEquals(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN
            | EditorInfo.IME_ACTION_SEND, info.imeOptions);
        assertTrue(ime.onCheckIsTextEditor());
        conn.setComposingText("H", 1);
        conn.commitText("HI", 1);
        conn.setComposingText("X", 1);
        conn.finishComposingText();
        conn.deleteSurroundingText(2, 0);
        conn.deleteSurroundingText(0, 1);
        conn.performEditorAction(EditorInfo.IME_ACTION_SEND);
        // Traced through Engine: COMPOSE sets H, then COMMIT HI clears it and makes the line HI.
        // COMPOSE X and FINISH append X, giving HIX, and DELETE 2 leaves H. Deleting after the
        // cursor sends nothing. Send becomes ENTER, which prints the line H.
        assertEquals(List.of("engine: COMPOSE \"H\"", "engine: COMMIT \"HI\"",
            "engine: COMPOSE \"X\"", "engine: FINISH \"\"", "engine: DELETE \"2\"",
            "engine: ENTER \"\"", "engine: line \"H\""), Engine.printed);
    }

    @Test public void keyPressesAreSentOnKeyDownOnly() {
        launch();
        InputConnection conn = ime.onCreateInputConnection(new EditorInfo());
        for (int code : new int[] {KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_SHIFT_LEFT}) {
            conn.sendKeyEvent(new KeyEvent(ACTION_DOWN, code));
            conn.sendKeyEvent(new KeyEvent(ACTION_UP, code));
        }
        // Key-ups and Shift send nothing. DEL on the empty line keeps it at length 0 because
        // Engine clamps with Math.max. Both Enter keys send ENTER and print an empty line, and A
        // commits a lowercase a.
        assertEquals(List.of("engine: DELETE \"1\"", "engine: ENTER \"\"", "engine: line \"\"",
            "engine: ENTER \"\"", "engine: line \"\"", "engine: COMMIT \"a\""), Engine.printed);
    }

    @Test public void keyboardHeightIsSentAsInset() {
        launch();
        View decor = activity.getWindow().getDecorView();
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 900)).build());
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        // The 900-pixel bottom IME inset is sent as "900", then insets with no IME send "0".
        assertEquals(List.of("engine: INSET \"900\"", "engine: INSET \"0\""), Engine.printed);
    }
}
