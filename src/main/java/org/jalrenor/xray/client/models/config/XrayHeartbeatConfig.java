/*
 * Heartbeat delay in seconds, 30 unless changed.
 */
package org.jalrenor.xray.client.models.config;

import lombok.Data;

@Data
public class XrayHeartbeatConfig {
    private int delaySeconds = 30;
}
