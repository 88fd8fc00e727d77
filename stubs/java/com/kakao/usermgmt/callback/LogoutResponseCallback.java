/*
 * Stand-in for the Kakao SDK's com.kakao.usermgmt.callback.LogoutResponseCallback (sign-in SDK, not
 * served by any registry): told when UserManagement.requestLogout is done. Only the members the
 * project implements.
 */
package com.kakao.usermgmt.callback;

public abstract class LogoutResponseCallback {
    public abstract void onCompleteLogout();
}
