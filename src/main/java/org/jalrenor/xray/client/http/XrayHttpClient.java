package org.jalrenor.xray.client.http;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.jalrenor.xray.client.models.response.XrayResponseBase;

/**
 * Each call returns a typed response built from the HTTP reply. The exception is
 * postWithDirectResponse: its response is returned open, and the caller must close it.
 */
public interface XrayHttpClient {
    <T extends XrayResponseBase> T put(XrayHttpRequest xrayRequest) throws IOException;

    <T extends XrayResponseBase> T get(XrayHttpRequest xrayRequest) throws IOException;

    <T extends XrayResponseBase> T post(XrayHttpRequest xrayRequest) throws IOException;

    /**
     * Like {@link #post(XrayHttpRequest)} but returns the raw {@link CloseableHttpResponse} instead
     * of translating it into a typed response.
     *
     * @param xrayRequest - the request to execute
     * @return the upstream HTTP response, with all headers and entity handles intact
     */
    CloseableHttpResponse postWithDirectResponse(XrayHttpRequest xrayRequest) throws IOException;

    <T extends XrayResponseBase> T delete(XrayHttpRequest xrayRequest) throws IOException;

    void close();
}
