/*
 * Decides whether a reported server version string meets a minimum, by default
 * XRAY_MINIMAL_VERSION. Any prefix up to the first slash is dropped. A few known forms are then
 * rejected or accepted by text match, and only the rest is parsed as a semantic version and
 * compared.
 */
package org.jalrenor.xray.client.utils;

import com.github.zafarkhaja.semver.UnexpectedCharacterException;
import com.github.zafarkhaja.semver.Version;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public final class XrayVersionCheckHelper {

    public static boolean isXrayVersionValid(String xrayVersion) {
        return isXrayVersionValidAfter(xrayVersion, XrayClientConstants.XRAY_MINIMAL_VERSION);
    }

    public static boolean isXrayVersionValidAfter(String xrayVersion, Version minimalVersion) {
        if (StringUtils.isBlank(xrayVersion)) {
            return false;
        }

        if (xrayVersion.contains("/")) {
            xrayVersion = StringUtils.substringAfter(xrayVersion, "/");
        }

        // Checked before the accept list below, so '2.x-SNAPSHOT' is rejected even though it
        // contains '.x-'.
        if (StringUtils.equals(xrayVersion, XrayClientConstants.VERSION_UNAVAILABLE) || StringUtils.startsWith(xrayVersion, "1.x-") || StringUtils.startsWith(xrayVersion, "2.x-")) {
            return false;
        }

        // Any text containing the minimum, such as '3.0.0-rc1' with the default, or containing one
        // of these markers is accepted without parsing.
        if (StringUtils.contains(xrayVersion, minimalVersion.toString()) ||
                StringUtils.contains(xrayVersion, XrayClientConstants.VERSION_UNKNOWN) ||
                StringUtils.startsWith(xrayVersion, "3.x") ||
                StringUtils.contains(xrayVersion, ".x-") ||
                StringUtils.contains(xrayVersion, "feature") ||
                StringUtils.contains(xrayVersion, "master") ||
                StringUtils.contains(xrayVersion, "milestone") ||
                StringUtils.contains(xrayVersion, "bugfix")) {
            return true;
        }

        // For example, 'xray/3.5.2' became '3.5.2' above, and 3.5.2 >= 3.0.0 gives true; '2.9.0'
        // gives false.
        try {
            Version newVersion = Version.valueOf(xrayVersion);
            return newVersion.greaterThanOrEqualTo(minimalVersion);
        } catch (UnexpectedCharacterException e) {
            log.debug("", e);
            return false;
        }
    }

    private XrayVersionCheckHelper() {
        // Prevent external instantiation
    }
}
