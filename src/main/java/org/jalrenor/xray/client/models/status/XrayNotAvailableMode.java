package org.jalrenor.xray.client.models.status;

import lombok.Getter;

/**
 * Whether a download is blocked when Xray can't be asked. USE_SYSTEM_PROPERTY defers to the
 * configured blockOnError. The log message is an slf4j pattern that takes the artifact's path.
 */
public enum XrayNotAvailableMode {
    USE_SYSTEM_PROPERTY(false, "Xray is not available, blocking download of {} as blockOnError is set"),
    BLOCK(true, "Xray is not available, blocking download of {}"),
    ALLOW(false, "Xray is not available, allowing download of {}");

    private final boolean block;
    @Getter
    private final String logMessage;

    XrayNotAvailableMode(boolean block, String logMessage) {
        this.block = block;
        this.logMessage = logMessage;
    }

    public boolean getBlock() {
        return block;
    }
}
