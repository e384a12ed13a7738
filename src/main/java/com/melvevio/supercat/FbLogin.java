package com.melvevio.supercat;

/** Facebook sign-in, supplied by the platform; None where there is none. */
public interface FbLogin {

    public interface Listener {
        /** Facebook answered with an access token. */
        void onToken(String token);

        /** The player closed the Facebook window. */
        void onCancel();

        /** Facebook could not start. */
        void onError(String message);
    }

    /**
     * The result comes back through the listener's methods. None answers at once with onError.
     */
    void login(Listener listener);

    /** True when this platform could actually open Facebook. */
    boolean available();

    /** Forget the Facebook session, so the next tap asks for it again. */
    void logout();

    /**
     * Fallback where the platform has no Facebook: login fails straight away through onError, and
     * a null listener is skipped.
     */
    class None implements FbLogin {
        @Override public void login(Listener listener) {
            if (listener != null) listener.onError("Facebook is not available here");
        }
        @Override public boolean available() { return false; }
        @Override public void logout() { }
    }
}
