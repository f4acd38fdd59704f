package org.jalrenor.xray.client.utils;

import java.io.IOException;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;
import org.jalrenor.xray.client.exception.XrayLoginException;

/**
 * This class is to retry requests that caused XrayLoginException.
 *
 */
public class RequestRetryHandler implements HttpRequestRetryHandler {
    @Override
    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
        // HttpClient counts the first attempt as 1, so a login failure gets exactly one retry;
        // other IOExceptions are never retried.
        if (exception instanceof XrayLoginException) {
            // retry as long as try #1 was XrayLoginException
            return executionCount <= 1;
        }
        return false;
    }
}
