/*
 * Configures the builder for Xray's HTTP client. Both constructors apply the same redirect and
 * compression defaults through init, and setRetryHandler returns this so it can chain with the
 * base builder's methods.
 */
package org.jalrenor.xray.client.http;

import org.apache.http.client.HttpRequestRetryHandler;
import org.jalrenor.client.http.ServiceHttpBuilder;
import org.jalrenor.client.util.ServicelistLoader;

public class XrayHttpClientConfigurator extends ServiceHttpBuilder {

    public XrayHttpClientConfigurator() {
        super(JFrogService.XRAY);
        init();
    }

    public XrayHttpClientConfigurator(ServicelistLoader loader) {
        super(JFrogService.XRAY, loader);
        init();
    }

    private void init() {
        builder.disableContentCompression();
        // Up to 20 redirects are followed, and a redirect that comes back to a URL already seen in
        // the chain is allowed.
        config.setMaxRedirects(20);
        config.setCircularRedirectsAllowed(true);
    }


    public XrayHttpClientConfigurator setRetryHandler(HttpRequestRetryHandler retryHandler) {
        builder.setRetryHandler(retryHandler);
        return this;
    }
}
