package org.jalrenor.xray.client;

import static org.jalrenor.xray.client.StandIn.BLOCKED_JAR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.ImmutableHttpProcessor;
import org.jalrenor.client.util.ServicelistLoader;
import org.jalrenor.xray.client.http.auth.XrayTokenClient;
import org.jalrenor.xray.client.models.config.XrayConfig;
import org.jalrenor.xray.client.models.event.IndexEventResponse;
import org.jalrenor.xray.client.models.event.IndexRepoRequest;
import org.jalrenor.xray.client.models.releasebundle.v2.ReleaseBundleV2IndexRequest;
import org.jalrenor.xray.client.models.status.ArtifactDownloadStatusRequest;
import org.jalrenor.xray.standin.XrayStandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class XrayClientTest {
    /**
     * The same property name the HTTP builder falls back on when it has no service loader. Setting
     * it points loaderless clients at a server.
     */
    private static final String ROUTER_URL = "jalrenor.router.url";
    /**
     * With a one-second lifetime, the server answers 401 to any token older than a second.
     */
    private final XrayStandInServer server = StandIn.start(data -> data.put("tokenLifetimeSeconds", 1));

    @AfterEach
    void stopServer() {
        server.stop();
        // Cleared so a later test doesn't inherit a URL set here.
        System.clearProperty(ROUTER_URL);
    }

    /**
     * Serves as the probe of whether a client can make an authenticated call to a live server.
     */
    private static IndexEventResponse repoEvent(XrayClient client) {
        IndexRepoRequest request = new IndexRepoRequest();
        request.setRepoKey("libs-release");
        return client.events().sendRepoEvent(request);
    }

    /**
     * Counts recorded calls to one exact path; for example, three constructors each logging in
     * once give 3 for the token path.
     */
    private long calls(String path) {
        return StandIn.paths(server).stream().filter(path::equals).count();
    }

    @Test
    void eachConstructorReachesTheServer() {
        XrayConfig config = StandIn.config();
        ServicelistLoader loader = StandIn.loader(server.url());
        // The first two constructors take no loader, so they reach the server through this
        // property.
        System.setProperty(ROUTER_URL, server.url());
        assertConnected(new XrayClientImpl(config));
        assertConnected(new XrayClientImpl(config, new XrayTokenClient(config)));
        // Switched to a dead URL, so the third client can only connect through the loader's URL.
        // This shows the loader wins over the property.
        System.setProperty(ROUTER_URL, StandIn.unreachableUrl());
        assertConnected(new XrayClientImpl(config, new XrayTokenClient(config, loader), loader));
        // One login per constructed client.
        assertEquals(3, calls("/api/v1/auth/token"));
    }

    /**
     * The offline reason becomes the failure message. Closing the client keeps one client's
     * threads from outliving its check.
     */
    private static void assertConnected(XrayClient client) {
        client.heartbeat().start();
        assertTrue(client.heartbeat().canExecute(), client.heartbeat().getOfflineReason());
        client.close();
    }

    @Test
    void reloadConfigTakesNewCredentialsHeartbeatDelayAndDownloadConfig() throws Exception {
        XrayClient client = StandIn.client(server.url(), StandIn.config());
        client.heartbeat().start();
        assertTrue(repoEvent(client).requestSucceeded());
        XrayConfig config = StandIn.config();
        config.setUserName("deployer");
        config.setPassword("deploy-secret");
        config.getHeartbeatConfig().setDelaySeconds(7);
        config.getArtifactDownloadConfig().setBlockOnError(true);

        client.reloadConfig(config);
        // 1200 ms outlasts the one-second token lifetime, so the token obtained before the reload
        // is refused with 401. The event below therefore needs a fresh login.
        Thread.sleep(1200);

        assertTrue(repoEvent(client).requestSucceeded());
        List<XrayStandInServer.Received> logins = server.received().stream()
                .filter(r -> r.path().equals("/api/v1/auth/token")).toList();
        // The newest login body must name the reloaded user, showing the new credentials were
        // used.
        assertEquals("deployer", new ObjectMapper().readTree(logins.get(logins.size() - 1).body()).path("name").asText());
        assertEquals(7, client.heartbeat().getConfig().getDelaySeconds());
        assertTrue(client.heartbeat().isAlive());
        client.heartbeat().stop();
        assertTrue(client.downloadStatus().getDownloadStatus(StandIn.statusRequest("org/x/x-1.jar"), false).getDownloadBlocked());
        client.close();
    }

    @Test
    void reloadWithALoaderMovesTheHandlersToTheNewServerAndCloseClosesThem() {
        XrayConfig config = StandIn.config();
        // The token client's loader points at the server while the client's own loader points
        // nowhere, so the first event can't reach Xray.
        XrayClient client = new XrayClientImpl(config, new XrayTokenClient(config, StandIn.loader(server.url())),
                StandIn.loader(StandIn.unreachableUrl()));
        assertFalse(repoEvent(client).requestSucceeded());

        // Reloading with a loader for the live server moves the handlers there.
        client.reloadConfig(config, StandIn.loader(server.url()));

        assertTrue(repoEvent(client).requestSucceeded());
        client.close();
        // After close, a call throws instead of returning a failed response.
        assertThrows(IllegalStateException.class, () -> repoEvent(client));
    }

    @Test
    void resetAllCachesAsksXrayAgainAndCloseStopsEverything() throws Exception {
        XrayConfig config = StandIn.config();
        // A one-second delay means a heartbeat still running would send requests during the 2.5 s
        // wait below.
        config.getHeartbeatConfig().setDelaySeconds(1);
        XrayClient client = StandIn.client(server.url(), config);
        client.heartbeat().start();
        client.repositoriesPolicies().start();
        ArtifactDownloadStatusRequest request = StandIn.statusRequest(BLOCKED_JAR);
        client.downloadStatus().getDownloadStatus(request, false);
        // Baselines are taken after start-up, so the checks below demand exactly one further fetch
        // of each, however many start-up made.
        long types = calls("/api/v1/supportedTechnologies");
        long policies = calls("/api/v1/repositoriesPolicies");

        client.resetAllCaches();
        // The same request again. Since the cache was reset, it reaches the server, giving two
        // status calls in all.
        client.downloadStatus().getDownloadStatus(request, false);

        assertEquals(2, calls("/api/v1/artifactBlockedStatus"));
        assertEquals(types + 1, calls("/api/v1/supportedTechnologies"));
        assertEquals(policies + 1, calls("/api/v1/repositoriesPolicies"));
        assertFalse(client.repositoriesPolicies().isPoliciesModeDisabled());

        client.close();
        assertFalse(client.heartbeat().isAlive());
        int seen = server.received().size();
        // 2.5 s spans more than two heartbeat periods, so an unchanged request count shows close
        // stopped all background calls.
        Thread.sleep(2500);
        assertEquals(seen, server.received().size());
        // A handler other than events also refuses once closed.
        assertThrows(IllegalStateException.class, () -> client.releaseBundlesV2().index(new ReleaseBundleV2IndexRequest()));
    }

    @Test
    void traceIdInterceptorsProcessorAndLatencyRecorderAreCalled() {
        AtomicInteger requestHook = new AtomicInteger();
        AtomicInteger responseHook = new AtomicInteger();
        AtomicInteger processor = new AtomicInteger();
        List<String> failedServices = new ArrayList<>();
        XrayConfig config = StandIn.config();
        config.setTraceIdSupplier(() -> "trace-17");
        config.setRequestInterceptors(List.of((HttpRequestInterceptor) (request, context) -> requestHook.incrementAndGet()));
        config.setResponseInterceptors(List.of((HttpResponseInterceptor) (response, context) -> responseHook.incrementAndGet()));
        // One request and one response interceptor in a single processor, so one exchange counts
        // twice here.
        config.setHttpProcessor(new ImmutableHttpProcessor(new HttpRequestInterceptor[] {(request, context) -> processor.incrementAndGet()},
                new HttpResponseInterceptor[] {(response, context) -> processor.incrementAndGet()}));
        // Only service names are kept. The checks below expect no entry for the successful call
        // and one per unreachable service, in call order.
        config.setExternalLatencyRecorder((service, millis) -> failedServices.add(service));
        String unreachable = StandIn.unreachableUrl();
        // The loader maps xray to the live server and curation to a dead URL, so one client can
        // hit a working and a failing service. The builder picks the service per request.
        XrayClient client = StandIn.client(new ServicelistLoader(Map.of("xray", server.url(), "curation", unreachable)), config);

        assertTrue(repoEvent(client).requestSucceeded());
        // Index 1 assumes exactly one recorded request comes before the event.
        assertEquals(List.of("trace-17"), server.received().get(1).headers().get("uber-trace-id"));
        // 1, 1, 2: the processor sees both the request and the response side of the traffic the
        // separate hooks see once each.
        assertEquals(List.of(1, 1, 2), List.of(requestHook.get(), responseHook.get(), processor.get()));
        assertTrue(failedServices.isEmpty());

        assertFalse(client.curation().getSupportedPackages().requestSucceeded());
        // A second client whose every service is dead, giving the "xray" entry after curation's.
        XrayClient offline = StandIn.client(unreachable, config);
        assertFalse(repoEvent(offline).requestSucceeded());
        assertEquals(List.of("curation", "xray"), failedServices);
        client.close();
        offline.close();
    }

    @Test
    void httpStatusesMapToResponseStatuses() throws Exception {
        // Each row holds the reply status, body and headers, then the expected message and code. A
        // 403 message depends on the license header. A JSON error field becomes the message with
        // the code kept (502 stays 502). A non-JSON 503 yields its first line behind a fixed
        // prefix and code 500.
        Object[][] cases = {
                {403, "{}", Map.of("X-Xray-License", "expired"), "Xray license is invalid or missing", 403},
                {403, "{}", Map.of(), "The Xray user lacks the permissions for this request", 403},
                {404, "{\"error\": \"No such repository\"}", Map.of(), "No such repository", 404},
                {503, "Service Unavailable\nretry later", Map.of(), "Got server error response from Xray: Service Unavailable", 500},
                {502, "{\"error\": \"Bad gateway upstream\"}", Map.of(), "Bad gateway upstream", 502},
        };
        for (Object[] c : cases) {
            @SuppressWarnings("unchecked")
            ServerSocket fixed = StandIn.fixedReply((int) c[0], (String) c[1], (Map<String, String>) c[2], new AtomicInteger());
            XrayClient client = StandIn.client(StandIn.url(fixed), StandIn.config());

            IndexEventResponse response = repoEvent(client);

            assertFalse(response.requestSucceeded());
            assertEquals(c[3], response.statusMessage());
            assertEquals(c[4], response.getStatusCode());
            // The client and the socket are both closed per row, so each row gets its own.
            client.close();
            fixed.close();
        }
    }
}
