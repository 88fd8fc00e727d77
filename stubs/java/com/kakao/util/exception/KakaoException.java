/*
 * Stand-in for the Kakao SDK's com.kakao.util.exception.KakaoException (sign-in SDK, not served by
 * any registry): a failed sign-in step and its kind. Only the members the project calls.
 */
package com.kakao.util.exception;

public class KakaoException extends RuntimeException {
    public enum ErrorType {
        CANCELED_OPERATION,
        AUTHORIZATION_FAILED
    }

    private final ErrorType errorType;

    public KakaoException(ErrorType errorType, String message) {
        super(message);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
