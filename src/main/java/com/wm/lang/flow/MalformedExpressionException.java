package com.wm.lang.flow;

/**
 * An expression that can't be read: an unclosed %variable% or quoted string.
 */
public class MalformedExpressionException extends Exception {

    public MalformedExpressionException(String message) {
        super(message);
    }
}
