package com.melvevio.supercat;

/** Google sign-in, supplied by the platform; None where there is none. */
public interface GoogleLogin {

    public interface Listener {
        /** Google answered with a token. */
        void onToken(String idToken);

        /** The player backed out of the Google window. */
        void onCancel();

        /** Google could not even start; tell the player. */
        void onError(String message);
    }

    /**
     * The result comes back through the listener's methods. None answers at once with onError.
     */
    void login(Listener listener);

    /** True when this platform could actually open Google. */
    boolean available();

    /** Forget the Google session, so the next tap asks for it again. */
    void logout();

    /**
     * Fallback where the platform has no Google: login fails straight away through onError, and a
     * null listener is skipped.
     */
    class None implements GoogleLogin {
        @Override public void login(Listener listener) {
            if (listener != null) listener.onError("Google sign-in is not available here");
        }
        @Override public boolean available() { return false; }
        @Override public void logout() { }
    }
}
