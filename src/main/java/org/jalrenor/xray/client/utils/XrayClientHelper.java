/*
 * Copies caller-supplied headers and an optional string body onto Apache HttpClient requests
 * before they are sent.
 */
package org.jalrenor.xray.client.utils;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

public class XrayClientHelper {

    /**
     * A null or empty map adds nothing. addHeader appends, so a header name already on the request
     * keeps its old value alongside the new one.
     */
    private static void updateHeaders(Map<String, String> headers, HttpRequestBase method) {
        if (headers != null && !headers.isEmpty()) {
            headers.forEach(method::addHeader);
        }
    }

    private static void updateEntity(String payload, HttpEntityEnclosingRequestBase method) {
        // The body is encoded as UTF-8.
        method.setEntity(new StringEntity(payload, StandardCharsets.UTF_8));
    }

    public static void updateRequestData(String payload,
                                         Map<String, String> headers,
                                         HttpEntityEnclosingRequestBase method) {
        updateHeaders(headers, method);
        // A null payload leaves any existing entity unchanged.
        if (payload != null) {
            updateEntity(payload, method);
        }
    }

    public static void updateRequestData(Map<String, String> headers,
                                         HttpRequestBase method) {
        updateHeaders(headers, method);
    }

}
