/*
 * Unchecked exception with a fixed "not available" message.
 */
package org.jalrenor.xray.client.exception;

public class XrayUnavailableException extends RuntimeException {
    public XrayUnavailableException() {
        super("Xray is not available");
    }
}
