/*
 * Checks how the download-status handler of an XrayClient answers blocked, clean, unscanned,
 * folder and unsupported artifacts, and how it answers when Xray counts as unavailable. Each test
 * builds its own client from StandIn helpers. The first two tests start the heartbeat before
 * asking; the third leaves it stopped. Requests to the status endpoint are counted from what
 * XrayStandInServer recorded, which tells cached answers apart from real calls.
 */
package org.jalrenor.xray.client;

import static org.jalrenor.xray.client.StandIn.BLOCKED_JAR;
import static org.jalrenor.xray.client.StandIn.CLEAN_JAR;
import static org.jalrenor.xray.client.StandIn.statusRequest;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.jalrenor.xray.client.block.XrayDownloadStatusHandler;
import org.jalrenor.xray.client.models.config.XrayConfig;
import org.jalrenor.xray.client.models.status.ArtifactDownloadStatus;
import org.jalrenor.xray.client.models.status.ArtifactDownloadStatusRequest;
import org.jalrenor.xray.client.models.status.XrayNotAvailableMode;
import org.jalrenor.xray.standin.XrayStandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DownloadStatusTest {
    private static final String STATUS_PATH = "/api/v1/artifactBlockedStatus";
    /**
     * JUnit Jupiter makes one instance of the class for each test method by default, so every test
     * gets a freshly started server, and stopServer stops it afterwards.
     */
    private final XrayStandInServer server = StandIn.start();

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /**
     * Only paths equal to STATUS_PATH are counted, so token and heartbeat requests the server also
     * recorded do not change the numbers the tests compare.
     */
    private long statusCalls() {
        return StandIn.paths(server).stream().filter(STATUS_PATH::equals).count();
    }

    @Test
    void blockedCleanUnscannedAndFolderStatusesThenUnblock() {
        XrayClient client = StandIn.client(server.url(), StandIn.config());
        // The handler only asks the server once the heartbeat has started; the third test shows
        // the answers it gives without one.
        client.heartbeat().start();
        XrayDownloadStatusHandler statuses = client.downloadStatus();

        ArtifactDownloadStatus blocked = statuses.getDownloadStatus(statusRequest(BLOCKED_JAR), false);
        assertTrue(blocked.getDownloadBlocked());
        assertTrue(blocked.getDownloadBlockReason().startsWith("CVE-2021-44228"));
        assertFalse(statuses.getDownloadStatus(statusRequest(CLEAN_JAR), false).getDownloadBlocked());
        // This path has no entry in the server data, and it comes back blocked with the reason
        // "Artifact not yet scanned".
        ArtifactDownloadStatus unscanned = statuses.getDownloadStatus(statusRequest("org/new/new-1.0.jar"), false);
        assertTrue(unscanned.getDownloadBlocked());
        assertEquals("Artifact not yet scanned", unscanned.getDownloadBlockReason());
        ArtifactDownloadStatusRequest folder = statusRequest("org/log4j");
        // Marked as a folder, org/log4j is blocked while the blocked jar under it is blocked. Once
        // that jar is unblocked, the same folder request is no longer blocked.
        folder.setIsFolder(true);
        assertTrue(statuses.getDownloadStatus(folder, false).getDownloadBlocked());

        assertTrue(statuses.unblockArtifact(statusRequest(BLOCKED_JAR)).requestSucceeded());
        // forceUpdate true skips the blocked answer cached above, so this result comes from the
        // server after the unblock.
        assertFalse(statuses.getDownloadStatus(statusRequest(BLOCKED_JAR), true).getDownloadBlocked());
        assertFalse(statuses.getDownloadStatus(folder, false).getDownloadBlocked());
        // An unscanned path can be unblocked as well, and it is then reported as not blocked.
        assertTrue(statuses.unblockArtifact(statusRequest("org/new/new-1.0.jar")).requestSucceeded());
        assertFalse(statuses.getDownloadStatus(statusRequest("org/new/new-1.0.jar"), false).getDownloadBlocked());
        client.close();
    }

    @Test
    void cachedAnswerIsReusedUntilForceUpdateAndUnsupportedTypesAreNotAsked() {
        XrayClient client = StandIn.client(server.url(), StandIn.config());
        client.heartbeat().start();
        XrayDownloadStatusHandler statuses = client.downloadStatus();

        // The first lookup reaches the server. The repeated one, with forceUpdate false, is
        // answered from cache, so the count stays at one.
        statuses.getDownloadStatus(statusRequest(BLOCKED_JAR), false);
        assertTrue(statuses.getDownloadStatus(statusRequest(BLOCKED_JAR), false).getDownloadBlocked());
        assertEquals(1, statusCalls());
        // Forcing the lookup asks the server again even though the answer is cached, so the count
        // rises from one to two.
        assertTrue(statuses.getDownloadStatus(statusRequest(BLOCKED_JAR), true).getDownloadBlocked());
        assertEquals(2, statusCalls());

        // A .txt path is answered locally as not blocked with "Artifact not supported by Xray".
        // The count stays at two, so this lookup sent no request.
        ArtifactDownloadStatus unsupported = statuses.getDownloadStatus(statusRequest("org/a/readme.txt"), false);
        assertFalse(unsupported.getDownloadBlocked());
        assertEquals("Artifact not supported by Xray", unsupported.getDownloadBlockReason());
        assertEquals(2, statusCalls());

        // reset empties the cache. The next non-forced lookup of the same jar then reaches the
        // server again, so the count goes from 2 to 3.
        statuses.reset();
        statuses.getDownloadStatus(statusRequest(BLOCKED_JAR), false);
        assertEquals(3, statusCalls());
        client.close();
    }

    @Test
    void withoutHeartbeatTheNotAvailableModeDecides() {
        XrayConfig config = StandIn.config();
        config.getArtifactDownloadConfig().setBlockOnError(true);
        // No heartbeat is started, so Xray counts as unavailable and the request's
        // XrayNotAvailableMode decides each answer. The zero call count at the end confirms that
        // none of these answers came from the server.
        XrayClient client = StandIn.client(server.url(), config);
        ArtifactDownloadStatusRequest request = statusRequest(CLEAN_JAR);

        // BLOCK gives a blocked answer with the reason "Unspecified error occurred."; ALLOW then
        // lets the same request through.
        request.setXrayNotAvailableMode(XrayNotAvailableMode.BLOCK);
        ArtifactDownloadStatus status = client.downloadStatus().getDownloadStatus(request, false);
        assertTrue(status.getDownloadBlocked());
        assertEquals("Unspecified error occurred.", status.getDownloadBlockReason());
        request.setXrayNotAvailableMode(XrayNotAvailableMode.ALLOW);
        assertFalse(client.downloadStatus().getDownloadStatus(request, false).getDownloadBlocked());
        // With blockOnError true, USE_SYSTEM_PROPERTY blocks; after blockOnError is set to false
        // and reloaded, the same mode allows.
        request.setXrayNotAvailableMode(XrayNotAvailableMode.USE_SYSTEM_PROPERTY);
        assertTrue(client.downloadStatus().getDownloadStatus(request, false).getDownloadBlocked());

        config.getArtifactDownloadConfig().setBlockOnError(false);
        // reloadConfig hands the changed download config to the handler.
        client.downloadStatus().reloadConfig(config.getArtifactDownloadConfig());
        assertFalse(client.downloadStatus().getDownloadStatus(request, false).getDownloadBlocked());
        // Unblocking also fails while Xray is unavailable.
        assertFalse(client.downloadStatus().unblockArtifact(request).requestSucceeded());
        assertEquals(0, statusCalls());
        client.close();
    }
}
