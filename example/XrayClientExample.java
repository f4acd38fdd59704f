/*
 * Runs the client once against a server given on the command line. It fills an XrayConfig with
 * credentials and an Artifactory id, builds the client and starts the heartbeat. It then prints
 * the Xray version, whether a Maven jar path is a supported type, and the block status of two jars
 * in libs-release, and closes the client.
 */
import org.jalrenor.xray.client.XrayClient;
import org.jalrenor.xray.client.XrayClientImpl;
import org.jalrenor.xray.client.models.config.XrayConfig;
import org.jalrenor.xray.client.models.status.ArtifactDownloadStatus;
import org.jalrenor.xray.client.models.status.ArtifactDownloadStatusRequest;

/**
 * The caller's part: configure, point at the server, start the heartbeat, ask, close.
 * Arguments: [router URL, default http://localhost:8046].
 */
public class XrayClientExample {
    public static void main(String[] args) {
        // The router URL goes in as a system property rather than through XrayConfig, and it is
        // set before the client is built.
        System.setProperty("jalrenor.router.url", args.length > 0 ? args[0] : "http://localhost:8046");
        XrayConfig config = new XrayConfig();
        config.setUserName("admin");
        config.setPassword("password");
        config.setArtifactoryId("art-1");
        XrayClient client = new XrayClientImpl(config);
        client.heartbeat().start();
        System.out.println("Xray version: " + client.heartbeat().getXrayVersion());
        System.out.println("Maven .jar supported: " + client.supportedTypes().isArtifactSupportedByXray("maven", "a/b/lib-1.0.jar"));
        printStatus(client, "org/log4j/log4j-core-2.14.1.jar");
        printStatus(client, "org/slf4j/slf4j-api-2.0.9.jar");
        client.close();
    }

    private static void printStatus(XrayClient client, String path) {
        ArtifactDownloadStatusRequest request = new ArtifactDownloadStatusRequest();
        request.setRepo("libs-release");
        request.setPath(path);
        request.setRepoType("maven");
        // forceUpdate is false, and the request keeps its default xrayNotAvailableMode,
        // USE_SYSTEM_PROPERTY.
        ArtifactDownloadStatus status = client.downloadStatus().getDownloadStatus(request, false);
        System.out.println(path + " blocked: " + status.getDownloadBlocked()
                + (status.getDownloadBlocked() ? " (" + status.getDownloadBlockReason() + ")" : ""));
    }
}
