/*
 * Stand-in for the Kakao SDK's com.kakao.auth.ApprovalType (sign-in SDK, not served by any
 * registry): how the app is approved. Only the value the project names.
 */
package com.kakao.auth;

public enum ApprovalType {
    INDIVIDUAL
}
