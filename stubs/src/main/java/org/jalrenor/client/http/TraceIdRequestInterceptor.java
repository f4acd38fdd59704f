// Stand-in for the maker's trace id interceptor, which can't be had: it puts the supplier's trace
// id on each request as the uber-trace-id header.
package org.jalrenor.client.http;

import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

public class TraceIdRequestInterceptor implements HttpRequestInterceptor {
    public static final String TRACE_ID_HEADER = "uber-trace-id";
    private final Supplier<String> traceIdSupplier;

    public TraceIdRequestInterceptor(Supplier<String> traceIdSupplier) {
        this.traceIdSupplier = traceIdSupplier;
    }

    @Override
    public void process(HttpRequest request, HttpContext context) {
        String traceId = traceIdSupplier == null ? null : traceIdSupplier.get();
        if (StringUtils.isNotBlank(traceId)) {
            request.setHeader(TRACE_ID_HEADER, traceId);
        }
    }
}
