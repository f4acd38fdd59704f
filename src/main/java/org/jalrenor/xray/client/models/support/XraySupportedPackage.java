package org.jalrenor.xray.client.models.support;

import lombok.Data;

/**
 * A file entry matches a whole file name, any other entry a file name suffix.
 */
@Data
public class XraySupportedPackage {
    private String extension;
    private boolean file;
}
