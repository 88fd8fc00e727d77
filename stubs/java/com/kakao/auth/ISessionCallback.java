/*
 * Stand-in for the Kakao SDK's com.kakao.auth.ISessionCallback (sign-in SDK, not served by any
 * registry): told when the session opens or fails to open. Only the members the project implements.
 */
package com.kakao.auth;

import com.kakao.util.exception.KakaoException;

public interface ISessionCallback {
    void onSessionOpened();

    void onSessionOpenFailed(KakaoException exception);
}
