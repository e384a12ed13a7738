/*
 * Platform hook for sharing text or a PNG image. The nested None reports itself unavailable and
 * ignores every share call.
 */
package com.melvevio.supercat;

public interface Sharer {
    boolean available();
    /** Споделя текст */
    void share(String title, String text);
    /** Споделя текст с картинка (PNG) */
    void shareImage(String title, String text, byte[] png);

    class None implements Sharer {
        public boolean available() { return false; }
        public void share(String title, String text) { }
        public void shareImage(String title, String text, byte[] png) { }
    }
}
