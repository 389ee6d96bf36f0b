package com.zalrilio.msg.rec;

import com.zalrilio.msg.MessageException;

/**
 * Raised when a record holds no field under the requested tag.
 */
public class FieldNotFoundException extends MessageException {

    public FieldNotFoundException(String message) {
        super(message);
    }
}
