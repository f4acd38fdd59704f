/*
 * Gets release bundle status from Xray by posting the request as JSON, and caches each result in a
 * bounded Guava cache keyed by the request. Entries expire a set number of seconds after being
 * written, and both limits come from XrayReleaseBundleConfig. Every failure reaches the caller as
 * an HttpResponseException with status 500.
 */
package org.jalrenor.xray.client.releasebundle.v1;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.jalrenor.xray.client.http.XrayHttpClient;
import org.jalrenor.xray.client.http.XrayHttpRequest;
import org.jalrenor.xray.client.models.config.XrayReleaseBundleConfig;
import org.jalrenor.xray.client.models.releasebundle.v1.ReleaseBundleStatus;
import org.jalrenor.xray.client.models.releasebundle.v1.ReleaseBundleStatusRequest;
import org.jalrenor.xray.client.utils.XrayClientConstants;
import org.jalrenor.xray.client.utils.XrayJsonUtil;

@Slf4j
public class XrayReleaseBundleHandlerImpl implements XrayReleaseBundleHandler {

  private final XrayHttpClient xrayHttpClient;
  private final Cache<ReleaseBundleStatusRequest, ReleaseBundleStatus> statusCache;

  public XrayReleaseBundleHandlerImpl(XrayHttpClient xrayHttpClient, XrayReleaseBundleConfig config) {
    this.xrayHttpClient = xrayHttpClient;
    // The cache drops entries once it holds more than the configured maximum, and drops each entry
    // a fixed number of seconds after it is loaded, whether or not it is read.
    this.statusCache = CacheBuilder.newBuilder()
        .maximumSize(config.getCacheMaxSize())
        .expireAfterWrite(config.getCacheExpirationTimeSecs(), TimeUnit.SECONDS)
        .build();
  }

  @Override
  public ReleaseBundleStatus getReleaseBundleStatus(ReleaseBundleStatusRequest request) throws HttpResponseException {
    try {
      // Requests equal by equals and hashCode share one entry, and concurrent callers with the
      // same key wait for a single load. A loader that throws stores nothing, so the next call
      // asks Xray again.
      return statusCache.get(request, () -> getStatusFromXrayServer(request));
    } catch (ExecutionException e) {
      log.error("Error while getting releasebundle status", e);
      // Checked failures from the loader arrive wrapped in ExecutionException and are turned back
      // into a 500 HttpResponseException.
      throw new HttpResponseException(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
    }
  }

  private ReleaseBundleStatus getStatusFromXrayServer(ReleaseBundleStatusRequest request) throws HttpResponseException {
    try {
      XrayHttpRequest statusRequest = new XrayHttpRequest.XrayRequestBuilder(XrayClientConstants.ENDPOINT_RELEASE_BUNDLE_STATUS)
          .responseType(ReleaseBundleStatusHttpResponse.class)
          .addContentTypeHeader("application/json")
          .payload(XrayJsonUtil.jsonToString(request))
          .build();

      ReleaseBundleStatusHttpResponse response = xrayHttpClient.post(statusRequest);
      // A reply marked as unsuccessful is thrown rather than returned, so it is never cached.
      if (!response.requestSucceeded()) {
        log.error("Xray releasebundle status check failed with error: {}", response.statusMessage());
        throw new HttpResponseException(HttpStatus.SC_INTERNAL_SERVER_ERROR, response.statusMessage());
      }
      return response.getStatus();
    } catch (IOException e) {
      log.error("Error getting xray status response.", e);
      throw new HttpResponseException(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
    }
  }
}
