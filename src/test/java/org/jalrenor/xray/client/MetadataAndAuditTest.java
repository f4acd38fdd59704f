/*
 * Covers artifact metadata, artifact summary and npm audit calls on XrayClient against
 * XrayStandInServer. Metadata for the blocked jar is shown to fill the download-status cache. The
 * summary is checked both in its expected form and with altered server data that the client
 * reports as a failure. npm audit is checked in its full, quick and bulk forms, and for the null
 * it returns before the heartbeat starts.
 */
package org.jalrenor.xray.client;

import static org.jalrenor.xray.client.StandIn.BLOCKED_JAR;
import static org.jalrenor.xray.client.StandIn.CLEAN_JAR;
import static org.jalrenor.xray.client.StandIn.MAVEN_REPO;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.jalrenor.xray.client.models.audit.XrayNpmAuditRequest;
import org.jalrenor.xray.client.models.metadata.ArtifactMetadataRequest;
import org.jalrenor.xray.client.models.metadata.ArtifactMetadataResponse;
import org.jalrenor.xray.client.models.metadata.ArtifactSummaryRequest;
import org.jalrenor.xray.client.models.metadata.ArtifactSummaryResponse;
import org.jalrenor.xray.standin.XrayStandInServer;
import org.junit.jupiter.api.Test;

class MetadataAndAuditTest {

    /**
     * Both jar paths are prefixed with the repo, matching the keys that getViolations returns.
     */
    private static ArtifactSummaryRequest summaryRequest() {
        ArtifactSummaryRequest request = new ArtifactSummaryRequest();
        request.setRepoType("maven");
        request.setPaths(List.of(MAVEN_REPO + "/" + BLOCKED_JAR, MAVEN_REPO + "/" + CLEAN_JAR));
        return request;
    }

    @Test
    void metadataRecordsTheDownloadStatusAndSummaryGivesViolations() {
        XrayStandInServer server = StandIn.start();
        XrayClient client = StandIn.client(server.url(), StandIn.config());
        client.heartbeat().start();
        ArtifactMetadataRequest request = new ArtifactMetadataRequest();
        request.setRepo(MAVEN_REPO);
        request.setPath(BLOCKED_JAR);
        // The hash is copied from statusRequest, so the metadata request carries the same "sha-"
        // value the later status lookup uses.
        request.setSha256(StandIn.statusRequest(BLOCKED_JAR).getSha256());
        request.setRepoType("maven");

        ArtifactMetadataResponse metadata = client.artifactMetadata().getArtifactMetadata(request);
        assertTrue(metadata.requestSucceeded());
        assertTrue(metadata.getArtifactDownloadStatus().getDownloadBlocked());
        // The received count is taken after the metadata call. The following non-forced status
        // lookup adds no request, so the metadata response has already put the blocked status in
        // the cache.
        int calls = server.received().size();
        assertTrue(client.downloadStatus().getDownloadStatus(StandIn.statusRequest(BLOCKED_JAR), false).getDownloadBlocked());
        assertEquals(calls, server.received().size());

        ArtifactSummaryResponse summary = client.artifactMetadata().getArtifactSummary(summaryRequest());
        assertTrue(summary.requestSucceeded(), summary.statusMessage());
        assertTrue(summary.getViolations().get(MAVEN_REPO + "/" + BLOCKED_JAR).get(0).startsWith("CVE-2021-44228"));
        // The clean jar maps to an empty list rather than being absent.
        assertEquals(List.of(), summary.getViolations().get(MAVEN_REPO + "/" + CLEAN_JAR));
        client.close();
        server.stop();
    }

    @Test
    void summaryInAnUnexpectedFormIsAnIncompatibleXrayVersion() {
        // Adds to the first entry of the stub's artifacts a violations array holding an object
        // with a summary field. The client does not throw on this shape; it returns an
        // unsuccessful response with "Incompatible Xray version".
        XrayStandInServer server = StandIn.start(data -> ((ObjectNode) data.path("artifacts").get(0))
                .putArray("violations").addObject().put("summary", "CVE-2021-44228"));
        XrayClient client = StandIn.client(server.url(), StandIn.config());
        client.heartbeat().start();

        ArtifactSummaryResponse summary = client.artifactMetadata().getArtifactSummary(summaryRequest());

        assertFalse(summary.requestSucceeded());
        assertEquals("Incompatible Xray version", summary.statusMessage());
        client.close();
        server.stop();
    }

    @Test
    void npmAuditSingleAndBulkReturnAdvisoriesAndNullWhileXrayIsUnavailable() throws Exception {
        XrayStandInServer server = StandIn.start();
        XrayClient client = StandIn.client(server.url(), StandIn.config());
        XrayNpmAuditRequest request = new XrayNpmAuditRequest();
        // Of the two dependencies, only minimist gets an advisory in the full audit, and lodash
        // maps to an empty array in the bulk form.
        request.setDependencies(Map.of("minimist", "1.2.5", "lodash", "4.17.21"));
        // Before the heartbeat starts, audit returns null instead of a response.
        assertNull(client.npmAudit().audit(request));
        client.heartbeat().start();
        ObjectMapper mapper = new ObjectMapper();

        try (CloseableHttpResponse full = client.npmAudit().audit(request)) {
            assertEquals(200, full.getStatusLine().getStatusCode());
            JsonNode advisories = mapper.readTree(full.getEntity().getContent()).path("advisories");
            assertEquals(1, advisories.size());
            assertEquals("Prototype pollution in minimist", advisories.get(0).path("title").asText());
        }
        // In quick mode the advisory keeps its severity but has no title field.
        request.setQuick(true);
        try (CloseableHttpResponse quick = client.npmAudit().audit(request)) {
            JsonNode advisory = mapper.readTree(quick.getEntity().getContent()).path("advisories").get(0);
            assertEquals("critical", advisory.path("severity").asText());
            assertTrue(advisory.path("title").isMissingNode());
        }
        // The bulk form, with the second argument true, returns an object keyed by package name.
        // quick is still set from the step above.
        try (CloseableHttpResponse bulk = client.npmAudit().audit(request, true)) {
            JsonNode byPackage = mapper.readTree(bulk.getEntity().getContent());
            assertEquals("minimist", byPackage.path("minimist").get(0).path("module_name").asText());
            assertEquals(0, byPackage.path("lodash").size());
        }
        client.close();
        server.stop();
    }
}
