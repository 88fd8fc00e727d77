/*
 * Checked exception built from either a message or a wrapped cause, so callers must catch or
 * declare it.
 */
package com.melveto.bookplayer;

public class OrderInformationException extends Exception {

    private static final long serialVersionUID = 2219667723205537250L;

    public OrderInformationException(String detailMessage) {
        super(detailMessage);
    }

    public OrderInformationException(Throwable throwable) {
        super(throwable);
    }

}
