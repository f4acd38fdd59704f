/*
 * Declares supported-type checks by repository type and by path, extension sets per type split
 * into whole-file or suffix entries, and cache reset, reload and emptiness checks.
 */
package org.jalrenor.xray.client.support;

import java.util.Set;

import org.jalrenor.xray.client.models.config.XraySupportedTypesConfig;

public interface XraySupportedTypesHandler {
    boolean isArtifactSupportedByXray(String repoType, String path);

    boolean isRepoTypeSupportedByXray(String repoType);

    Set<String> getXraySupportedExtensionsPerRepoType(String repoType, boolean file) throws IllegalArgumentException;

    void reset(boolean shouldReload);

    void reloadConfig(XraySupportedTypesConfig config);

    boolean isEmpty(boolean printLog);

    boolean reloadSupportedTypesCache(boolean isAlive);
}
