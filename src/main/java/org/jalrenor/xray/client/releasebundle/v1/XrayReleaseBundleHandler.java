/*
 * Declares the v1 release bundle status lookup by name and version; a failed HTTP answer may
 * surface as HttpResponseException.
 */
package org.jalrenor.xray.client.releasebundle.v1;

import org.apache.http.client.HttpResponseException;
import org.jalrenor.xray.client.models.releasebundle.v1.ReleaseBundleStatus;
import org.jalrenor.xray.client.models.releasebundle.v1.ReleaseBundleStatusRequest;

public interface XrayReleaseBundleHandler {
    ReleaseBundleStatus getReleaseBundleStatus(ReleaseBundleStatusRequest request) throws HttpResponseException;
}
