package com.zalrilio.msg.rec;

import com.zalrilio.msg.MessageException;

/**
 * Raised when a tag set is created on a result set that already has one.
 */
public class FieldAlreadyExistsException extends MessageException {

    public FieldAlreadyExistsException(String message) {
        super(message);
    }
}
