/*
 * Declares the curation service: the supported package list, a package's permit status fetched
 * live or answered through a status cache, clearing that cache, posting an event, and filtering a
 * version list down to the permitted versions. In CurationTest a status-cache miss answers
 * permitted without any request, and two supported-package calls make one request.
 */
package org.jalrenor.xray.client.curation;

import org.jalrenor.xray.client.models.curation.CurationPackageStatusRequest;
import org.jalrenor.xray.client.models.curation.CurationPackageStatusResponse;
import org.jalrenor.xray.client.models.curation.CurationSupportedPackagesResponse;
import org.jalrenor.xray.client.models.curation.event.CurationEventRequest;
import org.jalrenor.xray.client.models.curation.event.CurationEventResponse;
import org.jalrenor.xray.client.models.curation.repoindex.CurationRepoIndexRequest;
import org.jalrenor.xray.client.models.curation.repoindex.CurationRepoIndexResponse;

public interface CurationHandler {
    CurationSupportedPackagesResponse getSupportedPackages();

    CurationPackageStatusResponse getPackageStatus(CurationPackageStatusRequest packageStatusRequest);

    CurationPackageStatusResponse getPackageStatusFromCache(CurationPackageStatusRequest packageStatusRequest);

    void invalidatePackageStatusCache();

    CurationEventResponse sendEvent(CurationEventRequest repoEventRequest);

    CurationRepoIndexResponse filterBlockedVersions(CurationRepoIndexRequest curationRequest);
}
