/*
 * Shared fixed values for the client: the lowest accepted server version, placeholder version
 * texts, REST endpoint paths, block-reason messages, a header name and a query parameter name.
 */
package org.jalrenor.xray.client.utils;

import com.github.zafarkhaja.semver.Version;

public interface XrayClientConstants {
    /**
     * Default minimum used by XrayVersionCheckHelper.isXrayVersionValid.
     */
    Version XRAY_MINIMAL_VERSION = Version.valueOf("3.0.0");

    /**
     * An exact match makes the version check fail, while VERSION_UNKNOWN anywhere in the string
     * makes it pass.
     */
    String VERSION_UNAVAILABLE = "Unavailable";
    String VERSION_UNKNOWN = "Unknown";

    String ENDPOINT_INDEX_EVENTS = "/api/v1/index";
    /**
     * The trailing slash lets a following path segment be appended directly.
     */
    String ENDPOINT_INDEX_REPO_EVENTS = "/api/v1/index/repository/";
    String ENDPOINT_SCAN_BUILD = "/api/v1/scanBuild";
    String ENDPOINT_BLOCK_DOWNLOAD = "/api/v1/artifactBlockedStatus";
    String ENDPOINT_UNBLOCK_ARTIFACT = "/api/v1/unblockArtifact";
    String ENDPOINT_ARTIFACT_METADATA = "/api/v1/artifactDetails";
    String ENDPOINT_NPM_AUDIT = "/api/v1/audit/npm";
    /**
     * Resolves to '/api/v1/audit/npm/bulk'.
     */
    String ENDPOINT_NPM_AUDIT_BULK = ENDPOINT_NPM_AUDIT + "/bulk";
    String ENDPOINT_ARTIFACT_SUMMARY = "/api/v1/artifactViolations";
    /**
     * Fetched by the supported-types handler on each reload that reaches the server.
     */
    String ENDPOINT_SUPPORTED_TYPES = "/api/v1/supportedTechnologies";
    String ENDPOINT_REPOSITORIES_POLICIES = "/api/v1/repositoriesPolicies";
    String ENDPOINT_TOKEN = "/api/v1/auth/token";
    String ENDPOINT_VERSION_INFO = "/api/v1/system/version";
    String ENDPOINT_INDEXED_REPOSITORIES = "/api/v1/binMgr/indexed/repositories";
    String ENDPOINT_RELEASE_BUNDLE_STATUS = "/api/v1/releaseBundleStatus";
    String ENDPOINT_RELEASE_BUNDLE_V2_STATUS = "/api/v1/releaseBundleV2Status";

    String ENDPOINT_CURATION_SUPPORTED_PACKAGES = "/api/v1/curation/supported_packages";
    String ENDPOINT_CURATION_PACKAGE_STATUS = "/api/v1/curation/package_status";
    String ENDPOINT_CURATION_REPO_INDEX = "/api/v1/curation/curate_index_versions";
    
    String ARTIFACT_BLOCKED_UNSCANNED = "Artifact not yet scanned";
    String ARTIFACT_BLOCKED_UNSUPPORTED_TYPE = "Artifact not supported by Xray";
    String ARTIFACT_BLOCKED_UNSPECIFIED_ERR = "Unspecified error occurred.";
    String X_XRAY_LICENSE_HEADER = "X-Xray-License";
    String ARTIFACTORY_ID_QUERY_PARAM = "artifactoryId";
}
