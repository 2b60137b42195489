/*
 * Checked exception for mobile ticketing failures. It can carry an MDVHttpRequestError whose
 * header and description replace the usual message.
 */
package com.ixvatro.efa.ticketing.exceptions;

import com.ixvatro.common.util.MDVHttpRequestError;

public class MobileTicketingException extends Exception {
    MDVHttpRequestError requestError;

    public MobileTicketingException() {
        super();
    }

    public MobileTicketingException(MDVHttpRequestError requestError) {
        super();
        this.requestError = requestError;
    }

    public MobileTicketingException(String s) {
        super(s);
    }

    public MobileTicketingException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public MobileTicketingException(Throwable throwable) {
        super(throwable);
    }

    @Override
    public String getMessage() {
        // When a request error is present, the message is its header and description joined by a
        // newline. All other constructors leave requestError null, so they fall through to the
        // normal message.
        if (requestError != null) {
            return requestError.getHeader() + "\n" + requestError.getDescription();
        } else
            return super.getMessage();
    }
}
