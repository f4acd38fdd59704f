/*
 * Tests the repository side of XrayClient: updating indexed repositories, sending repository
 * events, and the repositories-policies handler. policyCalls counts requests to the policies
 * endpoint. awaitPolicies polls for the fetches that policies.start() runs in the background, and
 * then checks the exact count. Each test creates and stops its own server and client.
 */
package org.jalrenor.xray.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.jalrenor.xray.client.models.config.XrayConfig;
import org.jalrenor.xray.client.models.event.IndexRepoRequest;
import org.jalrenor.xray.client.repositories.dto.ReposDiffReport;
import org.jalrenor.xray.client.repositories.policies.XrayRepositoriesPoliciesHandler;
import org.jalrenor.xray.standin.XrayStandInServer;
import org.junit.jupiter.api.Test;

class RepositoriesTest {
    private static final String POLICIES_PATH = "/api/v1/repositoriesPolicies";

    private static long policyCalls(XrayStandInServer server) {
        return StandIn.paths(server).stream().filter(POLICIES_PATH::equals).count();
    }

    /**
     * Waits at most 50 times 100 ms, five seconds in all. It ends early once the server has seen
     * at least calls policy requests and policies mode is enabled. The closing exact-count
     * assertion also fails if an extra fetch happened meanwhile.
     */
    private static void awaitPolicies(XrayStandInServer server, XrayRepositoriesPoliciesHandler policies, long calls)
            throws InterruptedException {
        for (int i = 0; i < 50 && (policyCalls(server) < calls || policies.isPoliciesModeDisabled()); i++) {
            Thread.sleep(100);
        }
        assertEquals(calls, policyCalls(server));
    }

    @Test
    void indexedRepositoriesAreUpdatedAndRepositoryEventsAccepted() {
        XrayStandInServer server = StandIn.start();
        XrayClient client = StandIn.client(server.url(), StandIn.config());
        ReposDiffReport diff = new ReposDiffReport();
        diff.setAdded(List.of("libs-release", "npm-remote"));
        // Before the heartbeat starts, the update returns false.
        assertFalse(client.getRepositoriesEvents().updateIndexedRepositories(diff));
        client.heartbeat().start();

        assertTrue(client.getRepositoriesEvents().updateIndexedRepositories(diff));
        assertEquals(Set.of("libs-release", "npm-remote"), server.indexedRepositories());
        diff.setAdded(List.of());
        diff.setRemoved(List.of("npm-remote"));
        // After npm-remote is removed and the repo event adds docker-local, the server's indexed
        // set becomes libs-release and docker-local.
        assertTrue(client.getRepositoriesEvents().updateIndexedRepositories(diff));
        IndexRepoRequest repoEvent = new IndexRepoRequest();
        repoEvent.setRepoKey("docker-local");
        assertEquals(200, client.events().sendRepoEvent(repoEvent).getStatusCode());
        assertEquals(Set.of("libs-release", "docker-local"), server.indexedRepositories());
        client.close();
        server.stop();
    }

    @Test
    void resetFetchesThePoliciesOfTheConfiguredArtifactory() {
        XrayStandInServer server = StandIn.start();
        XrayClient client = StandIn.client(server.url(), StandIn.config());
        client.heartbeat().start();
        XrayRepositoriesPoliciesHandler policies = client.repositoriesPolicies();
        // Policies mode stays disabled until policies are fetched, here by reset.
        assertTrue(policies.isPoliciesModeDisabled());

        policies.reset();

        assertFalse(policies.isPoliciesModeDisabled());
        assertTrue(policies.getRepositoryPolicySettings("libs-release").isBlockUnscannedDownloadEnabled());
        assertFalse(policies.getRepositoryPolicySettings("npm-remote").isBlockDownloadEnabled());
        // docker-local has no policy in the fetched data, so its settings are null.
        assertNull(policies.getRepositoryPolicySettings("docker-local"));
        client.close();
        server.stop();
    }

    @Test
    void xrayBelowThreeFourHasNoPolicies() {
        XrayStandInServer server = StandIn.start(data -> data.put("xrayVersion", "3.3.9"));
        XrayClient client = StandIn.client(server.url(), StandIn.config());
        client.heartbeat().start();
        // The heartbeat accepts 3.3.9, yet reset below sends no policy request and the mode stays
        // disabled.
        assertTrue(client.heartbeat().canExecute());

        client.repositoriesPolicies().reset();

        assertTrue(client.repositoriesPolicies().isPoliciesModeDisabled());
        assertEquals(0, policyCalls(server));
        client.close();
        server.stop();
    }

    @Test
    void quietPeriodSkipsAnUpdateAndStopThenStartFetchesAgain() throws Exception {
        XrayStandInServer server = StandIn.start();
        XrayConfig config = StandIn.config();
        config.getHeartbeatConfig().setDelaySeconds(1);
        XrayClient client = StandIn.client(server.url(), config);
        client.heartbeat().start();
        XrayRepositoriesPoliciesHandler policies = client.repositoriesPolicies();

        policies.start();
        awaitPolicies(server, policies, 1);
        // A direct update right after the background fetch sends nothing, so the count stays at
        // one.
        policies.updateRepositoriesPoliciesCache();
        assertEquals(1, policyCalls(server));

        // stop disables policies mode. start runs a new fetch, and the count reaches two.
        policies.stop();
        assertTrue(policies.isPoliciesModeDisabled());
        policies.start();
        awaitPolicies(server, policies, 2);
        assertFalse(policies.isPoliciesModeDisabled());
        client.close();
        server.stop();
    }
}
