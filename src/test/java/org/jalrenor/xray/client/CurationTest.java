/*
 * Checks the curation handler against a local XrayStandInServer by reading back the requests the
 * server records. It covers caching of supported packages, which caller headers reach the server,
 * how the package status cache answers, version filtering and events, and retries and caching when
 * the curation service fails. calls counts recorded requests by path and last returns the newest
 * one, so each last() check must come right after the call it inspects.
 */
package org.jalrenor.xray.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.digest.DigestUtils;
import org.jalrenor.client.util.ServicelistLoader;
import org.jalrenor.xray.client.curation.CurationHandler;
import org.jalrenor.xray.client.models.config.XrayConfig;
import org.jalrenor.xray.client.models.curation.CurationPackageStatusRequest;
import org.jalrenor.xray.client.models.curation.CurationPackageStatusResponse;
import org.jalrenor.xray.client.models.curation.event.CurationEventRequest;
import org.jalrenor.xray.client.models.curation.repoindex.CurationRepoIndexRequest;
import org.jalrenor.xray.client.models.curation.repoindex.CurationRepoIndexResponse;
import org.jalrenor.xray.standin.XrayStandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CurationTest {
    private static final String PACKAGE_STATUS_PATH = "/api/v1/curation/package_status";
    /**
     * JUnit builds a new test instance per test method, so each test gets its own server, which
     * stopServer stops afterwards.
     */
    private final XrayStandInServer server = StandIn.start();
    private final ObjectMapper mapper = new ObjectMapper();

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /**
     * Every status request uses the repository npm-remote; only the package URL and the user vary.
     */
    private static CurationPackageStatusRequest packageRequest(String packageUrl, String user) {
        CurationPackageStatusRequest request = new CurationPackageStatusRequest();
        request.setRepoKey("npm-remote");
        request.setPackageUrl(packageUrl);
        request.setUser(user);
        return request;
    }

    private long calls(String path) {
        return StandIn.paths(server).stream().filter(path::equals).count();
    }

    private XrayStandInServer.Received last() {
        return server.received().get(server.received().size() - 1);
    }

    @Test
    void supportedPackagesAreCached() {
        XrayClient client = StandIn.client(server.url(), StandIn.config());

        assertEquals(List.of("npm", "maven", "pypi"), client.curation().getSupportedPackages().getSupportedPackages());
        assertEquals(List.of("npm", "maven", "pypi"), client.curation().getSupportedPackages().getSupportedPackages());
        // One request for two calls: the second list came from the handler's cache.
        assertEquals(1, calls("/api/v1/curation/supported_packages"));
        client.close();
    }

    @Test
    void packageStatusForwardsOnlyCurationHeadersAndIsReplayedFromCache() throws Exception {
        XrayClient client = StandIn.client(server.url(), StandIn.config());
        CurationHandler curation = client.curation();
        assertTrue(curation.getPackageStatus(packageRequest("lodash/-/lodash-4.17.21.tgz", "alice")).isPermitted());
        CurationPackageStatusRequest blocked = packageRequest("lodash/-/lodash-4.17.20.tgz", "alice");
        blocked.setRequestHeaders(Map.of("X-Artifactory-Curation-Request-Waiver", "true", "Cookie", "session=1"));

        CurationPackageStatusResponse response = curation.getPackageStatus(blocked);

        assertTrue(response.requestSucceeded());
        assertFalse(response.isPermitted());
        assertEquals("Blocked by policy: malicious package", response.getReason());
        assertEquals(List.of("true"), last().headers().get("X-Artifactory-Curation-Request-Waiver"));
        // The Cookie header is not forwarded, and its value is absent from the JSON body as well.
        assertNull(last().headers().get("Cookie"));
        assertFalse(last().body().contains("session=1"));

        // From the cache, bob's request for the blocked 4.17.20 still answers blocked, yet it adds
        // a third request carrying bob as user. left-pad, never asked, and 4.17.20 after
        // invalidatePackageStatusCache both answer permitted while the count stays at 3. A miss
        // therefore sends nothing and permits.
        assertFalse(curation.getPackageStatusFromCache(packageRequest("lodash/-/lodash-4.17.20.tgz", "bob")).isPermitted());
        assertEquals("bob", mapper.readTree(last().body()).path("user").asText());
        assertEquals(3, calls(PACKAGE_STATUS_PATH));
        assertTrue(curation.getPackageStatusFromCache(packageRequest("left-pad/-/left-pad-1.3.0.tgz", "bob")).isPermitted());
        curation.invalidatePackageStatusCache();
        assertTrue(curation.getPackageStatusFromCache(packageRequest("lodash/-/lodash-4.17.20.tgz", "bob")).isPermitted());
        assertEquals(3, calls(PACKAGE_STATUS_PATH));
        client.close();
    }

    @Test
    void eventsAndBlockedVersionFiltering() {
        XrayClient client = StandIn.client(server.url(), StandIn.config());
        CurationRepoIndexRequest index = new CurationRepoIndexRequest();
        index.setPackageName("lodash");
        index.setVersions(List.of("4.17.19", "4.17.20", "4.17.21"));
        CurationRepoIndexResponse filtered = client.curation().filterBlockedVersions(index);
        assertTrue(filtered.requestSucceeded(), filtered.statusMessage());
        assertEquals(List.of("4.17.19", "4.17.21"), filtered.getVersions());
        // The ETag header of the filtering request equals the SHA-256 hex digest of that request's
        // body.
        assertEquals(DigestUtils.sha256Hex(last().body()), last().headers().get("ETag").get(0));

        CurationEventRequest event = new CurationEventRequest();
        event.setEvent(Map.of("type", "waiver_granted", "packageName", "lodash", "version", "4.17.20"));
        assertTrue(client.curation().sendEvent(event).requestSucceeded());
        assertEquals(CurationEventRequest.CURATION_EVENTS_ENDPOINT, last().path());
        // After the waiver_granted event for lodash 4.17.20, the version the filter dropped now
        // comes back permitted.
        assertTrue(client.curation().getPackageStatus(packageRequest("lodash/-/lodash-4.17.20.tgz", "alice")).isPermitted());
        client.close();
    }

    @Test
    void failingCurationIsRetriedAndItsFailureNotCached() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        ServerSocket failing = StandIn.fixedReply(500, "Internal error", Map.of(), requests);
        XrayConfig config = StandIn.config();
        config.getCurationConfig().setPackageStatusMaxRetries(2);
        // Only the curation entry points at the failing socket, so curation calls get the 500
        // reply while the xray entry keeps the normal server.
        ServicelistLoader loader = new ServicelistLoader(Map.of("xray", server.url(), "curation", StandIn.url(failing)));
        XrayClient client = StandIn.client(loader, config);

        CurationPackageStatusResponse response = client.curation().getPackageStatus(packageRequest("lodash/-/lodash-4.17.21.tgz", "alice"));
        assertFalse(response.requestSucceeded());
        // Three requests: the first try plus the two configured retries.
        assertEquals(3, requests.get());
        // The failure was not cached: the cache lookup misses, answers permitted and sends
        // nothing.
        assertTrue(client.curation().getPackageStatusFromCache(packageRequest("lodash/-/lodash-4.17.21.tgz", "bob")).isPermitted());
        assertEquals(3, requests.get());

        assertNull(client.curation().getSupportedPackages().getSupportedPackages());
        assertNull(client.curation().getSupportedPackages().getSupportedPackages());
        // Five in all, 3 + 1 + 1, so each supported-packages call made exactly one request with no
        // retries, and its failure was not cached.
        assertEquals(5, requests.get());
        client.close();
        failing.close();
    }
}
