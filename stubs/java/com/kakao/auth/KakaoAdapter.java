/*
 * Stand-in for the Kakao SDK's com.kakao.auth.KakaoAdapter (sign-in SDK, not served by any
 * registry): what the app hands KakaoSDK.init, its session and application settings. Only the
 * members the project overrides.
 */
package com.kakao.auth;

public abstract class KakaoAdapter {
    public abstract ISessionConfig getSessionConfig();

    public abstract IApplicationConfig getApplicationConfig();
}
