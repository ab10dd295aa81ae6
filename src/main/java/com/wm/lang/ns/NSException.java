/*
 * Reports a failed namespace operation, either as a plain message or as a bundle key with a
 * default message and arguments.
 */
package com.wm.lang.ns;

import com.wm.util.LocalizedException;

/**
 * A namespace operation failed.
 */
public class NSException extends LocalizedException {

    public NSException(String message) {
        super(message);
    }

    public NSException(Class bundle, String key, String defMsg, Object... args) {
        super(bundle, key, defMsg, args);
    }
}
