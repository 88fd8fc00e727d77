/*
 * Stand-in for the Kakao SDK's com.kakao.auth.AuthType (sign-in SDK, not served by any registry):
 * the ways a sign-in may be made. Only the value the project names.
 */
package com.kakao.auth;

public enum AuthType {
    KAKAO_LOGIN_ALL
}
