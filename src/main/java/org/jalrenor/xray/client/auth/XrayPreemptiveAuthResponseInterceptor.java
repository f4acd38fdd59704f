package org.jalrenor.xray.client.auth;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.protocol.HttpContext;
import org.jalrenor.xray.client.exception.XrayLoginException;

/**
 * Http response interceptor to catch 401 from Xray and reset the token for authentication.
 */
@Slf4j
public class XrayPreemptiveAuthResponseInterceptor extends XrayAuthInterceptorBase implements HttpResponseInterceptor {

    public XrayPreemptiveAuthResponseInterceptor(TokenCredentials tokenCredentials) {
        super(tokenCredentials);
    }

    @Override
    public void process(HttpResponse response, HttpContext context) throws IOException {

        final StatusLine statusLine = response.getStatusLine();
        final int statusCode = statusLine.getStatusCode();
        // Unauthorized: drop the token so that a new one is generated on the next request.
        if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
            log.debug("Failed to login to Xray , generating new access token");
            resetToken();
            throw new XrayLoginException(statusLine.getStatusCode() + ":" + statusLine.getReasonPhrase());
        }
    }

    private void resetToken(){
        // The returned copy is discarded; only the change to the shared holder matters.
        tokenCredentials.setTokenAndCopy(null);
    }
}
