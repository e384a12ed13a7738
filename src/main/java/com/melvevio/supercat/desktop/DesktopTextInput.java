package com.melvevio.supercat.desktop;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.melvevio.supercat.TextInput;

/** The keyboard of the desktop window as the game's text input: Enter is done, Escape closes. */
public class DesktopTextInput extends InputAdapter implements TextInput {

    private Listener listener;
    private String text = "";
    private int maxLen;

    @Override
    public void open(String text, int maxLen, int type, int action, Listener listener) {
        this.text = text == null ? "" : text;
        this.maxLen = maxLen;
        this.listener = listener;
    }

    @Override
    public void setText(String text) { this.text = text == null ? "" : text; }

    @Override
    public void close() { listener = null; }

    @Override
    public boolean isOpen() { return listener != null; }

    @Override
    public float keyboardFraction() { return 0; }

    @Override
    public boolean keyDown(int keycode) {
        if (listener == null) return false;
        if (keycode == Input.Keys.ESCAPE) {
            Listener l = listener;
            close();
            l.onClose();
        }
        // While a field is open, keys belong to it and not to the screen.
        return true;
    }

    @Override
    public boolean keyUp(int keycode) { return listener != null; }

    @Override
    public boolean keyTyped(char c) {
        if (listener == null) return false;
        if (c == '\r' || c == '\n') {
            listener.onDone(text);
        } else if (c == '\b') {
            if (text.length() > 0) text = text.substring(0, text.length() - 1);
            listener.onText(text);
        } else if (c >= ' ' && c != 127 && text.length() < maxLen) {
            text += c;
            listener.onText(text);
        }
        return true;
    }
}
