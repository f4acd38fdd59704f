/*
 * Declares the v2 release bundle calls, both keyed by bundle name and version. index reports its
 * outcome through the response's base status, while status may also throw HttpResponseException on
 * an HTTP failure.
 */
package org.jalrenor.xray.client.releasebundle.v2;

import org.apache.http.client.HttpResponseException;
import org.jalrenor.xray.client.models.releasebundle.v2.ReleaseBundleV2IndexRequest;
import org.jalrenor.xray.client.models.releasebundle.v2.ReleaseBundleV2IndexResponse;
import org.jalrenor.xray.client.models.releasebundle.v2.ReleaseBundleV2StatusRequest;
import org.jalrenor.xray.client.models.releasebundle.v2.ReleaseBundleV2StatusResponse;

public interface XrayReleaseBundleV2Handler {
    ReleaseBundleV2IndexResponse index(ReleaseBundleV2IndexRequest request);

    ReleaseBundleV2StatusResponse status(ReleaseBundleV2StatusRequest request) throws HttpResponseException;
}
