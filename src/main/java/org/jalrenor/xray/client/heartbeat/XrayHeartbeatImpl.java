/*
 * Polls Xray's version endpoint on a single-thread schedule and keeps the latest result as a
 * shared status that canExecute, isAlive and getXrayVersion read. Each poll first asks the upgrade
 * supplier whether the connected Xray is too old; if so the status is set offline without
 * contacting the endpoint. Otherwise the endpoint is queried, the supported-types cache is
 * reloaded when the version changed or the cache is empty, and only then is the new status
 * published. start must be called before polling begins; stop and reloadConfig reset the status to
 * a stopped, offline state.
 */
package org.jalrenor.xray.client.heartbeat;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.xray.client.http.XrayHttpClient;
import org.jalrenor.xray.client.http.XrayHttpRequest;
import org.jalrenor.xray.client.models.config.XrayHeartbeatConfig;
import org.jalrenor.xray.client.support.XraySupportedTypesHandler;
import org.jalrenor.xray.client.utils.XrayClientConstants;

@Slf4j
public class XrayHeartbeatImpl implements XrayHeartbeat {
    private final XrayHttpClient xrayClient;
    /**
     * Not final because reloadConfig replaces it; the delay it supplies sets both the poll period
     * and stop's wait time.
     */
    private XrayHeartbeatConfig config;
    private final Supplier<Boolean> upgradeNeededSupplier;
    private ScheduledExecutorService scheduledExecutorService;
    /**
     * Volatile because the scheduler thread writes it while other threads read it through isAlive,
     * canExecute and the getters.
     */
    private volatile XrayHeartbeatStatus status;
    private final XraySupportedTypesHandler supportedTypes;
    /**
     * Counts consecutive unhealthy polls; reset to zero on the first healthy one.
     */
    private int errorPrintingCount = 0;
    /**
     * With 12, warnings appear on the 1st, 13th, 25th and so on unhealthy poll in a row.
     */
    private static final int errorPrintingDelay = 12;

    public XrayHeartbeatImpl(XrayHttpClient xrayClient, XraySupportedTypesHandler supportedTypes,
                             XrayHeartbeatConfig config,
                             Supplier<Boolean> upgradeNeededSupplier) {
        this.xrayClient = xrayClient;
        this.config = config;
        this.upgradeNeededSupplier = upgradeNeededSupplier;
        this.status = new XrayHeartbeatStatus.XrayStatusBuilder()
                .isAlive(false)
                .xrayVersion(XrayClientConstants.VERSION_UNAVAILABLE)
                .offlineReason("Xray heartbeat has been stopped")
                .build();
        this.supportedTypes = supportedTypes;
    }

    public void start() {
        // A repeated start while running does nothing, so no second executor is created.
        if (!isScheduled()) {
            status = new XrayHeartbeatStatus.XrayStatusBuilder()
                    .isAlive(false)
                    .xrayVersion(XrayClientConstants.VERSION_UNAVAILABLE)
                    .offlineReason("Xray heartbeat has been stopped")
                    .build();
            scheduledExecutorService = Executors.newScheduledThreadPool(1);
            log.info("Starting Xray Heartbeat, checking defined Xray Base URL and local router URL");
            // The first poll runs synchronously on the caller's thread, so status reflects Xray as
            // soon as start returns.
            getStatusFromXray();
            // The initial delay equals the period, so the first scheduled poll does not duplicate
            // the synchronous one.
            scheduledExecutorService.scheduleAtFixedRate(this::getStatusFromXray, config.getDelaySeconds(),
                    config.getDelaySeconds(), TimeUnit.SECONDS);
        }
    }

    @Override
    public void stop() {
        if (isScheduled()) {
            // shutdownNow interrupts a poll in progress; the wait below allows up to twice the
            // delay, e.g. 20 seconds for a 10-second delay.
            scheduledExecutorService.shutdownNow();
            try {
                scheduledExecutorService.awaitTermination(config.getDelaySeconds() * 2L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                log.warn("heartbeat termination timeout", e);
                Thread.currentThread().interrupt();
            }
        }
        // Runs even when nothing was scheduled, so stop always leaves a null executor and an
        // offline status.
        scheduledExecutorService = null;
        status = new XrayHeartbeatStatus.XrayStatusBuilder()
                .isAlive(false)
                .xrayVersion(XrayClientConstants.VERSION_UNAVAILABLE)
                .offlineReason("Xray heartbeat has been stopped")
                .build();
    }

    /**
     * Replaces the config and restarts the heartbeat
     */
    @Override
    public void reloadConfig(XrayHeartbeatConfig config) {
        // Set before stop so the termination wait already uses the new delay, and start schedules
        // with it.
        this.config = config;
        stop();
        start();
    }

    @Override
    public String getXrayVersion() {
        return status.getXrayVersion();
    }

    /**
     * Performs a fresh request and leaves the stored status untouched, unlike getXrayVersion,
     * which reads the last polled status.
     */
    public String requestXrayVersion() {
        return requestXrayHeartbeatStatus().getXrayVersion();
    }

    @Override
    public boolean isAlive() {
        return status.isAlive();
    }

    public String getOfflineReason() {
        return status.getOfflineReason();
    }

    public boolean isVersionValid() {
        return status.isVersionValid();
    }

    @Override
    public boolean canExecute() {
        return isAlive() && isVersionValid();
    }

    @Override
    public XrayHeartbeatConfig getConfig() {
        return config;
    }

    private void getStatusFromXray() {
        log.debug("Getting and setting Xray version and setting status");
        if (isUpgradeNeeded()) {
            String msg = "The version of Xray connected is incompatible. Use Xray version " +
                    XrayClientConstants.XRAY_MINIMAL_VERSION + " or higher.";
            // Avoid spamming logs with the same 'xray offline' warning massage.
            if (status != null && status.getOfflineReason() != null &&
                    Stream.of("Xray server is unreachable : ", "Xray heartbeat has been stopped")
                            .anyMatch(status.getOfflineReason()::contains)) {
                // Warns only when the previous reason says unreachable or stopped; the status
                // built below takes this message as its reason, so later incompatible polls log at
                // debug only.
                log.warn(msg);
            }
            log.debug(msg);
            // No version is set, so this status carries a null version and is never version-valid.
            status = new XrayHeartbeatStatus.XrayStatusBuilder().isAlive(false).offlineReason(msg).build();
            return;
        }
        XrayHeartbeatStatus newStatus = requestXrayHeartbeatStatus();
        // Must run before status is replaced, because the version comparison reads the previous
        // status.
        updateSupportedTypesIfNeeded(newStatus);
        status = newStatus;
    }

    private XrayHeartbeatStatus requestXrayHeartbeatStatus() {
        XrayHttpRequest request = new XrayHttpRequest.XrayRequestBuilder(XrayClientConstants.ENDPOINT_VERSION_INFO)
                .responseType(XrayVersionResponse.class)
                .build();
        XrayHeartbeatStatus newStatus;
        try {
            XrayVersionResponse response = xrayClient.get(request);
            newStatus = getXrayStatus(response);
        } catch (IOException e) {
            log.error("Error retrieving version info: {}", e.getMessage(), e);
            newStatus = new XrayHeartbeatStatus.XrayStatusBuilder()
                    .isAlive(false)
                    .offlineReason(e.getMessage())
                    .build();
        }
        return newStatus;
    }

    boolean isUpgradeNeeded() {
        if (status == null) {
            // Skips the supplier while the previous status was version-valid, so it is consulted
            // only until Xray first reports a valid version.
            return upgradeNeededSupplier.get();
        }
        if (status.isVersionValid()) {
            // Previous heartbeat response was valid
            return false;
        }
        return upgradeNeededSupplier.get();
    }

    /**
     * Compares xray version whether or not we need to reload the supported technologies.
     * The second condition is to check whether we have succeeded getting cache at the first time around.
     *
     * @param newStatus - the new status from the calling method
     */
    private void updateSupportedTypesIfNeeded(XrayHeartbeatStatus newStatus) {
        boolean typesCacheIsEmpty = supportedTypes.isEmpty(false);
        // Reloads when a live Xray reports a different version, or whenever the cache is empty,
        // even if Xray is down.
        if ((newStatus.isAlive() && isVersionChanged(newStatus)) || typesCacheIsEmpty) {
            printSupportedTechReloadLogMessage(newStatus, typesCacheIsEmpty);
            // An empty reload marks an otherwise live status offline, and this happens before the
            // status is published.
            if (!supportedTypes.reloadSupportedTypesCache(newStatus.isAlive()) && newStatus.isAlive()) {
                newStatus.setOfflineReason("Xray has no supported types available");
                newStatus.setIsAlive(false);
            }
        }
    }

    private void printSupportedTechReloadLogMessage(XrayHeartbeatStatus newStatus, boolean emptyTypes) {
        if (emptyTypes) {
            log.debug("Trying to retrieve supported types as cache is now empty.");
        } else {
            // Reads the still-current status, so this shows the version from the previous poll.
            log.debug("Updating supported types cache due to prev ver: {}, new ver: {}", status.getXrayVersion(),
                    newStatus.getXrayVersion());
        }
    }

    private boolean isVersionChanged(XrayHeartbeatStatus newStatus) {
        return !StringUtils.equals(status.getXrayVersion(), newStatus.getXrayVersion());
    }

    private XrayHeartbeatStatus getXrayStatus(XrayVersionResponse response) {
        XrayHeartbeatStatus.XrayStatusBuilder statusBuilder = new XrayHeartbeatStatus.XrayStatusBuilder();
        // Alive only when the request succeeded; otherwise the response's status message becomes
        // the offline reason.
        if (!response.requestSucceeded()) {
            statusBuilder.offlineReason(response.statusMessage());
        } else {
            statusBuilder.isAlive(true);
        }
        // A null or empty version is stored as VERSION_UNAVAILABLE so later version comparisons
        // see a consistent value.
        if (StringUtils.isEmpty(response.getXrayVersion())) {
            statusBuilder.xrayVersion(XrayClientConstants.VERSION_UNAVAILABLE);
        } else {
            statusBuilder.xrayVersion(response.getXrayVersion());
        }
        XrayHeartbeatStatus newStatus = statusBuilder.build();
        handleErrors(newStatus);
        return newStatus;
    }

    /**
     * Print exception out only in certain interval, so we won't fill up the artifactory log.
     *
     * @param newStatus - new status
     */
    private void handleErrors(XrayHeartbeatStatus newStatus) {
        // A healthy poll resets the counter so the next failure warns immediately.
        if (newStatus.isAlive() && newStatus.isVersionValid()) {
            errorPrintingCount = 0;
            return;
        }
        errorPrintingCount++;
        // For example, counts 1 and 13 give remainder 1 and log, while counts 2 to 12 stay silent.
        if (errorPrintingCount % errorPrintingDelay == 1) {
            if(!newStatus.isAlive()){
                log.warn("Cannot retrieve Xray server status due to: {}", newStatus.getOfflineReason());
            }else if(!newStatus.isVersionValid()){
                log.warn("Connected Xray version is incompatible");
            }
        }
    }

    private boolean isScheduled() {
        // An executor left shut down counts as not scheduled, so start can create a fresh one.
        return scheduledExecutorService != null && !scheduledExecutorService.isShutdown();
    }
}
