/*
 * Executes Xray HTTP calls on one Apache client and turns their outcomes into typed response
 * objects. The constructor builds that client from XrayConfig, with retry, timeouts, tracing,
 * token auth and interceptors supplied by the config. Each verb method builds an Apache request,
 * stores it on the XrayHttpRequest and calls execute. execute creates the response type, runs the
 * call through executeRequest and records status codes, login failures and I/O failures on that
 * instance instead of throwing them. reload swaps the volatile client and latency recorder for
 * those of a newly built instance.
 */
package org.jalrenor.xray.client.http;

import com.google.common.annotations.VisibleForTesting;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BiConsumer;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.jalrenor.client.http.TraceIdRequestInterceptor;
import org.jalrenor.client.util.ServicelistLoader;
import org.jalrenor.xray.client.auth.TokenCredentials;
import org.jalrenor.xray.client.auth.XrayPreemptiveAuthRequestInterceptor;
import org.jalrenor.xray.client.auth.XrayPreemptiveAuthResponseInterceptor;
import org.jalrenor.xray.client.exception.XrayLoginException;
import org.jalrenor.xray.client.heartbeat.XrayVersionResponse;
import org.jalrenor.xray.client.http.auth.XrayTokenProvider;
import org.jalrenor.xray.client.http.utils.HttpUtils;
import org.jalrenor.xray.client.model.ErrorsModel;
import org.jalrenor.xray.client.models.config.XrayConfig;
import org.jalrenor.xray.client.models.event.IndexEventResponse;
import org.jalrenor.xray.client.models.response.XrayResponseBase;
import org.jalrenor.xray.client.utils.RequestRetryHandler;
import org.jalrenor.xray.client.utils.XrayClientConstants;
import org.jalrenor.xray.client.utils.XrayClientHelper;
import org.jalrenor.xray.client.utils.XrayJsonUtil;

@Slf4j
public class XrayHttpClientImpl implements XrayHttpClient {
    /**
     * Passed to connectionPoolTTL for every client this class builds.
     */
    public static final int CONNECTION_POOL_TTL = 30;
    private static final String USER_AGENT = "XrayJavaClient/1.0.8";
    /**
     * HttpContext attribute carrying the target service of each request.
     */
    private static final String TARGET_SERVICE_ATTR = "http_target_service";
    /**
     * Volatile because reload replaces it while other threads may be running requests, so they see
     * the new client.
     */
    private volatile CloseableHttpClient httpClient;
    /**
     * Optional sink for the latency of requests that fail with an exception.
     * Recorded from the catch block in {@link #executeRequest(HttpRequestBase, String)}.
     * Null when not configured.
     */
    private volatile BiConsumer<String, Long> externalLatencyRecorder;


    /**
     * isBuildClient only selects which socket timeout applies, and a null servicelistLoader falls
     * back to the configurator's default constructor.
     */
    public XrayHttpClientImpl(XrayConfig xrayConfig, XrayTokenProvider xrayTokenProvider, boolean isBuildClient, ServicelistLoader servicelistLoader) {
        // This one credentials object is shared by the auth request interceptor and the auth
        // response interceptor, so both work on the same token state.
        TokenCredentials credentials = new TokenCredentials(xrayConfig.isPerformTokenExpiryValidation());
        XrayHttpClientConfigurator configurator;
        if (servicelistLoader == null) {
            configurator = new XrayHttpClientConfigurator();
        } else {
            configurator = new XrayHttpClientConfigurator(servicelistLoader);
        }

        // The built-in retry handler and interceptors are registered first. The config's extra
        // interceptors follow, and the HttpProcessor is added last.
        configurator.setRetryHandler(new RequestRetryHandler())
                .maxTotalConnections(xrayConfig.getMaxConnections())
                .connectionTimeout(xrayConfig.getConnectionTimeout())
                .connectionRequestTimeout(xrayConfig.getConnectionRequestTimeout())
                .socketTimeout(isBuildClient ? xrayConfig.getBuildsSocketTimeout() : xrayConfig.getSocketTimeout())
                .connectionPoolTTL(CONNECTION_POOL_TTL)
                .addRequestInterceptor(new TraceIdRequestInterceptor(xrayConfig.getTraceIdSupplier()))
                .addRequestInterceptor(new XrayPreemptiveAuthRequestInterceptor(credentials, xrayTokenProvider, xrayConfig.isAuthenticateVersionRequest()))
                .addResponseInterceptor(new XrayPreemptiveAuthResponseInterceptor(credentials));

        // A null interceptor list from the config is skipped, not treated as an error.
        if (xrayConfig.getRequestInterceptors() != null) {
            xrayConfig.getRequestInterceptors().forEach(configurator::addRequestInterceptor);
        }

        if (xrayConfig.getResponseInterceptors() != null) {
            xrayConfig.getResponseInterceptors().forEach(configurator::addResponseInterceptor);
        }

        this.httpClient = configurator
                .proxy(xrayConfig.getProxyConfig())
                .userAgent(USER_AGENT)
                .addRequestInterceptor(xrayConfig.getHttpProcessor())
                .addResponseInterceptor(xrayConfig.getHttpProcessor())
                .build();
        // The recorder may be null. recordExternalLatencyOnException checks for that.
        this.externalLatencyRecorder = xrayConfig.getExternalLatencyRecorder();
    }

    public XrayHttpClientImpl(XrayConfig xrayConfig, XrayTokenProvider xrayTokenProvider, boolean isBuildClient) {
        this(xrayConfig, xrayTokenProvider, isBuildClient, null);
    }

    @Override
    public <T extends XrayResponseBase> T put(XrayHttpRequest xrayRequest) throws IOException {
        String url = HttpUtils.getRequestUrl(xrayRequest);
        HttpPut httpPut = new HttpPut(url);
        XrayClientHelper.updateRequestData(xrayRequest.getPayload(), xrayRequest.getHeaders(), httpPut);
        // executeInternal reads the Apache request back through getHttpRequest instead of
        // receiving it as an argument, so it must be stored before execute.
        xrayRequest.setRequest(httpPut);
        return execute(xrayRequest);
    }

    @Override
    public <T extends XrayResponseBase> T get(XrayHttpRequest xrayRequest) throws IOException {
        String url = HttpUtils.getRequestUrl(xrayRequest);
        HttpGet httpGet = new HttpGet(url);
        // GET and DELETE use the overload that copies headers only, so any payload on the request
        // is ignored.
        XrayClientHelper.updateRequestData(xrayRequest.getHeaders(), httpGet);
        xrayRequest.setRequest(httpGet);
        return execute(xrayRequest);
    }

    @Override
    public <T extends XrayResponseBase> T post(XrayHttpRequest xrayRequest) throws IOException {
        String url = HttpUtils.getRequestUrl(xrayRequest);
        HttpPost httpPost = new HttpPost(url);
        XrayClientHelper.updateRequestData(xrayRequest.getPayload(), xrayRequest.getHeaders(), httpPost);
        xrayRequest.setRequest(httpPost);
        return execute(xrayRequest);
    }

    @Override
    public CloseableHttpResponse postWithDirectResponse(XrayHttpRequest xrayRequest) throws IOException {
        String url = HttpUtils.getRequestUrl(xrayRequest);
        HttpPost httpPost = new HttpPost(url);
        XrayClientHelper.updateRequestData(xrayRequest.getPayload(), xrayRequest.getHeaders(), httpPost);
        return executeRequest(httpPost, xrayRequest.getTargetService());
    }

    @Override
    public <T extends XrayResponseBase> T delete(XrayHttpRequest xrayRequest) throws IOException {
        String url = HttpUtils.getRequestUrl(xrayRequest);
        HttpDelete httpDelete = new HttpDelete(url);
        XrayClientHelper.updateRequestData(xrayRequest.getHeaders(), httpDelete);
        xrayRequest.setRequest(httpDelete);
        return execute(xrayRequest);
    }

    <T extends XrayResponseBase> T execute(XrayHttpRequest request) throws IOException {
        // Only failures to create the response object become IOException. Network and login
        // failures are already recorded on the returned response by executeInternal.
        try {
            return executeInternal(request);
        } catch (IllegalAccessException | InstantiationException e) {
            log.error("Failed executing request {} : {}", HttpUtils.getRequestUrl(request), e.getMessage(), e);
            throw new IOException(e);
        }
    }

    @VisibleForTesting
    <T extends XrayResponseBase> T executeInternal(XrayHttpRequest request) throws IllegalAccessException, InstantiationException {
        // The blank instance is created before the call so that every failure branch below has an
        // object to record its status on. The response type needs a usable no-arg constructor, or
        // reflection throws here.
        T response = request.<T>getResponseType().newInstance();
        // try-with-resources closes the HTTP response once mapping returns, so getResponse must
        // read everything it needs from the body inside this block.
        try (CloseableHttpResponse xrayResponse = executeRequest(request.getHttpRequest(), request.getTargetService())) {
            // A reply without an entity is reported as an empty response, and an index-event
            // response carries code 500.
            if (xrayResponse == null || xrayResponse.getEntity() == null) {
                setStatusCodeIfIndexEventResponse(response, HttpStatus.SC_INTERNAL_SERVER_ERROR);
                response.setXrayEmptyResponseStatus();
                return response;
            }
            return getResponse(xrayResponse, request.getResponseType());
        } catch (XrayLoginException e) {
            log.error("Failed to execute request to {} : Failed to login to Xray --> {}", HttpUtils.getRequestUrl(request), e.getMessage(), e);
            setStatusCodeIfIndexEventResponse(response, HttpStatus.SC_UNAUTHORIZED);
            response.setFailedToLoginToXrayStatus(e.getMessage());
        } catch (IOException e) {
            // Version requests serve as the reachability check, so their failure is logged as the
            // server being unreachable and not tied to a URL.
            if (XrayVersionResponse.class.equals(request.getResponseType())) {
                log.error("Failed to reach Xray server: {}", e.getMessage(), e);
            } else {
                log.error("Failed to propagate request to {} : {}", HttpUtils.getRequestUrl(request), e.getMessage(), e);
            }
            setStatusCodeIfIndexEventResponse(response, HttpStatus.SC_INTERNAL_SERVER_ERROR);
            response.setXrayUnreachableStatus(e.getMessage());
        }
        // Reached only after one of the caught exceptions, with the blank instance holding the
        // failure status.
        return response;
    }

    <T extends XrayResponseBase> T getResponse(CloseableHttpResponse xrayResponse, Class<T> responseType) throws IllegalAccessException, InstantiationException {
        // Statuses map as follows: 2xx gives the parsed body, 403 gives a license or permission
        // error, other 4xx gives the parsed error body, and anything else gives a server error.
        // The status code is set on the blank instance before any body is read, and again on an
        // instance parsed from a 2xx or 4xx body.
        XrayResponseBase response = responseType.newInstance();
        int status = xrayResponse.getStatusLine().getStatusCode();
        // For example, a 200 with no parseable body keeps this blank instance, and an index-event
        // response on it carries 200.
        setStatusCodeIfIndexEventResponse(response, status);
        try (InputStream responseBody = xrayResponse.getEntity().getContent()) {
            if (isSuccessResponse(status)) {
                XrayResponseBase responseWithBody = XrayJsonUtil.mapDataToModel(responseBody, responseType);
                if (responseWithBody != null) {
                    response = responseWithBody;
                    // The parsed object is a new instance that lacks the status set above, so the
                    // code is applied again.
                    setStatusCodeIfIndexEventResponse(response, status);
                }
                response.setSuccessStatus();
            } else if (status == HttpStatus.SC_FORBIDDEN) {
                // The license header tells an invalid license apart from an ordinary permission
                // denial. Both arrive as 403.
                if (containsXrayLicenseHeader(xrayResponse.getAllHeaders())) {
                    response.setXrayInvalidLicense();
                } else {
                    response.setXrayPermissionsError();
                }
            } else if (isClientInvalidRequest(status)) {
                // 4xx: map the error body returned by Xray.
                response = buildClientErrorResponse(responseBody, response, responseType);
                // buildClientErrorResponse may return a new parsed instance, so the status code is
                // set on it again.
                setStatusCodeIfIndexEventResponse(response, status);
            } else {
                // Every status outside 2xx, 403 and 4xx lands here, such as 3xx and 5xx.
                setServerErrorMessage(responseBody, response);
            }
        } catch (IOException e) {
            // This covers failures to read or close the body. JSON failures in the 4xx and 5xx
            // branches are handled inside their helpers.
            log.error("Failed to parse Xray response: {}", e.getMessage(), e);
            response.setFailedToParseResponseStatus(e.getMessage());
        }

        return (T) response;
    }

    private void setStatusCodeIfIndexEventResponse(XrayResponseBase response, int status){
        // Only IndexEventResponse stores a numeric status code. Any other response type ignores
        // it.
        if (response instanceof IndexEventResponse ier){
            ier.setStatusCode(status);
        }
    }

    private <T extends XrayResponseBase> T buildClientErrorResponse(InputStream responseBody, XrayResponseBase response, Class<T> responseType) throws IOException {
        XrayResponseBase xrayResponse = response;
        // The body stream can be read only once, so it is buffered to allow a second use as plain
        // text if JSON mapping fails.
        byte[] responseBytes = responseBody.readAllBytes();
        try {
            xrayResponse = XrayJsonUtil.mapDataToModel(responseBytes, responseType);
        } catch (IOException e) {
            // A 4xx body that is not JSON is kept whole as the message of an unreachable status on
            // the blank instance.
            String responseMessage = IOUtils.toString(responseBytes, String.valueOf(StandardCharsets.UTF_8));
            xrayResponse.setXrayUnreachableStatus(responseMessage);
        }
        return (T) xrayResponse;
    }

    private boolean isSuccessResponse(int status) {
        // Covers 200 through 299. For example, 204 is a success and 300 is not.
        return status >= HttpStatus.SC_OK && status < HttpStatus.SC_MULTIPLE_CHOICES;
    }

    private boolean isClientInvalidRequest(int status) {
        // Covers 400 through 499. 403 never reaches this check because getResponse handles it
        // first.
        return status >= HttpStatus.SC_BAD_REQUEST && status < HttpStatus.SC_INTERNAL_SERVER_ERROR;
    }

    private void setServerErrorMessage(InputStream responseBody, XrayResponseBase response) throws IOException {
        byte[] bytes = responseBody.readAllBytes();
        try {
            ErrorsModel errorResponse = XrayJsonUtil.mapDataToModel(bytes, ErrorsModel.class);
            // A JSON error body keeps the upstream status code set in getResponse.
            response.setErrorStatus(errorResponse.getError());
        } catch (IOException e) {
            // Non-JSON error body: surface as 500
            setStatusCodeIfIndexEventResponse(response, HttpStatus.SC_INTERNAL_SERVER_ERROR);
            // For example, a 503 whose body is not JSON and spans several lines gives an
            // index-event code of 500, and only the body's first line is kept as the message.
            String message = getFirstLineFromBytes(bytes);
            response.setServerErrorFromXray(message);
        }
    }

    private static boolean containsXrayLicenseHeader(Header[] responseHeaders) {
        // Header names are compared with equals, so the match is case-sensitive and a header
        // spelled with different casing is not recognized.
        return Arrays.stream(responseHeaders).anyMatch(responseHeader -> {
            return XrayClientConstants.X_XRAY_LICENSE_HEADER.equals(responseHeader.getName());
        });
    }

    public String getFirstLineFromBytes(byte[] data) throws IOException {
        // The bytes are decoded as UTF-8, and only the first line is returned.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.UTF_8))) {
            return reader.readLine();
        }
    }

    @VisibleForTesting
    CloseableHttpResponse executeRequest(HttpRequestBase request, String targetService) throws IOException {
        log.debug("Executing {}", request.toString());
        // Each call gets its own context, which carries the target service, such as "xray" or
        // "curation", for any interceptor that reads the context.
        HttpContext context = new BasicHttpContext();
        context.setAttribute(TARGET_SERVICE_ATTR, targetService);
        // Record the latency of requests that fail with an exception.
        long startTime = System.currentTimeMillis();
        try {
            return httpClient.execute(request, context);
        } catch (IOException | RuntimeException e) {
            // Only calls that throw are timed. For example, a call to "curation" that fails after
            // 3000 ms records ("curation", 3000), then the same exception is rethrown.
            recordExternalLatencyOnException(targetService, System.currentTimeMillis() - startTime);
            throw e;
        }
    }

    private void recordExternalLatencyOnException(String targetService, long elapsedMs) {
        // When no recorder is configured, nothing is recorded.
        if (externalLatencyRecorder == null) {
            return;
        }
        try {
            externalLatencyRecorder.accept(targetService, elapsedMs);
        } catch (Exception recorderEx) {
            log.debug("Failed to record external-client latency for exception path (target={}, elapsedMs={}): {}",
                    targetService, elapsedMs, recorderEx.getMessage());
        }
    }

    /**
     * Takes over the reloaded client's connections and recorder, so whoever holds this client uses
     * the reloaded config, and closes the connections it had.
     */
    public void reload(XrayHttpClientImpl reloaded) {
        // After this swap both instances hold the same Apache client, so closing the reloaded
        // instance afterward would also close the client this one now uses.
        CloseableHttpClient oldHttpClient = httpClient;
        httpClient = reloaded.httpClient;
        externalLatencyRecorder = reloaded.externalLatencyRecorder;
        try {
            oldHttpClient.close();
        } catch (IOException e) {
            log.error("Failed to close Xray http client: {}", e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        try {
            // Guards the case where httpClient was never set.
            if (httpClient != null) {
                httpClient.close();
            }
        } catch (IOException e) {
            log.error("Failed to close Xray http client: {}", e.getMessage(), e);
        }
    }
}
