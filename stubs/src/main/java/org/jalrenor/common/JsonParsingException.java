// Stand-in for the maker's JSON failure type, which can't be had.
package org.jalrenor.common;

public class JsonParsingException extends RuntimeException {
    public JsonParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
