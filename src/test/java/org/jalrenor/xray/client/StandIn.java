/*
 * Shared helpers for the client tests. They copy stubs/xray-standin.json, optionally edited by a
 * test, to a temp file and start XrayStandInServer on it. They build XrayConfig and XrayClientImpl
 * instances whose ServicelistLoader points the xray and curation services at one URL, and they
 * build status requests with a fixed repo and type. They also supply a bare-socket fixedReply
 * server, a base URL with no listener, and the list of paths a server received.
 */
package org.jalrenor.xray.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
    /**
     * The repo and the two jar paths the tests use as the blocked and the clean artifact.
     */
    static final String MAVEN_REPO = "libs-release";
    static final String BLOCKED_JAR = "org/log4j/log4j-core-2.14.1.jar";
    static final String CLEAN_JAR = "org/slf4j/slf4j-api-2.0.9.jar";

    private StandIn() {
    }

    static XrayStandInServer start() {
        return start(data -> { });
    }

    /**
     * The change runs on the parsed tree before it is written. Each call writes a new temp file,
     * so edits never reach the shared stub file or other tests.
     */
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

    /**
     * Holds only user name, password and artifactory id; tests set anything else they need on the
     * returned object.
     */
    static XrayConfig config() {
        XrayConfig config = new XrayConfig();
        config.setUserName("admin");
        config.setPassword("password");
        config.setArtifactoryId("art-1");
        return config;
    }

    /**
     * Both service names map to one URL, so curation and Xray calls reach the same server.
     */
    static ServicelistLoader loader(String url) {
        return new ServicelistLoader(Map.of("xray", url, "curation", url));
    }

    static XrayClientImpl client(String url, XrayConfig config) {
        return client(loader(url), config);
    }

    static XrayClientImpl client(ServicelistLoader loader, XrayConfig config) {
        // The token client and the client share the same config and loader, so settings changed on
        // the config before this call are seen by both.
        return new XrayClientImpl(config, new XrayTokenClient(config, loader), loader);
    }

    /**
     * A server of the test's own, written on a bare socket so that header names keep their case: it
     * gives a token for any login, answers every other request with the given status, headers and
     * body, and counts those requests.
     */
    static ServerSocket fixedReply(int status, String body, Map<String, String> headers, AtomicInteger requests) {
        try {
            // Port 0 lets the system pick a free port. The socket accepts a backlog of 50 and is
            // bound to the loopback address only.
            ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            // Each accepted socket carries one request and is closed after the answer. The loop
            // ends once the test closes the server, and accept then throws into the catch.
            Thread thread = new Thread(() -> {
                while (!server.isClosed()) {
                    try (Socket socket = server.accept()) {
                        answer(socket, status, body, headers, requests);
                    } catch (IOException e) {
                        // closed by the test
                    }
                }
            });
            // As a daemon, the thread does not keep the JVM alive if a test never closes the
            // server.
            thread.setDaemon(true);
            thread.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void answer(Socket socket, int status, String body, Map<String, String> headers,
                               AtomicInteger requests) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String requestLine = in.readLine();
        int length = 0;
        // Headers are read up to the blank line. Only Content-Length is kept, matched
        // case-insensitively; substring(15) drops the 15 characters of "content-length:", so
        // "Content-Length: 42" gives 42.
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        // The body is read so that the request is consumed before the reply is written.
        in.read(new char[length], 0, length);
        StringBuilder reply = new StringBuilder();
        String replyBody = body;
        // A token request gets 200 and a token body and is not counted. Any other request is
        // counted and gets the given status, headers and body, with "Status" as the reason phrase.
        if (requestLine.contains(" /api/v1/auth/token ")) {
            reply.append("HTTP/1.1 200 OK\r\n");
            replyBody = "{\"token\": \"test-token\"}";
        } else {
            requests.incrementAndGet();
            reply.append("HTTP/1.1 ").append(status).append(" Status\r\n");
            headers.forEach((name, value) -> reply.append(name).append(": ").append(value).append("\r\n"));
        }
        // Content-Length is taken from the UTF-8 bytes, not the characters. Connection: close
        // tells the client not to reuse the socket, since each accept serves one request.
        byte[] bytes = replyBody.getBytes(StandardCharsets.UTF_8);
        reply.append("Content-Length: ").append(bytes.length).append("\r\nConnection: close\r\n\r\n");
        socket.getOutputStream().write(reply.toString().getBytes(StandardCharsets.UTF_8));
        socket.getOutputStream().write(bytes);
    }

    static String url(ServerSocket server) {
        return "http://localhost:" + server.getLocalPort();
    }

    /**
     * A base URL on which nothing listens.
     */
    static String unreachableUrl() {
        // The port is bound and then released by try-with-resources, so nothing listens on the
        // returned URL when it is returned.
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
        // The hash is derived from path.hashCode(), so requests built for the same path always
        // carry equal sha256 values.
        request.setSha256("sha-" + path.hashCode());
        request.setRepoType("maven");
        return request;
    }

    static List<String> paths(XrayStandInServer server) {
        // Keeps only the path of each received request, in the order the server recorded them.
        return server.received().stream().map(XrayStandInServer.Received::path).collect(Collectors.toList());
    }
}
