/*
 * Stand-in for the Kakao SDK's com.kakao.usermgmt.response.model.UserProfile (sign-in SDK, not
 * served by any registry): the older profile type. This stand-in signs nobody in, so none is ever
 * made. Only the members the project calls.
 */
package com.kakao.usermgmt.response.model;

public class UserProfile {
    private final long id;

    public UserProfile(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
