/*
 * Exercises the event, build-scan and release-bundle parts of XrayClient against an
 * XrayStandInServer. Both are created as fields, so JUnit's per-method instances give each test a
 * fresh pair, and stop closes them afterwards. Tests check what the client returns and also what
 * the server recorded: the body of the last received request, the received count that shows
 * caching, and server state after indexing. Build scans and their results come back as raw
 * CloseableHttpResponse objects that the test reads as JSON.
 */
package org.jalrenor.xray.client;

import static org.jalrenor.xray.client.StandIn.MAVEN_REPO;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.jalrenor.xray.client.models.build.ScanBuildRequest;
import org.jalrenor.xray.client.models.event.IndexEventRequest;
import org.jalrenor.xray.client.models.event.IndexEventResponse;
import org.jalrenor.xray.client.models.releasebundle.v1.ReleaseBundleStatusRequest;
import org.jalrenor.xray.client.models.releasebundle.v2.ReleaseBundleV2IndexRequest;
import org.jalrenor.xray.client.models.releasebundle.v2.ReleaseBundleV2StatusRequest;
import org.jalrenor.xray.standin.XrayStandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EventsAndReleaseBundlesTest {
    private final XrayStandInServer server = StandIn.start();
    private final XrayClient client = StandIn.client(server.url(), StandIn.config());
    private final ObjectMapper mapper = new ObjectMapper();

    @AfterEach
    void stop() {
        client.close();
        server.stop();
    }

    /**
     * Sets only the build name and number, which are all the scan requests below need.
     */
    private static ScanBuildRequest build(String name, String number) {
        ScanBuildRequest request = new ScanBuildRequest();
        request.setBuildName(name);
        request.setBuildNumber(number);
        return request;
    }

    @Test
    void indexEventWithItsTimeMakesTheArtifactScanned() throws Exception {
        // Status and event calls go to the server only once the heartbeat runs.
        client.heartbeat().start();
        String path = "org/new/new-1.0.jar";
        assertEquals("Artifact not yet scanned",
                client.downloadStatus().getDownloadStatus(StandIn.statusRequest(path), false).getDownloadBlockReason());
        IndexEventRequest event = new IndexEventRequest();
        event.setEventType("deploy");
        event.setRepoKey(MAVEN_REPO);
        event.setPath(path);
        event.setDownloadUrl("http://artifacts/" + MAVEN_REPO + "/" + path);

        // The second argument is sent as the eventTime field. The test reads the body of the last
        // request the server received and expects exactly 1765000000000 there.
        IndexEventResponse response = client.events().sendIndexEvent(event, 1765000000000L);

        assertEquals(200, response.getStatusCode());
        JsonNode sent = mapper.readTree(server.received().get(server.received().size() - 1).body());
        assertEquals(1765000000000L, sent.path("eventTime").asLong());
        // The forced lookup skips the "not yet scanned" answer cached at the start and finds the
        // indexed artifact not blocked.
        assertFalse(client.downloadStatus().getDownloadStatus(StandIn.statusRequest(path), true).getDownloadBlocked());
    }

    @Test
    void scanBuildStreamsTheBuildResult() throws Exception {
        // Before the heartbeat starts, scanBuildEvent returns null instead of a response.
        assertNull(client.events().scanBuildEvent(build("shop-service", "42")));
        client.heartbeat().start();

        // try-with-resources closes the response. Its body is the build result, with buildName and
        // a violations object keyed by repo-prefixed path.
        try (CloseableHttpResponse response = client.events().scanBuildEvent(build("shop-service", "42"))) {
            assertEquals(200, response.getStatusLine().getStatusCode());
            JsonNode result = mapper.readTree(response.getEntity().getContent());
            assertEquals("shop-service", result.path("buildName").asText());
            assertTrue(result.path("violations").has(MAVEN_REPO + "/org/log4j/log4j-core-2.14.1.jar"));
        }
        // An unknown build number comes back as a response with status 404, not as an exception.
        CloseableHttpResponse unknown = client.events().scanBuildEvent(build("shop-service", "43"));
        assertEquals(404, unknown.getStatusLine().getStatusCode());
    }

    @Test
    void releaseBundleStatusIsCachedAndUnknownBundleFails() throws Exception {
        ReleaseBundleStatusRequest request = new ReleaseBundleStatusRequest();
        request.setName("shop-release");
        request.setVersion("1.0.0");
        assertEquals("PASSED", client.releaseBundles().getReleaseBundleStatus(request).getStatus());
        // The snapshot of the received count shows that a second request object with equal name
        // and version sends nothing. The cache therefore matches on equal fields, not on the same
        // object.
        int calls = server.received().size();
        ReleaseBundleStatusRequest equal = new ReleaseBundleStatusRequest();
        equal.setName("shop-release");
        equal.setVersion("1.0.0");
        assertEquals("PASSED", client.releaseBundles().getReleaseBundleStatus(equal).getStatus());
        assertEquals(calls, server.received().size());

        // With the unknown version the cache has no entry, the server answers 500, and the client
        // throws HttpResponseException carrying that status.
        equal.setVersion("9.9.9");
        HttpResponseException failure = assertThrows(HttpResponseException.class,
                () -> client.releaseBundles().getReleaseBundleStatus(equal));
        assertEquals(500, failure.getStatusCode());
    }

    @Test
    void releaseBundleV2IsIndexedThenReadAsIndexed() throws Exception {
        ReleaseBundleV2StatusRequest status = new ReleaseBundleV2StatusRequest();
        status.setReleaseBundleV2Name("shop-release");
        status.setReleaseBundleV2Version("2.0.0");
        // Before indexing the bundle reads NOT_INDEXED. After index succeeds, the same status
        // request reads INDEXED, so the earlier answer is not reused.
        assertEquals("NOT_INDEXED", client.releaseBundlesV2().status(status).getStatus());
        ReleaseBundleV2IndexRequest index = new ReleaseBundleV2IndexRequest();
        index.setReleaseBundleV2Name("shop-release");
        index.setReleaseBundleV2Version("2.0.0");

        assertTrue(client.releaseBundlesV2().index(index).requestSucceeded());

        assertEquals("INDEXED", client.releaseBundlesV2().status(status).getStatus());
    }
}
