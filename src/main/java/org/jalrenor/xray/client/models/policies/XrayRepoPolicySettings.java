/*
 * Two flags per repository: one blocks downloads, the other blocks unscanned downloads.
 */
package org.jalrenor.xray.client.models.policies;

import lombok.Data;

@Data
public class XrayRepoPolicySettings {
    private boolean blockDownloadEnabled;
    private boolean blockUnscannedDownloadEnabled;
}
