package org.jalrenor.xray.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.jalrenor.xray.client.models.config.XrayConfig;
import org.jalrenor.xray.client.support.XraySupportedTypesHandler;
import org.jalrenor.xray.standin.XrayStandInServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SupportedTypesTest {

    @Test
    void afterStartTheDataTypesAreAnswered() {
        XrayStandInServer server = StandIn.start();
        XrayClient client = StandIn.client(server.url(), StandIn.config());
        client.heartbeat().start();
        XraySupportedTypesHandler types = client.supportedTypes();

        // Case is ignored on both sides: "Maven" and the ".JAR" ending still match the maven
        // ".jar" entry checked below.
        assertTrue(types.isArtifactSupportedByXray("Maven", "org/a/lib-1.0.JAR"));
        // pom.xml is matched as a whole file name, so "other-pom.xml", though it ends with the
        // same text, is refused.
        assertTrue(types.isArtifactSupportedByXray("maven", "org/a/pom.xml"));
        assertFalse(types.isArtifactSupportedByXray("maven", "org/a/other-pom.xml"));
        assertTrue(types.isRepoTypeSupportedByXray("npm"));
        assertFalse(types.isRepoTypeSupportedByXray("docker"));
        // The flag picks the list: false gives the plain extensions and true the whole file names,
        // one of each for maven here.
        assertEquals(Set.of(".jar"), types.getXraySupportedExtensionsPerRepoType("maven", false));
        assertEquals(Set.of("pom.xml"), types.getXraySupportedExtensionsPerRepoType("maven", true));
        // An unsupported repo type throws instead of yielding an empty set.
        assertThrows(IllegalArgumentException.class, () -> types.getXraySupportedExtensionsPerRepoType("docker", false));
        client.close();
        server.stop();
    }

    @Test
    void typesComeFromTheCacheFolderWhenXrayIsUnreachableAtStart(@TempDir Path cacheFolder) {
        XrayStandInServer server = StandIn.start();
        XrayConfig config = StandIn.config();
        // Set on the config that both clients use, so the second client reads the folder the first
        // one filled.
        config.getSupportedTypesConfig().setCacheFolder(cacheFolder.toString());
        XrayClient client = StandIn.client(server.url(), config);
        client.heartbeat().start();
        client.close();
        server.stop();
        assertTrue(Files.exists(cacheFolder.resolve("supported_types.json")));

        client = StandIn.client(StandIn.unreachableUrl(), config);
        client.heartbeat().start();

        // With the heartbeat not alive, the answers below can only come from the cached file.
        assertFalse(client.heartbeat().isAlive());
        assertTrue(client.supportedTypes().isArtifactSupportedByXray("npm", "lodash/-/lodash-4.17.21.tgz"));
        assertEquals(Set.of("pom.xml"), client.supportedTypes().getXraySupportedExtensionsPerRepoType("maven", true));
        client.close();
    }
}
