package org.jalrenor.xray.client.models.config;

import lombok.Data;

/**
 * With no cache folder, supported types are neither saved nor read from a file.
 */
@Data
public class XraySupportedTypesConfig {
    private String cacheFolder;
}
