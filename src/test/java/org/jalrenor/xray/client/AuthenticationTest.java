/*
 * Checks token authentication against a local XrayStandInServer by comparing the exact list of
 * request paths the server records. Any extra, missing or repeated login therefore shows as a list
 * mismatch. Each test sends the same repository index event through repoEvent. Server options,
 * here only tokenLifetimeSeconds, go in the map given to StandIn.start, and client options come
 * from StandIn.config.
 */
package org.jalrenor.xray.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jwt.JWTParser;

import java.util.List;

import org.jalrenor.xray.client.models.config.XrayConfig;
import org.jalrenor.xray.client.models.event.IndexEventResponse;
import org.jalrenor.xray.client.models.event.IndexRepoRequest;
import org.jalrenor.xray.standin.XrayStandInServer;
import org.junit.jupiter.api.Test;

class AuthenticationTest {

    private static IndexEventResponse repoEvent(XrayClient client) {
        IndexRepoRequest request = new IndexRepoRequest();
        request.setRepoKey("libs-release");
        return client.events().sendRepoEvent(request);
    }

    @Test
    void callCarriesBearerTokenOfTheConfiguredUser() throws Exception {
        XrayStandInServer server = StandIn.start();
        XrayClient client = StandIn.client(server.url(), StandIn.config());

        IndexEventResponse response = repoEvent(client);

        assertTrue(response.requestSucceeded(), response.statusMessage());
        assertEquals(List.of("/api/v1/auth/token", "/api/v1/index/repository/libs-release"), StandIn.paths(server));
        // Index 1 is the second recorded request, the index call made after the token fetch.
        String authorization = server.received().get(1).headers().get("Authorization").get(0);
        assertTrue(authorization.startsWith("Bearer "));
        // substring(7) drops the seven characters of "Bearer " to leave the JWT, whose subject
        // must be admin.
        assertEquals("admin", JWTParser.parse(authorization.substring(7)).getJWTClaimsSet().getSubject());
        client.close();
        server.stop();
    }

    @Test
    void wrongPasswordGivesFailedLoginStatus() {
        XrayStandInServer server = StandIn.start();
        XrayConfig config = StandIn.config();
        config.setPassword("wrong");
        XrayClient client = StandIn.client(server.url(), config);

        IndexEventResponse response = repoEvent(client);

        assertFalse(response.requestSucceeded());
        assertTrue(response.statusMessage().startsWith("Failed to login to Xray: "), response.statusMessage());
        assertEquals(401, response.getStatusCode());
        // A failed login stops the call before the index endpoint is ever requested.
        assertFalse(StandIn.paths(server).contains("/api/v1/index/repository/libs-release"));
        client.close();
        server.stop();
    }

    @Test
    void tokenThatServerNoLongerHonoursIsDroppedAndCallRetriedWithNewToken() throws Exception {
        XrayStandInServer server = StandIn.start(data -> data.put("tokenLifetimeSeconds", 1));
        XrayClient client = StandIn.client(server.url(), StandIn.config());
        assertTrue(repoEvent(client).requestSucceeded());
        // 1200 ms outlasts the one second token lifetime, so the server refuses the token the
        // client still holds.
        Thread.sleep(1200);

        IndexEventResponse response = repoEvent(client);

        assertTrue(response.requestSucceeded(), response.statusMessage());
        assertEquals(200, response.getStatusCode());
        List<String> calls = List.of("/api/v1/auth/token", "/api/v1/index/repository/libs-release");
        // The order is token, index, index, token, index. The second call goes out once with the
        // stale token and is refused, then it is repeated after a new token is fetched and ends
        // with status 200.
        assertEquals(List.of(calls.get(0), calls.get(1), calls.get(1), calls.get(0), calls.get(1)), StandIn.paths(server));
        client.close();
        server.stop();
    }

    @Test
    void tokenInItsLastTwentySecondsIsRenewedBeforeItIsSentWhenExpiryIsValidated() {
        XrayStandInServer server = StandIn.start(data -> data.put("tokenLifetimeSeconds", 15));
        XrayConfig config = StandIn.config();
        config.setPerformTokenExpiryValidation(true);
        XrayClient client = StandIn.client(server.url(), config);

        assertTrue(repoEvent(client).requestSucceeded());
        assertTrue(repoEvent(client).requestSucceeded());

        List<String> calls = List.of("/api/v1/auth/token", "/api/v1/index/repository/libs-release");
        // A 15 second token is already inside its final twenty seconds when issued. The second
        // call therefore fetches a new token first, and no refused index call appears between the
        // two index calls.
        assertEquals(List.of(calls.get(0), calls.get(1), calls.get(0), calls.get(1)), StandIn.paths(server));
        client.close();
        server.stop();
    }
}
