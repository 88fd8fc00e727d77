/*
 * Stand-in for the Kakao SDK's com.kakao.auth.IApplicationConfig (sign-in SDK, not served by any
 * registry): the application settings of a KakaoAdapter. Only the members the project implements.
 */
package com.kakao.auth;

import android.content.Context;

public interface IApplicationConfig {
    Context getApplicationContext();
}
