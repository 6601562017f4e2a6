/*
 * Pairs a MessageKey with the arguments to fill into that message. It is Serializable so it can be
 * sent or stored along with its arguments.
 */
package com.valnevo.license.base.data;

import java.io.Serializable;

public class Message implements Serializable {

    private final MessageKey fMessageKey;
    private final Object[] fArguments;

    /**
     * Calling it with only a key gives an empty argument array. The two null checks are asserts
     * and do not run when assertions are disabled.
     */
    public Message(MessageKey messageKey, Object... arguments) {
        assert messageKey != null : "Unspecified message key";
        assert arguments != null : "Unspecified arguments";

        fMessageKey = messageKey;
        fArguments = arguments;
    }

    public Object[] getArguments() {
        return fArguments;
    }

    public MessageKey getMessageKey() {
        return fMessageKey;
    }
}
