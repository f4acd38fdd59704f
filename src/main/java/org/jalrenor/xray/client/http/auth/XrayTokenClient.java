/*
 * Fetches an Xray login token over a dedicated HTTP client built once from the XrayConfig, with
 * pool size, timeouts, proxy, a trace-id interceptor and no retries. createToken turns the current
 * username and password into a JSON body, posts it to the token endpoint through post, and reads
 * the token from a 200 or 201 reply. reloadConfig replaces only the credentials, so the next
 * createToken uses them while the HTTP client keeps its original settings. close releases the HTTP
 * client.
 */
package org.jalrenor.xray.client.http.auth;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jalrenor.client.http.TraceIdRequestInterceptor;
import org.jalrenor.client.util.ServicelistLoader;
import org.jalrenor.xray.client.exception.XrayLoginException;
import org.jalrenor.xray.client.http.XrayHttpClientConfigurator;
import org.jalrenor.xray.client.http.XrayHttpClientImpl;
import org.jalrenor.xray.client.http.XrayHttpRequest;
import org.jalrenor.xray.client.http.utils.HttpUtils;
import org.jalrenor.xray.client.models.config.XrayConfig;
import org.jalrenor.xray.client.models.token.XrayTokenRequest;
import org.jalrenor.xray.client.models.token.XrayTokenResponse;
import org.jalrenor.xray.client.utils.XrayClientConstants;
import org.jalrenor.xray.client.utils.XrayClientHelper;
import org.jalrenor.xray.client.utils.XrayJsonUtil;
import org.slf4j.MDC;

/**
 * get token from jfrog xray
 */
@Slf4j
public class XrayTokenClient implements XrayTokenProvider {
  private static final String USER_AGENT = "XrayJavaTokenClient/1.0.8";
  private final CloseableHttpClient httpClient;
  private String username;
  private String password;
  String contextPath;

  /**
   * When serviceListLoader is null, the default configurator is used; the one-argument constructor
   * always takes that path.
   */
  public XrayTokenClient(XrayConfig config, ServicelistLoader serviceListLoader) {
    username = config.getUserName();
    password = config.getPassword();
    log.debug("Xray Token Client being configured for user '{}'", username);
    XrayHttpClientConfigurator rootConfigurator;
    if (serviceListLoader == null) {
      rootConfigurator = new XrayHttpClientConfigurator();
    } else {
      log.debug("Using custom {} service list loader for Xray Token Client", serviceListLoader.getClass().getSimpleName());
      rootConfigurator = new XrayHttpClientConfigurator(serviceListLoader);
    }
    httpClient = rootConfigurator.maxTotalConnections(config.getMaxConnections())
        .connectionTimeout(config.getConnectionTimeout())
        .connectionRequestTimeout(config.getConnectionRequestTimeout())
        .addRequestInterceptor(new TraceIdRequestInterceptor(() -> MDC.get("uber-trace-id")))
        .socketTimeout(config.getSocketTimeout())
        .connectionPoolTTL(XrayHttpClientImpl.CONNECTION_POOL_TTL)
        .noRetry()
        .proxy(config.getProxyConfig())
        .userAgent(USER_AGENT)
        .build();
  }

  public XrayTokenClient(XrayConfig config) {
    this(config, null);
  }

  @Override
  public String createToken() throws XrayLoginException {
    log.debug("Creating Xray token for user {}", username);
    // The try-with-resources closes the response after the token is read or reading fails, and
    // transport or parsing IOExceptions become XrayLoginException.
    try (CloseableHttpResponse response = post(buildTokenRequest())) {
      return getTokenFromResponse(response);
    } catch (IOException e) {
      String err = "Failed to request token from Xray: {}";
      log.error(err, e.getMessage(), e);
      throw new XrayLoginException(err, e);
    }
  }

  private XrayHttpRequest buildTokenRequest() throws XrayLoginException {
    return
        new XrayHttpRequest.XrayRequestBuilder(XrayClientConstants.ENDPOINT_TOKEN)
            .payload(getRequestJson())
            .addContentTypeHeader("application/json")
            .build();
  }

  /**
   * Serializes a fresh request holding the credentials as they stand at call time, so values from
   * reloadConfig take effect on the next call.
   */
  private String getRequestJson() throws XrayLoginException {
    String requestPayload;
    try {
      XrayTokenRequest tokenRequest = new XrayTokenRequest();
      tokenRequest.setName(username);
      tokenRequest.setPassword(password);
      requestPayload = XrayJsonUtil.jsonToString(tokenRequest);
    } catch (IOException e) {
      log.error("Failed to parse Xray token request: {}", e.getMessage(), e);
      throw new XrayLoginException("Failed to parse Xray token request ", e);
    }
    return requestPayload;
  }

  private String getTokenFromResponse(CloseableHttpResponse response) throws IOException {
    StatusLine statusLine = response.getStatusLine();
    HttpEntity entity = response.getEntity();

    // Only a 200 or 201 with a body is parsed; for example a 401 skips this block and fails below
    // with "401 : Unauthorized".
    if (entity != null && (statusLine.getStatusCode() == HttpStatus.SC_OK || statusLine.getStatusCode() == HttpStatus.SC_CREATED)) {
      try (InputStream responseBody = entity.getContent()) {
        XrayTokenResponse tokenResponse = XrayJsonUtil.mapDataToModel(responseBody, XrayTokenResponse.class);
        // A body that maps to no object, or to an object without a token, is rejected before the
        // blank check so that isBlank is never called on null.
        if (tokenResponse == null || tokenResponse.getToken() == null) {
          throw new XrayLoginException("Got empty response from Xray");
        }
        // A token of only whitespace, such as "  ", counts as missing.
        if (tokenResponse.getToken().isBlank()) {
          throw new XrayLoginException("Got blank token from Xray");
        }
        return tokenResponse.getToken();
      }
    }
    throw new XrayLoginException("Got invalid response from Xray: " + statusLine.getStatusCode() + " : " + statusLine.getReasonPhrase());
  }

  /**
   * The caller owns the returned response and must close it, as createToken does.
   */
  @Nonnull
  public CloseableHttpResponse post(XrayHttpRequest xrayRequest) throws IOException {
    HttpPost httpPost = new HttpPost(HttpUtils.getRequestUrl(xrayRequest));
    // Payload and headers from the request, including the JSON content type, are copied onto the
    // POST by the helper.
    XrayClientHelper.updateRequestData(xrayRequest.getPayload(), xrayRequest.getHeaders(), httpPost);
    log.debug("Executing  {}", httpPost);
    return httpClient.execute(httpPost);
  }

  @Override
  public void reloadConfig(XrayConfig config) {
    // Timeouts, proxy and pool size set in the constructor are not changed here.
    this.username = config.getUserName();
    this.password = config.getPassword();
  }

  @Override
  public void close() {
    // Errors while closing are logged and not rethrown, so close never throws IOException to its
    // caller.
    if (httpClient != null) {
      try {
        httpClient.close();
      } catch (IOException e) {
        log.error("Failed to close Xray token client: ", e);
      }
    }
  }
}
