/*
 * Stand-in for the Kakao SDK's com.kakao.usermgmt.response.MeV2Response (sign-in SDK, not served by
 * any registry): the signed-in user's profile. This stand-in signs nobody in, so none is ever made.
 * Only the members the project calls.
 */
package com.kakao.usermgmt.response;

import com.kakao.util.OptionalBoolean;

public class MeV2Response {
    private final long id;
    private final OptionalBoolean hasSignedUp;

    public MeV2Response(long id, OptionalBoolean hasSignedUp) {
        this.id = id;
        this.hasSignedUp = hasSignedUp;
    }

    public long getId() {
        return id;
    }

    public OptionalBoolean hasSignedUp() {
        return hasSignedUp;
    }
}
