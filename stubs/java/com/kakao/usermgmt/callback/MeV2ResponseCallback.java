/*
 * Stand-in for the Kakao SDK's com.kakao.usermgmt.callback.MeV2ResponseCallback (sign-in SDK, not
 * served by any registry): the answer to UserManagement.me. Only the members the project implements.
 */
package com.kakao.usermgmt.callback;

import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.response.MeV2Response;

public abstract class MeV2ResponseCallback {
    public abstract void onFailure(ErrorResult errorResult);

    public abstract void onSessionClosed(ErrorResult errorResult);

    public abstract void onSuccess(MeV2Response result);
}
