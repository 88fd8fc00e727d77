/*
 * Stand-in for the Kakao SDK's com.kakao.auth.ISessionConfig (sign-in SDK, not served by any
 * registry): the session settings of a KakaoAdapter. Only the members the project implements.
 */
package com.kakao.auth;

public interface ISessionConfig {
    AuthType[] getAuthTypes();

    boolean isUsingWebviewTimer();

    boolean isSecureMode();

    ApprovalType getApprovalType();

    boolean isSaveFormData();
}
