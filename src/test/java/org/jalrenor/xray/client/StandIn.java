package org.jalrenor.xray.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jalrenor.client.util.ServicelistLoader;
import org.jalrenor.xray.client.http.auth.XrayTokenClient;
import org.jalrenor.xray.client.models.config.XrayConfig;
import org.jalrenor.xray.client.models.status.ArtifactDownloadStatusRequest;
import org.jalrenor.xray.standin.XrayStandInServer;

/**
 * Starts the Xray stand-in in-process on a free port, from stubs/xray-standin.json as a test changes it,
 * and joins a client to it as a caller does.
 */
final class StandIn {
    static final String MAVEN_REPO = "libs-release";
    static final String BLOCKED_JAR = "org/log4j/log4j-core-2.14.1.jar";
    static final String CLEAN_JAR = "org/slf4j/slf4j-api-2.0.9.jar";

    private StandIn() {
    }

    static XrayStandInServer start() {
        return start(data -> { });
    }

    static XrayStandInServer start(Consumer<ObjectNode> change) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode data = (ObjectNode) mapper.readTree(Path.of("stubs/xray-standin.json").toFile());
            change.accept(data);
            Path file = Files.createTempFile("xray-standin", ".json");
            mapper.writeValue(file.toFile(), data);
            return new XrayStandInServer(file, 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static XrayConfig config() {
        XrayConfig config = new XrayConfig();
        config.setUserName("admin");
        config.setPassword("password");
        config.setArtifactoryId("art-1");
        return config;
    }

    static ServicelistLoader loader(String url) {
        return new ServicelistLoader(Map.of("xray", url, "curation", url));
    }

    static XrayClientImpl client(String url, XrayConfig config) {
        return client(loader(url), config);
    }

    static XrayClientImpl client(ServicelistLoader loader, XrayConfig config) {
        return new XrayClientImpl(config, new XrayTokenClient(config, loader), loader);
    }

    /**
     * A server of the test's own: it gives a token for any login, answers every other request with
     * the given status, headers and body, and counts those requests.
     */
    static HttpServer fixedReply(int status, String body, Map<String, String> headers, AtomicInteger requests) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                byte[] reply = body.getBytes(StandardCharsets.UTF_8);
                if (exchange.getRequestURI().getPath().equals("/api/v1/auth/token")) {
                    reply = "{\"token\": \"test-token\"}".getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(200, reply.length);
                } else {
                    requests.incrementAndGet();
                    headers.forEach(exchange.getResponseHeaders()::set);
                    exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
                }
                exchange.getResponseBody().write(reply);
                exchange.close();
            });
            server.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String url(HttpServer server) {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /**
     * A base URL on which nothing listens.
     */
    static String unreachableUrl() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://localhost:" + socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static ArtifactDownloadStatusRequest statusRequest(String path) {
        ArtifactDownloadStatusRequest request = new ArtifactDownloadStatusRequest();
        request.setRepo(MAVEN_REPO);
        request.setPath(path);
        request.setSha256("sha-" + path.hashCode());
        request.setRepoType("maven");
        return request;
    }

    static List<String> paths(XrayStandInServer server) {
        return server.received().stream().map(XrayStandInServer.Received::path).collect(Collectors.toList());
    }
}
