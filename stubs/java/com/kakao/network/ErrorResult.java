/*
 * Stand-in for the Kakao SDK's com.kakao.network.ErrorResult (sign-in SDK, not served by any
 * registry): why a request failed. Only the members the project calls.
 */
package com.kakao.network;

public class ErrorResult {
    private final String errorMessage;

    public ErrorResult(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
