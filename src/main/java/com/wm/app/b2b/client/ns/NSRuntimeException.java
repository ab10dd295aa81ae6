package com.wm.app.b2b.client.ns;

/**
 * A namespace call to the server failed; unchecked, so NSQuery's callers need not declare it.
 */
public class NSRuntimeException extends RuntimeException {

    public NSRuntimeException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
