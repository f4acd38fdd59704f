/*
 * Release bundle cache: a size limit of 1000 and an expiry of 300 seconds by default.
 */
package org.jalrenor.xray.client.models.config;

import lombok.Data;

@Data
public class XrayReleaseBundleConfig {
    private long cacheMaxSize = 1000;
    private long cacheExpirationTimeSecs = 300;
}
