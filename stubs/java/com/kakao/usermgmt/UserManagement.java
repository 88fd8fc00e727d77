/*
 * Stand-in for the Kakao SDK's com.kakao.usermgmt.UserManagement (sign-in SDK, not served by any
 * registry): requests about the signed-in user. This stand-in signs nobody in, so there is no
 * session: me() answers through the callback's onSessionClosed, and requestLogout completes at
 * once. Answers come on the main thread, after the calling code has returned. Only the members the
 * project calls.
 */
package com.kakao.usermgmt;

import android.os.Handler;
import android.os.Looper;

import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.kakao.usermgmt.callback.MeV2ResponseCallback;

public class UserManagement {
    private static final UserManagement instance = new UserManagement();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private UserManagement() {
    }

    public static UserManagement getInstance() {
        return instance;
    }

    /** Asks for the signed-in user's profile; nobody is signed in. */
    public void me(final MeV2ResponseCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSessionClosed(new ErrorResult("session is closed: nobody is signed in"));
            }
        });
    }

    /** Signs the user out; with nobody signed in, that is done at once. */
    public void requestLogout(final LogoutResponseCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleteLogout();
            }
        });
    }
}
