/*
 * Policy refresh timing in seconds: an interval of 60 and a quiet period of 30 by default.
 */
package org.jalrenor.xray.client.models.config;

import lombok.Data;

@Data
public class XrayRepositoriesPoliciesConfig {
    private long updateIntervalSeconds = 60;
    private long updateQuietPeriodSeconds = 30;
}
