/*
 * Stand-in for the Kakao SDK's com.kakao.util.OptionalBoolean (sign-in SDK, not served by any
 * registry): a yes / no / not-given answer.
 */
package com.kakao.util;

public enum OptionalBoolean {
    TRUE,
    FALSE,
    NONE
}
