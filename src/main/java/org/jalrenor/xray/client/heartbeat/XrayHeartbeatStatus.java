/*
 * Immutable-version snapshot of one heartbeat result, built through XrayStatusBuilder, which
 * derives version validity once from liveness and the version string. The liveness and
 * offline-reason setters let the supported-types check mark a status offline after it is built.
 */
package org.jalrenor.xray.client.heartbeat;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.xray.client.utils.XrayVersionCheckHelper;

@Slf4j
@Getter
public class XrayHeartbeatStatus {

    private boolean isAlive;
    private boolean isVersionValid;
    private String offlineReason;
    /**
     * Final, while the other fields can change after construction through the setters.
     */
    private final String xrayVersion;

    XrayHeartbeatStatus(XrayStatusBuilder builder) {
        this.isAlive = builder.isAlive;
        this.isVersionValid = builder.isVersionValid;
        this.offlineReason = builder.offlineReason;
        this.xrayVersion = builder.xrayVersion;
    }

    public void setVersionValid(boolean versionValid) {
        isVersionValid = versionValid;
    }

    /**
     * Changes only this field; isVersionValid is not recomputed.
     */
    public void setIsAlive(boolean isAlive) {
        this.isAlive = isAlive;
    }

    public void setOfflineReason(String offlineReason) {
        this.offlineReason = offlineReason;
    }

    public static class XrayStatusBuilder {
        /**
         * Defaults to offline, so a builder that never calls isAlive produces a dead status.
         */
        private boolean isAlive = false;
        private boolean isVersionValid;
        private String offlineReason;
        private String xrayVersion;

        public XrayStatusBuilder isAlive(boolean isAlive) {
            this.isAlive = isAlive;
            return this;
        }

        public XrayStatusBuilder xrayVersion(String xrayVersion) {
            this.xrayVersion = xrayVersion;
            return this;
        }

        public XrayStatusBuilder offlineReason(String offlineReason) {
            this.offlineReason = offlineReason;
            return this;
        }

        private boolean isVersionValid() {
            // A status is version-valid only when alive, so any offline status reports invalid
            // regardless of version.
            return isAlive && XrayVersionCheckHelper.isXrayVersionValid(xrayVersion);
        }

        public XrayHeartbeatStatus build() {
            // Validity is computed once here from the values set so far, so setters must be called
            // before build.
            this.isVersionValid = isVersionValid();
            if (xrayVersion != null && !xrayVersion.isEmpty()) {
                log.debug("Xray server version is {}. Valid: {}", xrayVersion, isVersionValid);
            } else {
                log.debug("Xray server version is unavailable or incompatible");
            }
            return new XrayHeartbeatStatus(this);
        }
    }
}
