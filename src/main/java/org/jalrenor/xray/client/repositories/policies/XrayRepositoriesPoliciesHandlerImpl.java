package org.jalrenor.xray.client.repositories.policies;

import com.github.zafarkhaja.semver.Version;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.ClockUtils;
import org.jalrenor.xray.client.heartbeat.XrayHeartbeat;
import org.jalrenor.xray.client.http.XrayHttpClient;
import org.jalrenor.xray.client.http.XrayHttpRequest;
import org.jalrenor.xray.client.models.config.XrayConfig;
import org.jalrenor.xray.client.models.config.XrayRepositoriesPoliciesConfig;
import org.jalrenor.xray.client.models.policies.RepositoriesPoliciesResponse;
import org.jalrenor.xray.client.models.policies.XrayRepoPolicySettings;
import org.jalrenor.xray.client.utils.XrayClientConstants;
import org.jalrenor.xray.client.utils.XrayVersionCheckHelper;

/**
 * Handles the communication with Xray for repositories policies.
 * Maintains a scheduled operation (runs every 'updateIntervalSeconds') to keep the repositories policies up-to-date.
 * Provides O(1) complexity for retrieving a repository policy settings.
 * Whenever Xray is not available or the requests fail, the last known state is used.
 * Policies mode is disabled until the first successful retrieval of Xray responses, where it's enabled.
 */
@Slf4j
public class XrayRepositoriesPoliciesHandlerImpl implements XrayRepositoriesPoliciesHandler {

    // Minimal required version for the following features:
    // 1. fetching repositories policies from Xray
    public static final Version XRAY_MINIMAL_VERSION_FOR_REPOSITORIES = Version.valueOf("3.4.0");
    private final XrayHttpClient xrayHttpClient;
    private ScheduledExecutorService scheduledExecutorService;

    // Xray repositories policies cache map contains 'repository' => XrayRepoPolicySettings
    private volatile ConcurrentMap<String, XrayRepoPolicySettings> repositoriesPoliciesCache = Maps.newConcurrentMap();
    private final XrayHeartbeat heartbeat;
    private XrayRepositoriesPoliciesConfig config;
    private String artifactoryId;
    private volatile boolean policiesModeEnabled = false;

    private volatile long lastSuccessfulUpdate = 0L;

    public XrayRepositoriesPoliciesHandlerImpl(XrayHttpClient xrayHttpClient,
                                               XrayHeartbeat heartbeat,
                                               XrayRepositoriesPoliciesConfig config,
                                               String artifactoryId) {
        this.heartbeat = heartbeat;
        this.config = config;
        this.xrayHttpClient = xrayHttpClient;
        this.artifactoryId = artifactoryId;
    }

    /**
     * Calling start while already running does nothing. The first update runs after the
     * heartbeat's delay, then every updateIntervalSeconds.
     */
    @Override
    public void start() {
        if (isRunning()) {
            return;
        }

        // A single thread means scheduled updates never overlap one another. Calls to reset from
        // other threads can still run alongside them.
        scheduledExecutorService = Executors.newScheduledThreadPool(1);
        // In case of some sort of exception the task will not run again, we do not expect it to happen.
        log.info("Starting Xray repositories policies monitoring");
        scheduledExecutorService.scheduleAtFixedRate(this::updateRepositoriesPoliciesCache,
            heartbeat.getConfig().getDelaySeconds(),
            config.getUpdateIntervalSeconds(), TimeUnit.SECONDS);
    }

    @Override
    public void stop() {
        if (!isRunning()) {
            return;
        }

        try {
            // shutdownNow interrupts an update in progress. The fields below are reset only if the
            // wait is not interrupted, but isRunning reports false either way because it also
            // checks isShutdown.
            scheduledExecutorService.shutdownNow();
            scheduledExecutorService.awaitTermination(5, TimeUnit.SECONDS);
            scheduledExecutorService = null;
            // Clearing the mode and timestamp lets the first update after a restart skip the quiet
            // period. The cache itself is kept.
            policiesModeEnabled = false;
            lastSuccessfulUpdate = 0L;
        } catch (InterruptedException e) {
            log.warn("Failed to terminate the repositories policies monitoring task", e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Checks whether the policies mode is disabled, i.e. no successful retrieval of
     * repositories policies from Xray happened since the last start or reset.
     *
     * @return true if policies mode is disabled
     */
    @Override
    public boolean isPoliciesModeDisabled() {
        return !policiesModeEnabled;
    }

    /**
     * Get repository policy settings by repository name.
     *
     * @param repoKey - the repository to query
     * @return a repository policy settings object
     */
    @Override
    @Nullable
    public XrayRepoPolicySettings getRepositoryPolicySettings(String repoKey) {
        // Try getting the last repository policies we got from Xray
        XrayRepoPolicySettings xrayRepoPolicySettings = repositoriesPoliciesCache.get(repoKey);
        if (xrayRepoPolicySettings == null) {
            log.trace("Repository '{}' is not configured with any policy by Xray", repoKey);
            return null;
        }
        return xrayRepoPolicySettings;
    }

    @Override
    public void reset() {
        // The update below runs on the caller's thread right after the cache is cleared. If that
        // update is skipped or fails, every repository reads as having no policy until a later
        // update succeeds.
        repositoriesPoliciesCache.clear();
        policiesModeEnabled = false;
        lastSuccessfulUpdate = 0L;
        // Let's pre-fill the repositories policies cache.
        updateRepositoriesPoliciesCache();
    }

    @Override
    public void reloadConfig(XrayRepositoriesPoliciesConfig config, XrayConfig xrayConfig) {
        // Config and id are replaced before the restart, so the next schedule uses the new
        // interval and artifactoryId. The stop also clears the quiet-period timestamp.
        this.config = config;
        this.artifactoryId = xrayConfig.getArtifactoryId();
        stop();
        start();
    }

    /**
     * Updates the repositories policies cache by calling the repositories policies API on Xray.
     */
    public void updateRepositoriesPoliciesCache() {
        RepositoriesPoliciesResponse response = getRepositoriesPoliciesFromXrayIfSupported();
        // Null means the update was skipped or failed. The previous cache is left untouched, so
        // readers keep the last known state.
        if (response == null) {
            return;
        }
        // Never null here, because isXrayResponseValidAndAdjust swaps a missing map for an empty
        // one. The cache is then replaced by a new map rather than updated in place. Repositories
        // missing from this response drop out, and readers see either the old map or the new one,
        // never a mix.
        Map<String, XrayRepoPolicySettings> result = response.getRepoPolicySettings();
        log.debug("Obtained {} repositories policies from Xray", result.size());
        printTraceRepositoriesPolicies(result);
        // Save the new response from Xray in the cache; the field is volatile, so threads that call
        // getRepositoryPolicySettings see the new map.
        repositoriesPoliciesCache = new ConcurrentHashMap<>(result);
    }

    private boolean isRunning() {
        // A shut-down executor counts as stopped even before stop sets the field to null.
        return scheduledExecutorService != null && !scheduledExecutorService.isShutdown();
    }

    /**
     * Prints the repositories policies received from Xray for debug purposes.
     */
    private void printTraceRepositoriesPolicies(Map<String, XrayRepoPolicySettings> result) {
        result.forEach((repoKey, repoPolicySettings) -> log.trace("Adding repository policy for '{}': isBlockDownloadEnabled: {}, isBlockUnscannedDownloadEnabled: {}",
                repoKey, repoPolicySettings.isBlockDownloadEnabled(), repoPolicySettings.isBlockUnscannedDownloadEnabled()));
    }

    /**
     * Checks the Xray server version and heartbeat to determine if the repositories policies should be fetched from Xray.
     * If all conditions are met - calls Xray API to pull repositories policies by calling the getRepositoriesPoliciesFromXray
     * method.
     */
    @Nullable
    private RepositoriesPoliciesResponse getRepositoriesPoliciesFromXrayIfSupported() {
        // Sanity check - check will be performed in each task if there is correct version of Xray and if it is available.
        // In case when this check returns false - we should not do anything - no add, no delete.
        RepositoriesPoliciesResponse response = null;
        // The conditions short-circuit in order. The version is read only when the heartbeat
        // allows calls, and the quiet period is checked last. The debug message below is also
        // logged when only the quiet period blocked the request.
        if (heartbeat.canExecute() && isVersionValidForRepositoriesPolicies(heartbeat.getXrayVersion()) && isValidTimeToPerformRequest()) {
            response = getRepositoriesPoliciesFromXray();
        } else {
            log.debug("Xray is unavailable or version is not supporting repositories policies. Minimal version is {}", XRAY_MINIMAL_VERSION_FOR_REPOSITORIES);
        }
        return response;
    }

    /**
     * Checks if the last successful update was performed within the 'updateQuietPeriodSeconds' config period.
     * If so, waiting for the next updateInterval.
     */
    private boolean isValidTimeToPerformRequest() {
        // returns true if policies mode is disabled (first update) or lastSuccessfulUpdate was not set yet
        if (isPoliciesModeDisabled() || lastSuccessfulUpdate == 0) {
            return true;
        }
        // For example, with updateQuietPeriodSeconds 60 and a success at time t, a tick at t+30s
        // is skipped and one at t+60s proceeds. lastSuccessfulUpdate is set only on success, so
        // failed attempts never delay the next try.
        long now = ClockUtils.epochMillis();
        if (now - lastSuccessfulUpdate < TimeUnit.SECONDS.toMillis(config.getUpdateQuietPeriodSeconds())) {
            log.debug("Skipping the update as the last update was less than {} seconds ago", config.getUpdateQuietPeriodSeconds());
            return false;
        }
        return true;
    }

    private boolean isVersionValidForRepositoriesPolicies(String xrayVersion) {
        return XrayVersionCheckHelper.isXrayVersionValidAfter(xrayVersion, XRAY_MINIMAL_VERSION_FOR_REPOSITORIES);
    }

    /**
     * Gets all repositories policies from Xray.
     * An IO Exception from the get() method of xrayHttpClient is treated as an unsuccessful response,
     * in which case null is returned and the repositories policies cache is not updated.
     */
    @Nullable
    private RepositoriesPoliciesResponse getRepositoriesPoliciesFromXray() {
        // Create new request for each query
        XrayHttpRequest request = new XrayHttpRequest.XrayRequestBuilder(XrayClientConstants.ENDPOINT_REPOSITORIES_POLICIES)
                .queryParams(ImmutableMap.of(XrayClientConstants.ARTIFACTORY_ID_QUERY_PARAM, artifactoryId))
                .responseType(RepositoriesPoliciesResponse.class).build();
        RepositoriesPoliciesResponse response;
        try {
            response = xrayHttpClient.get(request);
        } catch (IOException e) {
            log.error("Failed to obtain repositories policies: {}", e.getMessage(), e);
            // An I/O failure becomes an unsuccessful response, so it goes through the same
            // validation and yields null.
            response = new RepositoriesPoliciesResponse();
            response.setRequestSuccess(false);
        }
        return isXrayResponseValidAndAdjust(response) ? response : null;
    }

    /**
     * This method validates the Xray response and adjust the reply with data we have until now.
     */
    private boolean isXrayResponseValidAndAdjust(RepositoriesPoliciesResponse repositoriesPoliciesResponse) {
        if (repositoriesPoliciesResponse == null || !repositoriesPoliciesResponse.requestSucceeded()) {
            log.warn("Failed to obtain repositories policies from Xray: response wasn't successful");
            return false;
        }

        // Setting Xray response also when it is null / empty to provide creation of new map
        if (repositoriesPoliciesResponse.getRepoPolicySettings() == null) {
            log.debug("No repositories policies set in Xray");
            // An empty map lets the update clear the cache when Xray reports no policies, and
            // keeps result.size() from failing on null.
            repositoriesPoliciesResponse.setRepoPolicySettings(Maps.newHashMap());
        }

        // Enable the policies mode
        policiesModeEnabled = true;
        // The mode and timestamp are set only here, as a side effect of validation. Only a
        // successful response enables policies mode and starts the quiet period.
        lastSuccessfulUpdate = ClockUtils.epochMillis();
        return true;
    }

}
