/*
 * Stand-in for the Kakao SDK's com.kakao.auth.KakaoSDK (sign-in SDK, not served by any registry):
 * takes the app's adapter at start-up. This stand-in signs nobody in (see Session). Only the members
 * the project calls.
 */
package com.kakao.auth;

public final class KakaoSDK {
    private static KakaoAdapter adapter;

    private KakaoSDK() {
    }

    public static synchronized void init(KakaoAdapter kakaoAdapter) {
        if (kakaoAdapter == null) {
            throw new IllegalArgumentException("KakaoAdapter is null");
        }
        adapter = kakaoAdapter;
    }
}
