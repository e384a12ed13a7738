package com.melvevio.supercat;

/** The login screen overlay, supplied by the platform; None where there is
 *  none. */
public interface LoginUI {

    /**
     * Calls from the overlay back to the game. register carries the repeated password besides nick,
     * email and password.
     */
    public interface Host {
        void signIn(String login, String password);
        void register(String nick, String email, String password, String password2);
        void google();
        void guest();
    }

    void show(Host host);
    void hide();

    /** Shows an error line. */
    void error(String text);

    /** Shows that the server is working, with a message. */
    void busy(String text);

    /** True when this platform really has a login screen. */
    boolean available();

    /**
     * Every method does nothing and available() reports false, so callers can check that before
     * showing it.
     */
    class None implements LoginUI {
        @Override public void show(Host host) { }
        @Override public void hide() { }
        @Override public void error(String text) { }
        @Override public void busy(String text) { }
        @Override public boolean available() { return false; }
    }
}
