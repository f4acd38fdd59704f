// Stand-in for the maker's HTTP client builder, which can't be had. It hands on to Apache HttpClient
// 4.5: requests carry bare paths, and a route planner sends each one to the base URL of its service
// (HTTP context attribute http_target_service, else the builder's own service) as the
// ServicelistLoader gives it; with no loader, every service is served from the URL in the system
// property jalrenor.router.url.
package org.jalrenor.client.http;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.DefaultRoutePlanner;
import org.apache.http.protocol.HttpContext;
import org.jalrenor.client.util.ServicelistLoader;

public class ServiceHttpBuilder {
    public static final String ROUTER_URL_PROPERTY = "jalrenor.router.url";
    public static final String TARGET_SERVICE_ATTR = "http_target_service";

    public enum JFrogService {
        XRAY
    }

    protected final HttpClientBuilder builder = HttpClientBuilder.create();
    protected final RequestConfig.Builder config = RequestConfig.custom();
    private final JFrogService service;
    private final ServicelistLoader loader;
    private HttpHost proxy;

    public ServiceHttpBuilder(JFrogService service) {
        this(service, null);
    }

    public ServiceHttpBuilder(JFrogService service, ServicelistLoader loader) {
        this.service = service;
        this.loader = loader;
    }

    public ServiceHttpBuilder maxTotalConnections(int maxTotalConnections) {
        builder.setMaxConnTotal(maxTotalConnections).setMaxConnPerRoute(maxTotalConnections);
        return this;
    }

    public ServiceHttpBuilder connectionTimeout(int millis) {
        config.setConnectTimeout(millis);
        return this;
    }

    public ServiceHttpBuilder connectionRequestTimeout(int millis) {
        config.setConnectionRequestTimeout(millis);
        return this;
    }

    public ServiceHttpBuilder socketTimeout(int millis) {
        config.setSocketTimeout(millis);
        return this;
    }

    public ServiceHttpBuilder connectionPoolTTL(int seconds) {
        builder.setConnectionTimeToLive(seconds, TimeUnit.SECONDS);
        return this;
    }

    public ServiceHttpBuilder noRetry() {
        builder.disableAutomaticRetries();
        return this;
    }

    public ServiceHttpBuilder proxy(ProxyConfig proxyConfig) {
        if (proxyConfig == null) {
            return this;
        }
        proxy = new HttpHost(proxyConfig.getHost(), proxyConfig.getPort());
        if (proxyConfig.getUsername() != null) {
            BasicCredentialsProvider credentials = new BasicCredentialsProvider();
            credentials.setCredentials(new AuthScope(proxy),
                    new UsernamePasswordCredentials(proxyConfig.getUsername(), proxyConfig.getPassword()));
            builder.setDefaultCredentialsProvider(credentials);
        }
        return this;
    }

    public ServiceHttpBuilder userAgent(String userAgent) {
        builder.setUserAgent(userAgent);
        return this;
    }

    public ServiceHttpBuilder addRequestInterceptor(HttpRequestInterceptor interceptor) {
        if (interceptor != null) {
            builder.addInterceptorLast(interceptor);
        }
        return this;
    }

    public ServiceHttpBuilder addResponseInterceptor(HttpResponseInterceptor interceptor) {
        if (interceptor != null) {
            builder.addInterceptorLast(interceptor);
        }
        return this;
    }

    public CloseableHttpClient build() {
        DefaultRoutePlanner planner = proxy == null ? new DefaultRoutePlanner(null) : new DefaultProxyRoutePlanner(proxy);
        return builder.setDefaultRequestConfig(config.build())
                .setRoutePlanner((host, request, context) -> planner.determineRoute(
                        host != null ? host : serviceHost(request, context), request, context))
                .build();
    }

    private HttpHost serviceHost(HttpRequest request, HttpContext context) throws HttpException {
        Object target = context.getAttribute(TARGET_SERVICE_ATTR);
        String serviceName = target != null ? target.toString() : service.name().toLowerCase();
        String url = loader != null ? loader.getServiceUrl(serviceName)
                : System.getProperty(ROUTER_URL_PROPERTY, "http://localhost:8046");
        if (url == null) {
            throw new HttpException("No URL known for service '" + serviceName + "' of " + request.getRequestLine().getUri());
        }
        URI base = URI.create(url);
        return new HttpHost(base.getHost(), base.getPort(), base.getScheme());
    }
}
