/*
 * Declares the liveness poller: start, stop and config reload, reading or requesting the Xray
 * version, and alive, offline-reason and version-validity checks.
 */
package org.jalrenor.xray.client.heartbeat;

import org.jalrenor.xray.client.models.config.XrayHeartbeatConfig;

public interface XrayHeartbeat {
    void start();

    void stop();

    void reloadConfig(XrayHeartbeatConfig config);

    String getXrayVersion();

    String requestXrayVersion();

    boolean isAlive();

    String getOfflineReason();

    boolean isVersionValid();

    boolean canExecute();

    XrayHeartbeatConfig getConfig();
}
