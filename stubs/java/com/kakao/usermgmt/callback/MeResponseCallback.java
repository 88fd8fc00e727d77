/*
 * Stand-in for the Kakao SDK's com.kakao.usermgmt.callback.MeResponseCallback (sign-in SDK, not
 * served by any registry): the older answer type for the user's profile. Only the members the
 * project implements.
 */
package com.kakao.usermgmt.callback;

import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.response.model.UserProfile;

public abstract class MeResponseCallback {
    public abstract void onFailure(ErrorResult errorResult);

    public abstract void onSessionClosed(ErrorResult errorResult);

    public abstract void onNotSignedUp();

    public abstract void onSuccess(UserProfile userProfile);
}
