/*
 * Shows a native sign-in and register panel in a FrameLayout added over the libGDX activity's
 * content, and routes the player's choices to a LoginUI.Host. The panel is created once on the UI
 * thread, and show() rebuilds its contents for the current mode, either sign in or register. Field
 * contents, the busy flag and the message line stay in sync across rebuilds. A 100 ms handler loop
 * and the insets listener both feed applyInsets(), which pads the scroll view and hides the logo
 * while the keyboard is up. Host callbacks are posted to the libGDX loop, and the host answers
 * through busy(), error() and hide(), which hop back onto the UI thread.
 */
package com.melvevio.supercat.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.melvevio.supercat.LoginUI;

import java.io.InputStream;
import java.util.ArrayList;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Native Android sign-in / register screen, laid over the running GL view.
 *
 * Google, sign in, register and guest all go through the {@link LoginUI.Host}
 * callbacks, posted onto libGDX's own loop.
 */
public class AndroidLoginUI implements LoginUI {

    /**
     * Values of mode: build() picks buildLogin or buildRegister from it, and submit() and Root's
     * Back handling branch on it.
     */
    private static final int REGISTER = 1;
    private static final int LOGIN = 0;

    /**
     * Panel palette; each _T/_B pair is passed as the top and bottom colours of gradient(), so _T
     * is the upper shade of a button.
     */
    private static final int CREAM = 0xFFFFF7E4;
    private static final int BARK = 0xFF6B4A2F;
    private static final int GREEN_B = 0xFF2F7A32;
    private static final int GREEN_T = 0xFF6CC24A;
    private static final int GOLD_B = 0xFFE09A12;
    private static final int GOLD_T = 0xFFFFD163;
    private static final int GREY_B = 0xFF9A9282;
    private static final int GREY_T = 0xFFC9C2B2;
    private static final int MUTED = 0xFF9A9282;
    private static final int INK = 0xFF3E3226;
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * The activity hosts the panel's views and supplies assets, resources and the UI thread.
     */
    private final AndroidApplication app;
    /**
     * Pixels per dp from the display metrics, read once and used by dp().
     */
    private final float density;
    private Root root;
    private ScrollView scroll;
    private LinearLayout column;
    private ImageView logo;
    private TextView msg;
    /**
     * Fields in the order the current mode added them; submit() reads them by index, so that order
     * must match the mode.
     */
    private final ArrayList<EditText> fields = new ArrayList<EditText>();
    /**
     * Every button of the current mode, so setBusy() can grey them out and re-enable them
     * together.
     */
    private final ArrayList<View> buttons = new ArrayList<View>();
    private Typeface font;

    private LoginUI.Host host;
    private int mode = LOGIN;
    /**
     * busy blocks submit() and every button click; imeUp is true while the keyboard is taller than
     * 80 dp and is read by Root.
     */
    private boolean busy, imeUp;

    // What the player has typed, kept across the login/register switch.
    private String kLogin = "", kUser = "", kMail = "";

    /**
     * install() is posted to the UI thread, so show() can run before it; show() then returns early
     * because root is still null.
     */
    public AndroidLoginUI(AndroidApplication app) {
        this.app = app;
        this.density = app.getResources().getDisplayMetrics().density;
        app.runOnUiThread(new Runnable() { public void run() { install(); } });
    }

    /**
     * Rounds dp to pixels, e.g. at density 2.0 dp(16) = 32 and at density 1.0 dp(1.5f) =
     * Math.round(1.5) = 2.
     */
    private int dp(float v) { return Math.round(v * density); }

    /**
     * Returns null on any failure after logging it, so every caller checks for null; a sample of 2
     * decodes at half width and height, a quarter of the pixels.
     */
    private Bitmap asset(String path, int sample) {
        InputStream in = null;
        try {
            in = app.getAssets().open(path);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = Math.max(1, sample);
            return BitmapFactory.decodeStream(in, null, o);
        } catch (Exception e) {
            Gdx.app.error("LoginUI", "липсва асет " + path + ": " + e);
            return null;
        } finally {
            // Closes the stream on both the success and the failure path.
            if (in != null) try { in.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Flat rounded fill with a 1.5 dp outline, used as the text fields' background.
     */
    private GradientDrawable round(int fill, int stroke, float radius) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(radius));
        g.setStroke(dp(1.5f), stroke);
        return g;
    }

    /**
     * Vertical two-colour fill, top to bottom, with the BARK outline, used for buttons.
     */
    private Drawable gradient(int top, int bottom, float radius) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{top, bottom});
        g.setCornerRadius(dp(radius));
        g.setStroke(dp(1.5f), BARK);
        return g;
    }

    /* --- construction ----------------------------------------------------------
     *
     * Built once and kept; show() only rebuilds the panel's contents and raises it. */
    private void install() {
        // If loading fails the font stays null, and setTypeface(null) later falls back to the
        // platform default.
        font = null;
        try {
            font = Typeface.createFromAsset(app.getAssets(), "fonts/wildhop.ttf");
        } catch (Exception e) {
            Gdx.app.error("LoginUI", "шрифтът wildhop.ttf не се зареди: " + e);
        }

        root = new Root(app);
        root.setVisibility(View.GONE);
        root.setClickable(true);            // swallow touches so the GL view underneath never sees them
        root.setFocusable(true);
        root.setFocusableInTouchMode(true); // ...and claims the keyboard

        // The background, decoded at half size and centre-cropped to fill the window.
        ImageView bg = new ImageView(app);
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Bitmap meadow = asset("images/ui/meadow_bg.png", 2);
        if (meadow != null) bg.setImageBitmap(meadow);
        else bg.setBackgroundColor(0xFF4FB0EE);   // an asset that failed to load must not leave a black screen
        root.addView(bg, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // fillViewport stretches the column to the viewport so its CENTER gravity centres short
        // content; clipToPadding false lets content scroll under the inset padding.
        scroll = new ScrollView(app);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        root.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        column = new LinearLayout(app);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        column.setPadding(dp(16), dp(10), dp(16), dp(10));
        // ScrollView is a FrameLayout, hence FrameLayout params for its single child.
        scroll.addView(column, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Pad the scroll around the system bars and the keyboard as insets arrive.
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                applyInsets(insets);
                return insets;
            }
        });

        // Added after the GL view, so it is drawn and touched on top of it.
        app.addContentView(root, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Builds the login contents now so the panel is ready when show() makes it visible.
        build();
    }

    /* --- keyboard watch ----------------------------------------------------------
     *
     * While the panel is on screen its root insets are polled every 100 ms, in
     * addition to the insets listener, so keyboard changes are picked up. */
    private final Handler watch = new Handler();
    /**
     * Re-posts itself every 100 ms and ends on its own once the root is no longer visible, so a
     * hidden panel stops polling even without stopWatch().
     */
    private final Runnable tick = new Runnable() {
        public void run() {
            if (root == null || root.getVisibility() != View.VISIBLE) return;
            WindowInsets insets = root.getRootWindowInsets();
            if (insets != null) applyInsets(insets);
            watch.postDelayed(this, 100);
        }
    };

    /**
     * Removing first means calling show() twice never runs two polling chains at once.
     */
    private void startWatch() { watch.removeCallbacks(tick); watch.post(tick); }

    private void stopWatch() { watch.removeCallbacks(tick); }

    /**
     * Last applied insets; -1 never equals a real inset, which is zero or more, so the first call
     * after a reset always applies.
     */
    private int lastIme = -1, lastLeft = -1, lastRight = -1, lastBottom = -1, lastTop = -1;

    private void applyInsets(WindowInsets insets) {
        int ime, left, right, bottom, top;
        // Only API 30+ reports the keyboard separately; below it ime stays 0, so imeUp stays
        // false, the logo stays visible and Back in register mode is always handled.
        if (Build.VERSION.SDK_INT >= 30) {
            ime = insets.getInsets(WindowInsets.Type.ime()).bottom;
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            left = bars.left;
            right = bars.right;
            bottom = bars.bottom;
            top = bars.top;
        } else {
            ime = 0;
            left = insets.getSystemWindowInsetLeft();
            right = insets.getSystemWindowInsetRight();
            bottom = insets.getSystemWindowInsetBottom();
            top = insets.getSystemWindowInsetTop();
        }
        // Called per insets dispatch AND per watch tick; only a real change is worth
        // re-applying, or the scroll snaps back on every tick.
        if (ime == lastIme && left == lastLeft && right == lastRight
                && bottom == lastBottom && top == lastTop) return;
        lastIme = ime;
        lastLeft = left;
        lastRight = right;
        lastBottom = bottom;
        lastTop = top;

        // Threshold 80 dp, e.g. 240 px at density 3, so small bottom insets do not count as a
        // keyboard.
        imeUp = ime > dp(80);
        // The bottom padding takes the larger of keyboard and system bar, e.g. ime 900 and bar 126
        // gives 900, because the keyboard already covers the bar.
        if (scroll != null) scroll.setPadding(left, top, right, Math.max(ime, bottom));
        if (logo != null) logo.setVisibility(imeUp ? View.GONE : View.VISIBLE);
        if (!imeUp || scroll == null) return;

        final View focused = root == null ? null : root.findFocus();
        if (focused == null) return;
        // After layout, or the target has not been measured yet.
        scroll.post(new Runnable() {
            public void run() {
                // The field may have been removed by a rebuild between post and run; a view
                // without a parent is skipped.
                if (scroll != null && focused.getParent() != null) {
                    scroll.requestChildRectangleOnScreen(focused,
                            new Rect(0, 0, focused.getWidth(), focused.getHeight()), false);
                }
            }
        });
    }

    /** Render the current mode into the panel, replacing whatever the previous
     *  mode left in it. */
    private void build() {
        // Clearing both lists resets indices, so fields.get(0..3) in submit() refer to this mode's
        // fields.
        column.removeAllViews();
        fields.clear();
        buttons.clear();

        // The wordmark.
        logo = new ImageView(app);
        logo.setAdjustViewBounds(true);
        Bitmap mark = asset("images/ui/title_wildhop.png", 1);
        if (mark != null) logo.setImageBitmap(mark);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(180), WRAP_CONTENT);
        lp.bottomMargin = dp(6);
        column.addView(logo, lp);

        // msg is recreated here too, so setMsg() has to come after build() to be seen.
        msg = new TextView(app);
        msg.setTypeface(font);
        msg.setTextColor(CREAM);
        msg.setGravity(Gravity.CENTER);
        msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        msg.setShadowLayer(dp(2), 0, dp(1), 0xCC000000);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(dp(300), WRAP_CONTENT);
        mp.bottomMargin = dp(4);
        column.addView(msg, mp);

        if (mode == LOGIN) buildLogin();
        else buildRegister();

        // Chain the keyboard: each field hands over to the next. Connected once the
        // whole set exists - the links run forwards.
        for (int i = 0; i + 1 < fields.size(); i++) {
            fields.get(i).setNextFocusForwardId(fields.get(i + 1).getId());
            fields.get(i).setNextFocusDownId(fields.get(i + 1).getId());
        }

        // Every rebuild keeps busy, so the buttons just added stay greyed while a request runs.
        setBusy(busy);
    }

    private void buildLogin() {
        // Email variation so the keyboard offers '@' for either a username or an address; restored
        // from kLogin after a mode switch.
        EditText login = field("Username or email", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, EditorInfo.IME_ACTION_NEXT,
                hintUsername(), kLogin, true);
        // Passed an empty keep value, so the password is never restored across rebuilds.
        EditText pw = field("Password", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD, EditorInfo.IME_ACTION_DONE,
                hintPassword(), "", false);
        // Every edit updates kLogin, which the next buildLogin() puts back into the field.
        login.addTextChangedListener(new Keeper() { void changed(String s) { kLogin = s; } });

        button("Sign in", GREEN_T, GREEN_B, WHITE, dp(300), dp(42), new Runnable() {
            public void run() { submit(); }
        });

        LinearLayout sub = new LinearLayout(app);
        sub.setOrientation(LinearLayout.HORIZONTAL);
        sub.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(300), WRAP_CONTENT);
        lp.topMargin = dp(6);
        column.addView(sub, lp);
        // Two 146 dp buttons with 4 dp inner margins add up to 146+4+4+146 = 300 dp, the width of
        // the other controls.
        addTo(sub, makeButton("Create account", GOLD_T, GOLD_B, INK, dp(146), dp(38), new Runnable() {
            public void run() { setMode(REGISTER); }
        }), dp(146), dp(38), 0, dp(4));
        addTo(sub, makeButton("Play as Guest", GREY_T, GREY_B, WHITE, dp(146), dp(38), new Runnable() {
            // busy is set before posting, so further taps are ignored until the host answers
            // through error() or hide().
            public void run() {
                if (host == null) return;
                setBusy(true);
                setMsg("Signing in as guest...", CREAM);
                // The host is captured now; hide() can null the field before the posted callback
                // runs.
                final LoginUI.Host h = host;
                post(new Runnable() { public void run() { h.guest(); } });
            }
        }), dp(146), dp(38), dp(4), 0);

        // Built with makeButton and placed by hand below, so it must be added to buttons
        // explicitly for setBusy() to reach it.
        View google = makeButton("Continue with Google", WHITE, WHITE, INK, dp(300), dp(40), new Runnable() {
            public void run() {
                if (host == null) return;
                setBusy(true);
                setMsg("Opening Google...", CREAM);
                final LoginUI.Host h = host;
                post(new Runnable() { public void run() { h.google(); } });
            }
        });
        // The Google logo to the left of the label.
        if (google instanceof TextView) {
            Bitmap g = asset("images/ui/logo_google.png", 1);
            if (g != null) {
                Drawable d = new BitmapDrawable(app.getResources(), g);
                // setCompoundDrawables draws with the drawable's own bounds, so they must be set
                // first, here to 20 by 20 dp.
                d.setBounds(0, 0, dp(20), dp(20));
                ((TextView) google).setCompoundDrawables(d, null, null, null);
                ((TextView) google).setCompoundDrawablePadding(dp(8));
            }
        }
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(dp(300), dp(40));
        glp.topMargin = dp(6);
        column.addView(google, glp);
        buttons.add(google);

        pw.setText("");
    }

    /**
     * Fields are added as user, email, password and repeat, which are the indices submit() reads
     * in register mode.
     */
    private void buildRegister() {
        // Two fields to a row.
        LinearLayout a = fieldRow();
        final EditText user = field(a, half(true), "Username", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, EditorInfo.IME_ACTION_NEXT,
                hintUsername(), kUser, true);
        final EditText mail = field(a, half(false), "Email", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, EditorInfo.IME_ACTION_NEXT,
                hintEmail(), kMail, true);

        LinearLayout b = fieldRow();
        field(b, half(true), "Password", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD, EditorInfo.IME_ACTION_NEXT,
                hintNewPassword(), "", false);
        // The repeat field ends the chain with DONE, which submits the form.
        field(b, half(false), "Repeat password", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD, EditorInfo.IME_ACTION_DONE,
                hintNewPassword(), "", false);

        user.addTextChangedListener(new Keeper() { void changed(String s) { kUser = s; } });
        mail.addTextChangedListener(new Keeper() { void changed(String s) { kMail = s; } });

        button("Create account", GREEN_T, GREEN_B, WHITE, dp(300), dp(38), new Runnable() {
            public void run() { submit(); }
        });
        button("Back to sign in", GREY_T, GREY_B, WHITE, dp(300), dp(34), new Runnable() {
            public void run() { setMode(LOGIN); }
        });
    }

    /**
     * Adds to the column with the default 300 by 40 dp params chosen in the full overload.
     */
    private EditText field(String hint, int type, int action, String fill, String keep,
                           boolean latinOnly) {
        return field(column, null, hint, type, action, fill, keep, latinOnly);
    }

    /**
     * Creates, styles and places one single-line field, registers it in fields and returns it;
     * keep restores earlier text and fill is an autofill hint or null.
     */
    private EditText field(ViewGroup into, ViewGroup.LayoutParams lp, String hint, int type,
                           int action, String fill, String keep, boolean latinOnly) {
        final EditText f = new EditText(app);
        f.setId(View.generateViewId());       // EditText only honours next-focus links once it has one
        f.setSingleLine(true);
        f.setInputType(type);
        f.setTypeface(font);
        f.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        f.setTextColor(INK);
        f.setHint(hint);
        f.setHintTextColor(MUTED);
        f.setBackground(round(CREAM, BARK, 12));
        int pad = dp(12);
        f.setPadding(pad, dp(6), pad, dp(6));
        f.setGravity(Gravity.CENTER_VERTICAL);
        f.setFocusable(true);
        f.setFocusableInTouchMode(true);      // a tap on the field takes the keyboard
        // These flags keep the keyboard from switching to a full-screen extract editor, so the
        // panel stays visible while typing; action sets the keyboard's Enter key.
        f.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | action);

        ArrayList<InputFilter> fs = new ArrayList<InputFilter>();
        // A cap of 64 characters applies to every field.
        fs.add(new InputFilter.LengthFilter(64));
        // Printable ASCII only.
        if (latinOnly) fs.add(LATIN_ONLY);
        f.setFilters(fs.toArray(new InputFilter[0]));

        // The hint methods return null below API 26, so fill is null there and this block is
        // skipped on both counts.
        if (Build.VERSION.SDK_INT >= 26 && fill != null) {
            f.setAutofillHints(fill);
            f.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        }

        // A mode switch must not lose what was typed.
        if (keep != null && keep.length() > 0) f.setText(keep);

        f.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int id, KeyEvent e) {
                // A hardware Enter arrives as DOWN and UP: act on the UP only.
                if (e != null && e.getAction() != KeyEvent.ACTION_UP) return true;
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_GO
                        || id == EditorInfo.IME_ACTION_SEND) {
                    submit();
                    return true;
                }
                return false;   // NEXT: let focus move
            }
        });

        // A null lp comes from the short overload; row fields pass weighted halves instead.
        if (lp == null) {
            LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(dp(300), dp(40));
            flp.topMargin = dp(4);
            lp = flp;
        }
        into.addView(f, lp);
        fields.add(f);
        return f;
    }

    /** Drops every character outside printable ASCII (0x20..0x7E). */
    private static final InputFilter LATIN_ONLY = new InputFilter() {
        public CharSequence filter(CharSequence src, int start, int end, Spanned dst,
                                   int dstart, int dend) {
            StringBuilder keep = null;
            for (int i = start; i < end; i++) {
                char c = src.charAt(i);
                boolean ok = c >= 0x20 && c < 0x7F;
                // On the first rejected character, everything before it (all accepted) is copied
                // as the starting point.
                if (!ok && keep == null) keep = new StringBuilder(src.subSequence(start, i));
                else if (ok && keep != null) keep.append(c);
            }
            return keep == null ? null : keep.toString();
        }
    };

    /**
     * Row of 620 dp split by two weight-1 halves: 620 minus 6+6 margin leaves 608, i.e. 304 dp
     * each.
     */
    private LinearLayout fieldRow() {
        LinearLayout row = new LinearLayout(app);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // A fixed width, shared by two weighted halves.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(620), dp(38));
        lp.topMargin = dp(4);
        column.addView(row, lp);
        return row;
    }

    private LinearLayout.LayoutParams half(boolean left) {
        // Zero width with weight 1 lets the row share its width equally between the two fields.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(38), 1);
        if (left) lp.rightMargin = dp(6);
        else lp.leftMargin = dp(6);
        return lp;
    }

    /** The button, built but not yet placed. */
    private View makeButton(String label, int top, int bottom, int ink, int w, int h, final Runnable go) {
        TextView b = new TextView(app);
        b.setText(label);
        b.setTypeface(font, Typeface.BOLD);
        b.setTextColor(ink);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        b.setGravity(Gravity.CENTER);
        b.setBackground(gradient(top, bottom, 14));
        b.setClickable(true);
        // Not focusable, so a tap leaves focus on the current field and findFocus() keeps
        // returning a field.
        b.setFocusable(false);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { if (!busy) go.run(); }
        });
        return b;
    }

    /**
     * Builds the button and places it in the column with a 6 dp top margin.
     */
    private void button(String label, int top, int bottom, int ink, int w, int h, Runnable go) {
        View b = makeButton(label, top, bottom, ink, w, h, go);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
        lp.topMargin = dp(6);
        column.addView(b, lp);
        buttons.add(b);
    }

    /**
     * Places a button in a row with the given side margins and registers it for setBusy().
     */
    private void addTo(LinearLayout row, View b, int w, int h, int l, int r) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
        lp.leftMargin = l;
        lp.rightMargin = r;
        row.addView(b, lp);
        buttons.add(b);
    }

    /* --- behaviour -------------------------------------------------------------- */

    private void submit() {
        if (busy || host == null) return;
        if (mode == LOGIN) {
            final String id = fields.get(0).getText().toString().trim();
            final String pw = fields.get(1).getText().toString();
            if (id.length() == 0 || pw.length() == 0) {
                setMsg("Enter your username and password", GOLD_T);
                return;
            }
            setBusy(true);
            setMsg("Signing in...", CREAM);
            final LoginUI.Host h = host;
            // Runs on the libGDX loop; the host reports back through busy(), error() or hide().
            post(new Runnable() { public void run() { h.signIn(id, pw); } });
        } else {
            final String user = fields.get(0).getText().toString().trim();
            final String mail = fields.get(1).getText().toString().trim();
            final String pw = fields.get(2).getText().toString();
            final String pw2 = fields.get(3).getText().toString();
            // The repeat field is not checked for emptiness here; an empty repeat fails the
            // equality check below unless pw is also empty, which is rejected first.
            if (user.length() == 0 || mail.length() == 0 || pw.length() == 0) {
                setMsg("Fill in every field", GOLD_T);
                return;
            }
            if (!pw.equals(pw2)) {
                setMsg("Passwords do not match", GOLD_T);
                return;
            }
            setBusy(true);
            setMsg("Creating account...", CREAM);
            final LoginUI.Host h = host;
            post(new Runnable() { public void run() { h.register(user, mail, pw, pw2); } });
        }
    }

    /** Into libGDX's own loop, where the host callbacks run. */
    private void post(final Runnable r) { Gdx.app.postRunnable(r); }

    /**
     * build() recreates msg, so the message is cleared after it; the keyboard is then dismissed.
     */
    private void setMode(int m) {
        mode = m;
        build();
        setMsg("", CREAM);
        hideKeyboard();
    }

    /**
     * Greys to 55% alpha and disables every registered button; build() calls this again so new
     * buttons follow the current flag.
     */
    private void setBusy(boolean b) {
        busy = b;
        for (View v : buttons) {
            v.setEnabled(!b);
            v.setAlpha(b ? 0.55f : 1f);
        }
    }

    /**
     * msg is null until the first build(), e.g. if the host reports before install() ran.
     */
    private void setMsg(String text, int color) {
        if (msg == null) return;
        msg.setText(text == null ? "" : text);
        msg.setTextColor(color);
    }

    /**
     * Focus moves to the root, which is focusable in touch mode, so no field keeps focus and the
     * keyboard does not come back.
     */
    private void hideKeyboard() {
        View focused = root == null ? null : root.findFocus();
        InputMethodManager im = (InputMethodManager)
                app.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null && focused != null) {
            im.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
        if (root != null) root.requestFocus();
    }

    // AUTOFILL_HINT_* only exists at API 26; the constant is the framework's own.
    private String hintUsername() { return Build.VERSION.SDK_INT >= 26 ? View.AUTOFILL_HINT_USERNAME : null; }
    private String hintPassword() { return Build.VERSION.SDK_INT >= 26 ? View.AUTOFILL_HINT_PASSWORD : null; }
    private String hintNewPassword() { return Build.VERSION.SDK_INT >= 26 ? View.AUTOFILL_HINT_PASSWORD : null; }
    private String hintEmail() { return Build.VERSION.SDK_INT >= 26 ? View.AUTOFILL_HINT_EMAIL_ADDRESS : null; }

    /* --- LoginUI ---------------------------------------------------------------- */

    @Override
    public void show(final LoginUI.Host h) {
        app.runOnUiThread(new Runnable() { public void run() {
            host = h;
            mode = LOGIN;
            if (root == null) return;   // install() has not built the panel
            build();
            setMsg("", CREAM);
            // start from "nothing seen", so the first inset always lands
            lastIme = -1;
            lastLeft = -1;
            lastRight = -1;
            lastBottom = -1;
            lastTop = -1;
            root.setVisibility(View.VISIBLE);
            // Raises the panel above the GL view and anything else added to the content frame.
            root.bringToFront();
            // Asks for a fresh insets dispatch; with the -1 reset the listener applies it.
            root.requestApplyInsets();
            startWatch();
        }});
    }

    @Override
    public void hide() {
        app.runOnUiThread(new Runnable() { public void run() {
            if (root == null) return;
            stopWatch();
            hideKeyboard();
            root.setVisibility(View.GONE);
            host = null;
            busy = false;
        }});
    }

    @Override
    public void busy(final String m) {
        app.runOnUiThread(new Runnable() { public void run() { setBusy(true); setMsg(m, CREAM); } });
    }

    @Override
    public void error(final String m) {
        app.runOnUiThread(new Runnable() { public void run() { setBusy(false); setMsg(m, GOLD_T); } });
    }

    @Override
    public boolean available() { return true; }

    /** The panel's root. Back in register mode, with no keyboard up, returns to
     *  sign in; every other key goes the usual way. */
    private class Root extends FrameLayout {
        Root(Context c) { super(c); }

        @Override
        public boolean dispatchKeyEvent(KeyEvent e) {
            // While the keyboard is up, or outside register mode, Back falls through to the normal
            // dispatch.
            if (e.getKeyCode() == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_UP
                    && getVisibility() == View.VISIBLE && !imeUp && mode == REGISTER) {
                // Rebuild on the next pass rather than while the event is dispatched.
                post(new Runnable() { public void run() { setMode(LOGIN); } });
                return true;
            }
            return super.dispatchKeyEvent(e);
        }
    }

    /** Reports a field's text after every change. */
    private abstract class Keeper implements TextWatcher {
        abstract void changed(String s);
        @Override public void beforeTextChanged(CharSequence sequence, int start, int count, int after) { }
        @Override public void onTextChanged(CharSequence sequence, int start, int before, int count) { }
        /**
         * Reports the text after the filters above have run, so stored values are already trimmed
         * to 64 characters and printable ASCII.
         */
        @Override public void afterTextChanged(Editable s) { changed(s.toString()); }
    }
}
