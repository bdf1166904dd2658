/*
 * Bridges the Android soft keyboard to native code inside a NativeActivity. onCreate adds a hidden
 * 1x1 ImeView; when the IME binds, ImeView hands it a Conn, and each Conn callback becomes a
 * (kind, string) pair passed through send to imeEvent, with counts and pixel sizes written as
 * decimal strings. A window-insets listener reports the keyboard height as an INSET event. showIme
 * can be called from any thread and posts its show or hide work to the UI thread.
 */
package net.selnelix.nativeplay;

import android.app.NativeActivity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.text.InputType;

// Conduit to the Android soft keyboard: a hidden view provides the
// InputConnection, and every IME event is forwarded to native code via imeEvent.
public class TdActivity extends NativeActivity {

    // Composition event kinds passed to imeEvent.
    static final int COMMIT   = 0;   // final text is `text`
    static final int COMPOSE  = 1;   // composing text is `text`
    static final int FINISH   = 2;   // finish the composing region
    static final int DELETE   = 3;   // backspace N chars (text = decimal count)
    static final int ENTER    = 4;   // action key (Return)
    static final int INSET    = 5;   // bottom IME inset in px (text = decimal)

    /**
     * Null until onCreate runs; showIme checks for null, so requests made earlier are dropped.
     */
    private ImeView ime; // our InputConnection host

    // Implemented in the native library.
    static native void imeEvent(int kind, String text);

    /**
     * Returns at once; the focus and IME changes happen later on the UI thread, where view and
     * InputMethodManager calls belong.
     */
    public void showIme(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                InputMethodManager imm =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm == null || ime == null) return;
                if (show) {
                    ime.requestFocus();
                    // restartInput forces the IME to (re)bind our connection.
                    imm.restartInput(ime);
                    imm.showSoftInput(ime, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    // Hiding goes through the view's window token, and clearing focus afterwards
                    // keeps the view from pulling the keyboard back up.
                    imm.hideSoftInputFromWindow(ime.getWindowToken(), 0);
                    ime.clearFocus();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A 1x1 focusable view exists only so there's a View to hand to
        // InputMethodManager; the IME binds through onCreateInputConnection.
        ime = new ImeView(this);
        addContentView(ime, new ViewGroup.LayoutParams(1, 1));

        // On API 30 and above, the window stops fitting content inside the system insets, so the
        // native side must lay out around the reported IME inset itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        }
        // Report the IME's bottom inset so the native side can make room for the keyboard.
        getWindow().getDecorView().setOnApplyWindowInsetsListener(
            new View.OnApplyWindowInsetsListener() {
                @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // Below API 30 the typed inset query is unavailable, so 0 is always sent; on
                    // newer devices a 900 px keyboard is sent as "900", and "0" is sent once it
                    // closes.
                    send(INSET, Integer.toString(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? insets.getInsets(WindowInsets.Type.ime()).bottom
                        : 0));
                    // Passes the insets on to default processing, so the listener only observes
                    // them and does not consume them.
                    return v.onApplyWindowInsets(insets);
                }
            });
    }

    // Hand a change to native code. Guarded: the .so may not be loaded yet.
    static void send(int kind, String text) {
        // While the library is not yet loaded, events are silently discarded rather than queued.
        try { imeEvent(kind, text); } catch (UnsatisfiedLinkError e) { /* lib not ready */ }
    }

    // The composition view; everything the IME reports lands in Conn.
    static final class ImeView extends View {
        ImeView(Context c) {
            super(c);
            setFocusable(true);
            setFocusableInTouchMode(true);
        }

        /**
         * Requests character-capitalised text input, blocks the fullscreen and extract-UI modes
         * that would cover the native view, and sets the action key to Send; that key arrives
         * through performEditorAction as ENTER.
         */
        @Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
            outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_ACTION_SEND;
            return new Conn(this);
        }

        /**
         * Returning true makes the input method manager treat this view as a text editor, so the
         * keyboard can attach to it.
         */
        @Override public boolean onCheckIsTextEditor() { return true; }
    }

    // Forwards IME callbacks as composition events.
    static final class Conn extends BaseInputConnection {
        /**
         * Passing false marks this as a minimal, non-full editor; the text itself lives on the
         * native side.
         */
        Conn(View v) { super(v, false); }
        @Override public boolean commitText(CharSequence t, int cur) {
            send(COMMIT, t.toString()); return true;
        }
        @Override public boolean setComposingText(CharSequence t, int cur) {
            send(COMPOSE, t.toString()); return true;
        }
        @Override public boolean finishComposingText() {
            send(FINISH, ""); return true;
        }
        /**
         * Only the count before the cursor is forwarded: (2, 0) sends DELETE "2", while (0, 1)
         * sends nothing.
         */
        @Override public boolean deleteSurroundingText(int before, int after) {
            if (before > 0) send(DELETE, Integer.toString(before));
            return true;
        }
        /**
         * The action code is ignored, so every editor action becomes ENTER.
         */
        @Override public boolean performEditorAction(int actionCode) {
            send(ENTER, ""); return true;
        }
        // Raw key events: DEL and ENTER are handled explicitly, printable
        // chars are forwarded as COMMIT.
        @Override public boolean sendKeyEvent(KeyEvent ev) {
            // Key-up events are consumed without being forwarded, so each press produces exactly
            // one event.
            if (ev.getAction() != KeyEvent.ACTION_DOWN) return true;
            int code = ev.getKeyCode();
            if (code == KeyEvent.KEYCODE_DEL) {
                send(DELETE, "1");
            } else if (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                send(ENTER, "");
            } else {
                // The 'a' key yields 97, which is sent as "a". Keys with no character give 0, and
                // dead-key results carry the high combining flag, which makes the value negative;
                // neither is sent.
                int uc = ev.getUnicodeChar();
                if (uc > 0) send(COMMIT, String.valueOf((char) uc));
            }
            // Returning true for every key keeps the base class from handling it a second time.
            return true;
        }
    }
}
