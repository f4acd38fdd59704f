/*
 * Holds one outbound Xray call: URL, payload, headers, response type and, once a client method has
 * built it, the Apache request. The builder collects fields, and construction appends any query
 * parameters to the URL once. XrayHttpClientImpl later stores the Apache request through
 * setRequest and reads it back through getHttpRequest when executing.
 */
package org.jalrenor.xray.client.http;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.HttpRequestBase;
import org.jalrenor.xray.client.models.response.XrayResponseBase;

public class XrayHttpRequest {
    private static final String XRAY_SERVICE = "xray"; 
    private String url;
    private final String payload;
    private final Map<String, String> headers;
    /**
     * Always "xray" here. Subclasses report another service by overriding getTargetService, as
     * CurationHttpRequest does.
     */
    private final String targetService = XRAY_SERVICE;
    private Map<String, String> queryParams;
    /**
     * Stays null until a client verb method calls setRequest.
     */
    private HttpRequestBase request;
    private final Class<? extends XrayResponseBase> responseType;

    protected XrayHttpRequest(XrayRequestBuilder builder) {
        this.url = builder.url;
        this.payload = builder.payload;
        // The builder's map itself is kept, not a copy. A map passed to headers() is therefore the
        // same object the request sends.
        this.headers = builder.headers;
        this.responseType = builder.responseType;
        this.queryParams = builder.queryParams;

        // A null or empty map leaves the URL unchanged.
        if (this.queryParams != null && this.queryParams.size() > 0) {
            this.url = buildUrl(builder.url, builder.queryParams);
        } else {
            this.url = builder.url;
        }
    }

    private String buildUrl(String url, Map<String, String> queryParams) {
        StringBuilder urlBuilder = new StringBuilder();
        // For example, base "/api/x" with {a=1, b=2} gives "/api/x?a=1&b=2". Pairs follow the
        // map's iteration order and are appended as given.
        urlBuilder.append(url).append("?");

        queryParams.forEach((k, v) -> {
            urlBuilder.append(k).append("=").append(v).append("&");
        });

        String urlBuilderToString = urlBuilder.toString();
        // Drops the trailing "&" left by the last pair.
        return urlBuilderToString.substring(0, urlBuilderToString.length() - 1);
    }

    HttpRequestBase getHttpRequest() {
        return this.request;
    }

    void setRequest(HttpRequestBase request) {
        this.request = request;
    }

    public <T extends XrayResponseBase> Class<T> getResponseType() {
        return (Class<T>) responseType;
    }

    public String getUrl() {
        return this.url;
    }

    public String getPayload() {
        return this.payload;
    }

    public Map<String, String> getHeaders() {
        return this.headers;
    }

    public String getTargetService() {
        return this.targetService;
    }

    public static class XrayRequestBuilder {

        protected String url;
        protected String payload;
        protected Map<String, String> headers;
        protected Map<String, String> queryParams;
        protected Class<? extends XrayResponseBase> responseType;

        public XrayRequestBuilder(String url) {
            this.url = url;
        }

        public XrayRequestBuilder payload(String payload) {
            this.payload = payload;
            return this;
        }

        public XrayRequestBuilder headers(Map<String, String> headers) {
            // Replaces the whole map, which discards any Content-Type added earlier. Call
            // addContentTypeHeader after this method.
            this.headers = headers;
            return this;
        }

        public XrayRequestBuilder addContentTypeHeader(String contentType) {
            // Creates a map lazily. Otherwise it writes into the map passed to headers(),
            // overwriting any existing Content-Type entry.
            if (this.headers == null) {
                this.headers = new HashMap<>();
            }

            this.headers.put(HttpHeaders.CONTENT_TYPE, contentType);
            return this;
        }

        public XrayRequestBuilder queryParams(Map<String, String> queryParams) {
            this.queryParams = queryParams;
            return this;
        }

        public XrayRequestBuilder responseType(Class<? extends XrayResponseBase> responseType) {
            this.responseType = responseType;
            return this;
        }

        public XrayHttpRequest build() {
            return new XrayHttpRequest(this);
        }
    }
}
