/*
 * Connects the game's text entry to Android's soft keyboard through an invisible 1x1 EditText
 * added on top of the activity's content. The public calls open, setText and close record their
 * state in volatile fields and move the view work to the UI thread with runOnUiThread. Text
 * changes, editor actions and Back presses come back to the listener through Gdx.app.postRunnable.
 * A generation counter ties each listener to the open call that installed it, so UI tasks and
 * closes belonging to an earlier open are ignored. Window insets feed measure, which stores the
 * keyboard's share of the screen height for keyboardFraction.
 */
package com.melvevio.supercat.android;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.melvevio.supercat.TextInput;

/**
 * Въвеждане на текст през невидимо Android поле и екранната клавиатура.
 * Събитията към слушателя се пращат на Gdx нишката.
 */
public class AndroidTextInput implements TextInput {

    private final AndroidApplication app;

    /** Невидимото поле; пипа се само от UI нишката. */
    private Edit edit;

    /**
     * Only touched on the UI thread. TextWatcher callbacks fire inside setText and setInputType,
     * so setting this around them suppresses onText for programmatic changes.
     */
    private boolean muted;                  // без onText при програмна смяна на текста

    /**
     * Set by open and cleared by close or closeFromUi; it is read from any thread and also stops
     * pending keyboard retries.
     */
    private volatile boolean open;
    /**
     * Each open increments this and captures the result; its UI task configures the field only if
     * it is still the latest. For example, with two quick opens giving 1 and 2, the task for 1
     * sees 2 and returns.
     */
    private volatile int generation;        // брояч на отварянията
    private volatile TextInput.Listener listener;
    /**
     * closeFromUi acts only when the caller's generation equals this value, so a close captured
     * for open 1 does nothing once open 2 has run.
     */
    private volatile int listenerGen;       // отварянето, към което е закачен слушателят
    private volatile float kbFraction;      // дял от височината, зает от клавиатурата
    /**
     * Lets an unspecified editor action from the keyboard still count as Next when the last open
     * asked for Next.
     */
    private volatile int curAction;         // action от последното open

    public AndroidTextInput(AndroidApplication app) {
        this.app = app;
        // The view is built on the UI thread; open's UI task checks edit for null in case it runs
        // before this.
        app.runOnUiThread(new Runnable() {
            @Override public void run() { install(); }
        });
    }

    /** Създава полето и закача слушателите. */
    private void install() {
        edit = new Edit(app);
        edit.setSingleLine(true);
        edit.setGravity(Gravity.TOP);
        edit.setBackgroundColor(Color.TRANSPARENT);
        edit.setTextColor(Color.TRANSPARENT);
        edit.setCursorVisible(false);
        edit.setAlpha(0f);
        // The field cannot take focus until open makes it focusable, so it cannot grab taps or
        // keys while closed.
        edit.setFocusable(false);
        edit.setFocusableInTouchMode(false);

        // Поле 1x1, само за фокус и клавиатура.
        app.addContentView(edit, new FrameLayout.LayoutParams(1, 1));

        edit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Changes made by open or setText are skipped through muted, and changes after
                // close are skipped because the listener is null then.
                if (muted || listener == null) return;
                final String t = s.toString();
                // The listener is captured before posting, so a later open or close cannot
                // redirect this text.
                final TextInput.Listener l = listener;
                Gdx.app.postRunnable(new Runnable() {
                    @Override public void run() { l.onText(t); }
                });
            }
        });

        // Височината на клавиатурата се мери от insets на коренния изглед.
        final View root = edit.getRootView();
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                measure(insets, v.getHeight());
                // Passing the insets on to the view's own handling keeps the default layout
                // behaviour.
                return v.onApplyWindowInsets(insets);
            }
        });
        // Първо измерване след подредбата.
        root.post(new Runnable() {
            @Override public void run() {
                // Takes an initial measurement once layout has run, before any inset change
                // arrives.
                measure(root.getRootWindowInsets(), root.getHeight());
            }
        });

        // Изпращане от клавиатурата или хардуерен Enter
        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent ev) {
                // Only key-up proceeds; other key events are consumed so a single Enter press
                // submits only once.
                if (ev != null && ev.getAction() != KeyEvent.ACTION_UP) return true;
                // Example: after open with ACTION_NEXT, a keyboard reporting
                // IME_ACTION_UNSPECIFIED is still treated as Next.
                boolean isNext = actionId == EditorInfo.IME_ACTION_NEXT
                        || (actionId == EditorInfo.IME_ACTION_UNSPECIFIED && curAction == TextInput.ACTION_NEXT);
                boolean isSubmit = isNext
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_GO
                        || (ev != null && ev.getKeyCode() == KeyEvent.KEYCODE_ENTER);
                // Returning false for other actions leaves them to the field's default handling.
                if (!isSubmit) return false;
                final String text = edit.getText().toString();
                // The listener is captured first because closeFromUi sets the field to null;
                // passing the current listenerGen makes that close always apply.
                final TextInput.Listener l = listener;
                // При „Напред“ полето остава отворено.
                if (!isNext) closeFromUi(false, listenerGen);
                // onDone is sent for both Next and submit; only submit also closes the field.
                if (l != null) Gdx.app.postRunnable(new Runnable() {
                    @Override public void run() { l.onDone(text); }
                });
                return true;
            }
        });
    }

    @Override
    public void open(final String initial, final int maxLen, final int type, final int action,
                     final TextInput.Listener l) {
        // State is updated on the calling thread before the UI task runs, so isOpen and close
        // reflect this open right away.
        final int gen = ++generation;
        listener = l;
        listenerGen = gen;
        open = true;

        app.runOnUiThread(new Runnable() {
            @Override public void run() {
                // остаряла заявка — междувременно е имало ново отваряне
                if (edit == null || gen != generation) return;

                int input;
                // An unknown type falls back to plain text; LATIN uses the visible-password
                // variation with suggestions turned off.
                switch (type) {
                    case TextInput.PASSWORD: input = InputType.TYPE_CLASS_TEXT
                                   | InputType.TYPE_TEXT_VARIATION_PASSWORD; break;
                    case TextInput.EMAIL: input = InputType.TYPE_CLASS_TEXT
                                   | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS; break;
                    case TextInput.LATIN: input = InputType.TYPE_CLASS_TEXT
                                   | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                                   | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS; break;
                    default: input = InputType.TYPE_CLASS_TEXT; break;
                }
                curAction = action;
                muted = true;
                edit.setInputType(input);
                int ime = (action == TextInput.ACTION_NEXT) ? EditorInfo.IME_ACTION_NEXT
                                        : EditorInfo.IME_ACTION_DONE;
                // без клавиатура на цял екран и без extract UI
                edit.setImeOptions(ime | EditorInfo.IME_FLAG_NO_FULLSCREEN
                        | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                // This replaces any earlier filters and caps the text at maxLen characters.
                edit.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(maxLen) });

                // A null initial value clears the field, and the next line puts the cursor at the
                // end.
                edit.setText(initial != null ? initial : "");
                edit.setSelection(edit.getText().length());
                muted = false;

                edit.setFocusable(true);
                edit.setFocusableInTouchMode(true);
                // Clearing focus and requesting it again forces a fresh focus change even when the
                // field already had focus.
                if (edit.hasFocus()) edit.clearFocus();
                edit.requestFocus();

                InputMethodManager imm =
                        (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Restarting input makes the keyboard take up the new input type and IME options.
                if (imm != null) imm.restartInput(edit);
                showKeyboard(0);
            }
        });
    }

    /** Показва клавиатурата; при неуспех опитва отново до 3 пъти през 120 ms. */
    private void showKeyboard(int tries) {
        // Retries stop as soon as the field is closed, so a pending retry cannot bring the
        // keyboard back.
        if (edit == null || !open) return;
        InputMethodManager imm =
                (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean shown = imm != null && imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
        // The first call plus up to three retries, 120 ms apart, means the last attempt comes
        // about 360 ms after the first; only a final failure is logged.
        if (shown || tries >= 3) {
            if (!shown) Gdx.app.error("TextInput", "клавиатурата не се вдига");
            return;
        }
        edit.postDelayed(new Runnable() {
            @Override public void run() {
                if (edit != null) { edit.requestFocus(); showKeyboard(tries + 1); }
            }
        }, 120L);
    }

    /**
     * Runs with muted set, so the listener gets no onText for this text; it does nothing if the
     * field is not yet installed.
     */
    @Override
    public void setText(final String s) {
        app.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (edit == null) return;
                muted = true;
                edit.setText(s != null ? s : "");
                edit.setSelection(edit.getText().length());
                muted = false;
            }
        });
    }

    @Override
    public void close() {
        // Does nothing when nothing is open; it captures the generation now, so a new open that
        // happens before the UI task runs is left alone.
        if (!open) return;
        open = false;
        final int gen = listenerGen;
        app.runOnUiThread(new Runnable() {
            @Override public void run() { closeFromUi(false, gen); }
        });
    }

    /** Затваря полето на UI нишката и маха слушателя.
     *  @param withCallback дали да се извика onClose
     *  @param openGen отварянето, за което е заявката; за друго не се прави нищо */
    private void closeFromUi(boolean withCallback, int openGen) {
        // A request for an earlier open is ignored, including its Back or submit.
        if (openGen != listenerGen) return;
        open = false;
        if (edit != null) {
            InputMethodManager imm =
                    (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
            edit.clearFocus();
            edit.setFocusable(false);
            edit.setFocusableInTouchMode(false);
        }
        final TextInput.Listener l = listener;
        listener = null;
        // Only the Back key passes withCallback as true, so onClose is sent for Back but not for
        // close() or submit.
        if (withCallback && l != null) {
            Gdx.app.postRunnable(new Runnable() {
                @Override public void run() { l.onClose(); }
            });
        }
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    /** Дял от височината, зает от клавиатурата (API 30+); под 15% се брои за 0,
     *  отгоре се ограничава до 85%. */
    private void measure(WindowInsets insets, int rootHeight) {
        // Null insets or a root that has not been laid out leave the previous measurement in
        // place.
        if (insets == null || rootHeight <= 0) return;
        float fraction = 0f;
        // Below API 30 the fraction stays 0, so keyboardFraction falls back to its estimate.
        if (Build.VERSION.SDK_INT >= 30) {
            fraction = insets.getInsets(WindowInsets.Type.ime()).bottom / (float) rootHeight;
        }
        // Example: with a 2000 px root, an IME bottom of 800 gives 0.4, 200 gives 0.1 which
        // becomes 0, and 1800 gives 0.9 which is capped at 0.85.
        if (fraction < 0.15f) fraction = 0f;
        if (fraction > 0.85f) fraction = 0.85f;
        kbFraction = fraction;
    }

    @Override
    public float keyboardFraction() {
        // A closed field reports 0 whatever was last measured; an open one with no measurement
        // reports 0.63.
        if (!open) return 0f;
        // няма измерване — приблизителна стойност
        return kbFraction > 0f ? kbFraction : 0.63f;
    }

    /** Поле, което затваря въвеждането при Back преди клавиатурата. */
    private class Edit extends EditText {
        Edit(Context ctx) { super(ctx); }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // Back is caught on key-up before the keyboard handles it and closes with an onClose
            // callback; all other keys take the default path.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                closeFromUi(true, listenerGen);
                return true;
            }
            return super.onKeyPreIme(keyCode, event);
        }
    }
}
