package com.melvevio.supercat;

public interface TextInput {

    /**
     * PLAIN, PASSWORD, EMAIL and LATIN are values for open's type, and the ACTION constants are
     * values for its action.
     */
    public static final int PLAIN = 0, PASSWORD = 1, EMAIL = 2;
    public static final int ACTION_DONE = 0, ACTION_NEXT = 1;
    /** Само латиница */
    public static final int LATIN = 3;

    public interface Listener {
        void onDone(String text);
        void onClose();
        /** При всяка промяна на текста */
        void onText(String text);
    }

    /** Opens the keyboard on text, taking at most maxLen characters. */
    void open(String text, int maxLen, int type, int action, Listener listener);
    void setText(String text);
    void close();
    boolean isOpen();

    /** Каква част от екрана покрива клавиатурата отдолу (0..1) */
    float keyboardFraction();

    /** Празна реализация */
    public static class None implements TextInput {
        public void open(String t, int maxLen, int type, int action, Listener l) { }
        public void setText(String t) { }
        public void close() { }
        public boolean isOpen() { return false; }
        public float keyboardFraction() { return 0; }
    }
}
