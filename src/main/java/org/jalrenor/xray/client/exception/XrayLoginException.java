/*
 * Checked IOException signalling a login failure, so any catch of IOException handles it.
 */
package org.jalrenor.xray.client.exception;

import java.io.IOException;

public class XrayLoginException extends IOException {
    public XrayLoginException(String message) {
        super(message);
    }

    public XrayLoginException(String message, Exception e) {
        super(message, e);
    }
}
