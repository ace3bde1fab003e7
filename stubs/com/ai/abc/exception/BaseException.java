package com.ai.abc.exception;

/**
 * Stand-in for the platform's BaseException (outside code): an unchecked exception with a message.
 */
public class BaseException extends RuntimeException {

    public BaseException(String message) {
        super(message);
    }
}
