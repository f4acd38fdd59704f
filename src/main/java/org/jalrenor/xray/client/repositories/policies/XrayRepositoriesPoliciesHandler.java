/*
 * Declares the repository policy service: start and stop, per-repository settings lookup, a
 * policies-mode check, cache reset and refresh, and reload from its own timing config plus the
 * whole XrayConfig.
 */
package org.jalrenor.xray.client.repositories.policies;

import org.jalrenor.xray.client.models.config.XrayConfig;
import org.jalrenor.xray.client.models.config.XrayRepositoriesPoliciesConfig;
import org.jalrenor.xray.client.models.policies.XrayRepoPolicySettings;

public interface XrayRepositoriesPoliciesHandler {
    void start();

    void stop();

    boolean isPoliciesModeDisabled();

    XrayRepoPolicySettings getRepositoryPolicySettings(String repoKey);

    void reset();

    void reloadConfig(XrayRepositoriesPoliciesConfig config, XrayConfig xrayConfig);

    void updateRepositoriesPoliciesCache();
}
