/*
 * Stand-in for the Kakao SDK's com.kakao.auth.Session (sign-in SDK, not served by any registry): the
 * signed-in session. This stand-in signs nobody in: there is never a cached token, so the session
 * never opens (checkAndImplicitOpen answers false), and no sign-in result comes back to it
 * (handleActivityResult answers false); a sign-in asked for by the login button (open) fails: the
 * callbacks hear onSessionOpenFailed on the main thread. Only the members the project calls.
 */
package com.kakao.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.kakao.util.exception.KakaoException;

import java.util.ArrayList;
import java.util.List;

public class Session {
    private static final Session currentSession = new Session();

    private final List<ISessionCallback> callbacks = new ArrayList<ISessionCallback>();

    private Session() {
    }

    public static Session getCurrentSession() {
        return currentSession;
    }

    public void addCallback(ISessionCallback callback) {
        synchronized (callbacks) {
            if (callback != null && !callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    public void removeCallback(ISessionCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    /** Opens the session from a cached token, if any; there is none, so it stays closed. */
    public boolean checkAndImplicitOpen() {
        return false;
    }

    /**
     * Signs in with the Kakao account (LoginButton's tap); nobody is signed in, so every callback
     * hears that the session could not open.
     */
    public void open(AuthType authType, Activity activity) {
        new Handler(Looper.getMainLooper()).post(() -> {
            List<ISessionCallback> listeners;
            synchronized (callbacks) {
                listeners = new ArrayList<ISessionCallback>(callbacks);
            }
            for (ISessionCallback callback : listeners)
                callback.onSessionOpenFailed(new KakaoException(KakaoException.ErrorType.AUTHORIZATION_FAILED,
                        "nobody is signed in"));
        });
    }

    /** Takes the result of a sign-in screen; none was started by this session. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
