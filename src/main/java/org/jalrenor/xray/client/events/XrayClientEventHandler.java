/*
 * Declares the indexing calls: an index event with a created value, a repository event, and a
 * build scan that returns the raw HTTP response instead of a parsed model.
 */
package org.jalrenor.xray.client.events;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.jalrenor.xray.client.models.build.ScanBuildRequest;
import org.jalrenor.xray.client.models.event.IndexEventRequest;
import org.jalrenor.xray.client.models.event.IndexEventResponse;
import org.jalrenor.xray.client.models.event.IndexRepoRequest;

public interface XrayClientEventHandler {
    IndexEventResponse sendIndexEvent(IndexEventRequest indexEvent, long created);

    IndexEventResponse sendRepoEvent(IndexRepoRequest indexRepoRequest);

    CloseableHttpResponse scanBuildEvent(ScanBuildRequest request);
}
