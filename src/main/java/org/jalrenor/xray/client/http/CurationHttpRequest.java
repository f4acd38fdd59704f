package org.jalrenor.xray.client.http;

import java.util.HashMap;
import java.util.Map;

import org.jalrenor.xray.client.models.response.XrayResponseBase;

/**
 * Xray request designed for the Artifactory Curation service.
 */
public class CurationHttpRequest extends XrayHttpRequest {

    private static final String CURATION_SERVICE = "curation";

    /**
     * Request headers copied by {@link CurationRequestBuilder#forwardedHeaders(Map)} start with this prefix.
     */
    public static final String ALLOWED_FORWARDED_HEADER_PREFIX = "X-Artifactory-Curation-";

    private CurationHttpRequest(CurationRequestBuilder builder) {
        super(builder);
    }

    /**
     * Replaces the base value "xray". The client puts this value into each request's HTTP context,
     * so these requests carry "curation" as their target service.
     */
    @Override
    public String getTargetService() {
        return CURATION_SERVICE;
    }

    /**
     * Builder for {@link CurationHttpRequest}.
     */
    public static class CurationRequestBuilder extends XrayHttpRequest.XrayRequestBuilder {
        public CurationRequestBuilder(String url) {
            super(url);
        }

        /**
         * These overrides only narrow the return type, so chained calls can still reach
         * forwardedHeaders and end in a CurationHttpRequest.
         */
        @Override
        public CurationRequestBuilder payload(String payload) {
            super.payload(payload);
            return this;
        }

        @Override
        public CurationRequestBuilder headers(Map<String, String> headers) {
            super.headers(headers);
            return this;
        }

        /**
         * Adds headers from a caller request to the outbound Curation request.
         * Only headers whose name starts with {@link CurationHttpRequest#ALLOWED_FORWARDED_HEADER_PREFIX}
         * (case-insensitive) are copied; the prefix is not stripped.
         *
         * @param callerHeaders Headers from the incoming request, or null / empty map to skip
         * @return this builder
         */
        public CurationRequestBuilder forwardedHeaders(Map<String, String> callerHeaders) {
            // Null or empty input leaves the builder untouched and does not even create a headers
            // map.
            if (callerHeaders == null || callerHeaders.isEmpty()) {
                return this;
            }

            // Entries go into the map given to headers(Map) when one was set, so that map must be
            // mutable. Calling headers(Map) afterwards replaces the map and drops everything
            // forwarded here.
            if (this.headers == null) {
                this.headers = new HashMap<>();
            }

            for (Map.Entry<String, String> entry : callerHeaders.entrySet()) {
                String name = entry.getKey();
                if (name == null || !isAllowedForwardedHeader(name)) {
                    continue;
                }
                // Null values are copied as they are. Names that differ only in case stay separate
                // keys, and a name that is already present is overwritten.
                this.headers.put(name, entry.getValue());
            }
            return this;
        }

        private static boolean isAllowedForwardedHeader(String name) {
            // Case-insensitive match of the prefix only.
            return name.regionMatches(true, 0,
                    ALLOWED_FORWARDED_HEADER_PREFIX, 0, ALLOWED_FORWARDED_HEADER_PREFIX.length());
        }

        @Override
        public CurationRequestBuilder addContentTypeHeader(String contentType) {
            super.addContentTypeHeader(contentType);
            return this;
        }

        @Override
        public CurationRequestBuilder queryParams(Map<String, String> queryParams) {
            super.queryParams(queryParams);
            return this;
        }

        @Override
        public CurationRequestBuilder responseType(Class<? extends XrayResponseBase> responseType) {
            super.responseType(responseType);
            return this;
        }

        @Override
        public CurationHttpRequest build() {
            return new CurationHttpRequest(this);
        }
    }
}
