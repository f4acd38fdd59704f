/*
 * Asks Xray for artifact metadata and artifact summaries by posting JSON through the shared
 * XrayHttpClient, after checking the heartbeat first. Each metadata reply is also recorded with
 * the download-status handler, so that block and allow decisions can use it. Failures do not reach
 * callers: an unavailable Xray, a serialization error or a transport error all become a response
 * whose request-success flag is false.
 */
package org.jalrenor.xray.client.metadata;

import com.google.common.collect.ImmutableMap;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.xray.client.block.XrayDownloadStatusHandler;
import org.jalrenor.xray.client.heartbeat.XrayHeartbeat;
import org.jalrenor.xray.client.http.XrayHttpClient;
import org.jalrenor.xray.client.http.XrayHttpRequest;
import org.jalrenor.xray.client.models.metadata.ArtifactMetadataRequest;
import org.jalrenor.xray.client.models.metadata.ArtifactMetadataResponse;
import org.jalrenor.xray.client.models.metadata.ArtifactSummaryRequest;
import org.jalrenor.xray.client.models.metadata.ArtifactSummaryResponse;
import org.jalrenor.xray.client.models.status.ArtifactDownloadStatus;
import org.jalrenor.xray.client.utils.XrayClientConstants;
import org.jalrenor.xray.client.utils.XrayJsonUtil;

/**
 * Class Interface to Xray.. mostly for block/allow services/artifacts
 */
@Slf4j
public class XrayArtifactMetadataHandlerImpl implements XrayArtifactMetadataHandler {

  private final XrayHttpClient client;
  private final XrayDownloadStatusHandler downloadStatus;
  private final XrayHeartbeat heartbeat;

  public XrayArtifactMetadataHandlerImpl(XrayHttpClient client,
      XrayDownloadStatusHandler statusHandler,
      XrayHeartbeat xrayHeartbeat) {
    this.downloadStatus = statusHandler;
    this.client = client;
    this.heartbeat = xrayHeartbeat;
  }

  @Override
  public ArtifactMetadataResponse getArtifactMetadata(ArtifactMetadataRequest payload) {
    log.debug("Getting artifact '{}' metadata from Xray", payload.getPath());
    ArtifactMetadataResponse response;
    try {
      // Raising an IOException when the heartbeat says no sends this case through the same catch
      // as a network failure, and no request is sent.
      if (!heartbeat.canExecute()) {
        throw new IOException("Xray is not available");
      }
      XrayHttpRequest request =
          new XrayHttpRequest.XrayRequestBuilder(XrayClientConstants.ENDPOINT_ARTIFACT_METADATA)
              .addContentTypeHeader("application/json")
              .payload(XrayJsonUtil.jsonToString(payload))
              .responseType(ArtifactMetadataResponse.class)
              .build();
      response = client.post(request);

      // Status is recorded only when post returns a response; when an exception is caught, nothing
      // is passed to the download-status handler.
      setArtifactDownloadStatus(payload, response);
    } catch (IOException e) {
      log.error("Failed to retrieve artifact metadata for {} : {}", payload.getRepoType(), e.getMessage(), e);
      // A new response marked as failed is returned instead of null, so callers always get an
      // object back.
      response = new ArtifactMetadataResponse();
      response.setRequestSuccess(false);
    }
    return response;
  }

  @Override
  public ArtifactSummaryResponse getArtifactSummary(ArtifactSummaryRequest payload) {
    log.debug("Getting artifact '{}' summary from Xray", payload.getRepoType());
    ArtifactSummaryResponse response;
    try {
      if (!heartbeat.canExecute()) {
        throw new IOException("Xray is not available");
      }
      XrayHttpRequest request =
          new XrayHttpRequest.XrayRequestBuilder(XrayClientConstants.ENDPOINT_ARTIFACT_SUMMARY)
              .queryParams(ImmutableMap.of("new_severities", "true"))
              .addContentTypeHeader("application/json")
              .payload(XrayJsonUtil.jsonToString(payload))
              .responseType(ArtifactSummaryResponse.class)
              .build();
      response = client.post(request);
    } catch (IOException e) {
      log.error("Failed to retrieve artifact summary for {} : {}", payload.getRepoType(), e.getMessage(), e);
      response = new ArtifactSummaryResponse();
      response.setRequestSuccess(false);
      // The exception message becomes the error status, for example "Xray is not available" when
      // the heartbeat check fails.
      response.setErrorStatus(e.getMessage());
    }
    // Change the error message in case of an error parsing Xray error message
    if (!response.requestSucceeded() && response.statusMessage().startsWith("Failed to parse Xray Error message")) {
      // This indicates our xray version does not support this feature
      response.setRequestSuccess(false);
      response.setErrorStatus("Incompatible Xray version");
    }

    // Both the success path and the failure path return a non-null response.
    return response;
  }

  /**
   * Copies the message and success flag into a new status; blocked and block reason are set only
   * when the reply has a download-status section, otherwise they keep their defaults.
   */
  private void setArtifactDownloadStatus(ArtifactMetadataRequest request, ArtifactMetadataResponse response) {
    ArtifactDownloadStatus status = new ArtifactDownloadStatus();
    status.setMessage(response.statusMessage());
    status.setRequestSuccess(response.requestSucceeded());
    if (response.getArtifactDownloadStatus() != null) {
      status.setBlocked(response.getArtifactDownloadStatus().getDownloadBlocked());
      status.setBlockReason(response.getArtifactDownloadStatus().getDownloadBlockReason());
    }
    downloadStatus.setDownloadStatus(request, status);
  }

}
