/*
 * Checks the XrayHeartbeat life cycle. Starting against a reachable XrayStandInServer makes it
 * alive with the server's reported version, and stopping takes it offline. Either an old version
 * or a needed upgrade keeps canExecute false, and a base URL with no listener gives an unreachable
 * offline reason. Each test creates and closes its own servers and clients.
 */
package org.jalrenor.xray.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.jalrenor.xray.client.heartbeat.XrayHeartbeat;
import org.jalrenor.xray.client.models.config.XrayConfig;
import org.jalrenor.xray.standin.XrayStandInServer;
import org.junit.jupiter.api.Test;

class HeartbeatTest {

    @Test
    void startMakesXrayAliveAndStopMakesItOffline() {
        XrayStandInServer server = StandIn.start();
        XrayClient client = StandIn.client(server.url(), StandIn.config());
        XrayHeartbeat heartbeat = client.heartbeat();

        heartbeat.start();
        assertTrue(heartbeat.isAlive());
        assertTrue(heartbeat.canExecute());
        // The version comes from the default stub data; the next test overrides xrayVersion to
        // exercise the version check.
        assertEquals("3.82.4", heartbeat.getXrayVersion());

        heartbeat.stop();
        assertFalse(heartbeat.isAlive());
        assertFalse(heartbeat.canExecute());
        // Stopping replaces any earlier state with this exact offline reason.
        assertEquals("Xray heartbeat has been stopped", heartbeat.getOfflineReason());
        client.close();
        server.stop();
    }

    @Test
    void oldXrayOrNeededUpgradeKeepsCanExecuteFalse() {
        // The change edits xrayVersion before the data file is written. The heartbeat reads 2.9.0,
        // so the server is alive but the version is invalid and canExecute is false.
        XrayStandInServer oldXray = StandIn.start(data -> data.put("xrayVersion", "2.9.0"));
        XrayClient client = StandIn.client(oldXray.url(), StandIn.config());
        client.heartbeat().start();
        assertTrue(client.heartbeat().isAlive());
        assertFalse(client.heartbeat().isVersionValid());
        assertFalse(client.heartbeat().canExecute());
        client.close();
        oldXray.stop();

        XrayStandInServer server = StandIn.start();
        XrayConfig config = StandIn.config();
        // With upgradeNeededSupplier returning true, canExecute stays false with an
        // incompatible-version reason.
        config.setUpgradeNeededSupplier(() -> true);
        client = StandIn.client(server.url(), config);
        client.heartbeat().start();
        assertFalse(client.heartbeat().canExecute());
        assertTrue(client.heartbeat().getOfflineReason().startsWith("The version of Xray connected is incompatible"));
        // An empty received list shows that starting the heartbeat sent no request at all in this
        // case.
        assertTrue(server.received().isEmpty());
        client.close();
        server.stop();
    }

    @Test
    void unreachableXrayGivesOfflineReason() {
        XrayClient client = StandIn.client(StandIn.unreachableUrl(), StandIn.config());
        client.heartbeat().start();
        // The base URL has no listener, so the heartbeat is not alive and the reason starts with
        // the unreachable prefix. The message argument prints the full reason if the prefix check
        // fails.
        assertFalse(client.heartbeat().isAlive());
        assertTrue(client.heartbeat().getOfflineReason().startsWith("Xray server is unreachable : "),
                client.heartbeat().getOfflineReason());
        client.close();
    }
}
