// Stand-in for an Xray server (and its curation service), which can't be had here. It is not Xray:
// a small JDK HTTP server on loopback that answers each endpoint the client library calls, computed
// from the request, the data file it was started with (stubs/xray-standin.json) and what earlier
// requests told it. Start it with: main(dataFile, port); port 0 picks a free one.
package org.jalrenor.xray.standin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.codec.digest.DigestUtils;

public class XrayStandInServer {

    /**
     * A request as it reached the server; header names are matched ignoring case.
     */
    public record Received(String method, String path, Map<String, List<String>> headers, String body) {
    }

    private static final String INDEX_REPOSITORY_PATH = "/api/v1/index/repository/";
    private static final Set<String> POST_ENDPOINTS = Set.of("/api/v1/artifactBlockedStatus", "/api/v1/artifactDetails",
            "/api/v1/unblockArtifact", "/api/v1/artifactViolations", "/api/v1/audit/npm", "/api/v1/audit/npm/bulk",
            "/api/v1/index", "/api/v1/scanBuild", "/api/v1/releaseBundleStatus", "/api/v1/releaseBundleV2Status",
            "/api/v1/binMgr/indexed/repositories", "/api/v1/curation/package_status",
            "/api/v1/curation/curate_index_versions", "/api/v1/curation/events");
    private final ObjectMapper mapper = new ObjectMapper();
    private final JsonNode data;
    private final HttpServer server;
    private final Map<String, Long> tokenExpiries = new ConcurrentHashMap<>();
    private final Set<String> indexedArtifacts = ConcurrentHashMap.newKeySet();
    private final Set<String> unblockedArtifacts = ConcurrentHashMap.newKeySet();
    private final Set<String> indexedRepositories = ConcurrentHashMap.newKeySet();
    private final Set<String> indexedReleaseBundles = ConcurrentHashMap.newKeySet();
    private final List<JsonNode> curationEvents = new CopyOnWriteArrayList<>();
    private final List<Received> received = new CopyOnWriteArrayList<>();

    public XrayStandInServer(Path dataFile, int port) throws IOException {
        data = mapper.readTree(dataFile.toFile());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        XrayStandInServer standIn = new XrayStandInServer(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("Xray stand-in listening on " + standIn.url());
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public List<Received> received() {
        return List.copyOf(received);
    }

    public Set<String> indexedRepositories() {
        return Set.copyOf(indexedRepositories);
    }

    public void stop() {
        server.stop(0);
    }

    private static class Failure extends RuntimeException {
        private final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.putAll(exchange.getRequestHeaders());
        Received request = new Received(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), headers, body);
        received.add(request);
        int status = 200;
        JsonNode reply;
        try {
            reply = answer(request, exchange.getRequestURI().getQuery());
        } catch (Failure e) {
            status = e.status;
            reply = mapper.createObjectNode().put("error", e.getMessage());
        }
        byte[] bytes = mapper.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JsonNode answer(Received request, String query) {
        String route = request.method() + " " + request.path();
        if (route.equals("GET /api/v1/system/version")) {
            return mapper.createObjectNode().put("xray_version", data.path("xrayVersion").asText())
                    .put("xray_revision", data.path("xrayRevision").asText());
        }
        if (route.equals("POST /api/v1/auth/token")) {
            return issueToken(body(request));
        }
        authenticate(request);
        if (route.startsWith("POST " + INDEX_REPOSITORY_PATH)) {
            indexedRepositories.add(request.path().substring(INDEX_REPOSITORY_PATH.length()));
            return mapper.createObjectNode();
        }
        switch (route) {
            case "GET /api/v1/supportedTechnologies":
                return mapper.createObjectNode().set("supportedPackageTypes", data.path("supportedTechnologies"));
            case "GET /api/v1/repositoriesPolicies":
                if (query == null || !query.startsWith("artifactoryId=")) {
                    throw new Failure(400, "artifactoryId is required");
                }
                JsonNode policies = data.path("repositoriesPolicies").path(query.substring("artifactoryId=".length()));
                return mapper.createObjectNode().set("repoPolicySettings", policies.isObject() ? policies : mapper.createObjectNode());
            case "GET /api/v1/curation/supported_packages":
                return mapper.createObjectNode().set("supportedPackages", data.path("curation").path("supportedPackages"));
            default:
                return answerPost(request.path(), request);
        }
    }

    private JsonNode answerPost(String path, Received request) {
        if (!request.method().equals("POST") || !POST_ENDPOINTS.contains(path)) {
            throw new Failure(404, "No such endpoint: " + request.method() + " " + path);
        }
        JsonNode body = body(request);
        ObjectNode reply = mapper.createObjectNode();
        switch (path) {
            case "/api/v1/artifactBlockedStatus":
                return body.path("isFolder").asBoolean()
                        ? folderStatus(body.path("repo").asText(), body.path("path").asText())
                        : artifactStatus(body.path("repo").asText() + "/" + body.path("path").asText());
            case "/api/v1/artifactDetails":
                return reply.set("artifactDownloadStatus", artifactStatus(body.path("repo").asText() + "/" + body.path("path").asText()));
            case "/api/v1/unblockArtifact":
                unblockedArtifacts.add(body.path("repo").asText() + "/" + body.path("path").asText());
                return reply;
            case "/api/v1/artifactViolations":
                ObjectNode violations = reply.putObject("violations");
                body.path("paths").forEach(p -> violations.set(p.asText(), violationsOf(p.asText())));
                return reply;
            case "/api/v1/audit/npm":
                return reply.set("advisories", audit(body.path("dependencies"), body.path("quick").asBoolean()));
            case "/api/v1/audit/npm/bulk":
                body.path("dependencies").fields().forEachRemaining(dependency -> reply.set(dependency.getKey(),
                        audit(mapper.createObjectNode().set(dependency.getKey(), dependency.getValue()), false)));
                return reply;
            case "/api/v1/index":
                return index(body);
            case "/api/v1/scanBuild":
                JsonNode build = find("builds", "name", body.path("buildName").asText(), "number", body.path("buildNumber").asText());
                reply.put("buildName", build.path("name").asText()).put("buildNumber", build.path("number").asText());
                return reply.set("violations", violationsByArtifact(build));
            case "/api/v1/releaseBundleStatus":
                JsonNode bundle = find("releaseBundles", "name", body.path("name").asText(), "version", body.path("version").asText());
                reply.putObject("status").put("status", violationsByArtifact(bundle).isEmpty() ? "PASSED" : "BLOCKED");
                return reply;
            case "/api/v1/releaseBundleV2Status":
                boolean indexed = indexedReleaseBundles.contains(body.path("releaseBundleV2Name").asText() + ":" + body.path("releaseBundleV2Version").asText());
                return reply.put("status", indexed ? "INDEXED" : "NOT_INDEXED");
            case "/api/v1/binMgr/indexed/repositories":
                body.path("added").forEach(repo -> indexedRepositories.add(repo.asText()));
                body.path("removed").forEach(repo -> indexedRepositories.remove(repo.asText()));
                return reply;
            case "/api/v1/curation/package_status":
                String fileName = body.path("packageUrl").asText().replaceAll(".*/", "");
                for (JsonNode blocked : data.path("curation").path("blocked")) {
                    String name = blocked.path("name").asText();
                    String version = blocked.path("version").asText();
                    String reason = fileName.startsWith(name + "-" + version + ".") ? curationBlockedReason(name, version) : null;
                    if (reason != null) {
                        return reply.put("permitted", false).put("reason", reason);
                    }
                }
                return reply.put("permitted", true);
            case "/api/v1/curation/curate_index_versions":
                if (!DigestUtils.sha256Hex(request.body()).equals(first(request, "ETag"))) {
                    throw new Failure(400, "ETag is not the SHA-256 of the body");
                }
                ArrayNode versions = reply.putArray("versions");
                body.path("versions").forEach(version -> {
                    if (curationBlockedReason(body.path("packageName").asText(), version.asText()) == null) {
                        versions.add(version);
                    }
                });
                return reply;
            case "/api/v1/curation/events":
                if (!body.path("event").isObject()) {
                    throw new Failure(400, "An event is required");
                }
                curationEvents.add(body.path("event"));
                return reply;
            default:
                throw new IllegalStateException(path);
        }
    }

    private JsonNode issueToken(JsonNode body) {
        String name = body.path("name").asText();
        JsonNode password = data.path("users").path(name);
        if (password.isMissingNode() || !password.asText().equals(body.path("password").asText())) {
            throw new Failure(401, "Bad credentials");
        }
        long expiry = System.currentTimeMillis() + data.path("tokenLifetimeSeconds").asLong() * 1000;
        String token = new PlainJWT(new JWTClaimsSet.Builder().subject(name).jwtID(UUID.randomUUID().toString())
                .expirationTime(new Date(expiry)).build()).serialize();
        tokenExpiries.put(token, expiry);
        return mapper.createObjectNode().put("token", token);
    }

    private void authenticate(Received request) {
        String authorization = first(request, "Authorization");
        Long expiry = authorization == null ? null : tokenExpiries.get(authorization.replaceFirst("^Bearer ", ""));
        if (expiry == null || expiry < System.currentTimeMillis()) {
            throw new Failure(401, "A live token is required");
        }
    }

    private JsonNode index(JsonNode body) {
        if (!body.path("eventTime").isNumber()) {
            throw new Failure(400, "eventTime is required");
        }
        if (body.hasNonNull("releaseBundleV2Name")) {
            indexedReleaseBundles.add(body.path("releaseBundleV2Name").asText() + ":" + body.path("releaseBundleV2Version").asText());
        } else if (body.hasNonNull("repoKey") && body.hasNonNull("path")) {
            indexedArtifacts.add(body.path("repoKey").asText() + "/" + body.path("path").asText());
        } else {
            throw new Failure(400, "The event names no artifact or release bundle");
        }
        return mapper.createObjectNode();
    }

    private ObjectNode artifactStatus(String fullPath) {
        JsonNode artifact = artifact(fullPath);
        ObjectNode status = mapper.createObjectNode();
        if (!artifact.path("scanned").asBoolean() && !indexedArtifacts.contains(fullPath) && !unblockedArtifacts.contains(fullPath)) {
            return status.put("blocked", true).put("blockReason", "Artifact not yet scanned");
        }
        JsonNode violations = violationsOf(fullPath);
        if (violations.isEmpty() || unblockedArtifacts.contains(fullPath)) {
            return status.put("blocked", false);
        }
        return status.put("blocked", true).put("blockReason", violations.get(0).asText());
    }

    private ObjectNode folderStatus(String repo, String folder) {
        String prefix = repo + "/" + (folder.isEmpty() || folder.endsWith("/") ? folder : folder + "/");
        for (JsonNode artifact : data.path("artifacts")) {
            String fullPath = artifact.path("repo").asText() + "/" + artifact.path("path").asText();
            if (fullPath.startsWith(prefix) && artifactStatus(fullPath).path("blocked").asBoolean()) {
                return mapper.createObjectNode().put("blocked", true).put("blockReason", "The folder holds blocked artifact " + fullPath);
            }
        }
        return mapper.createObjectNode().put("blocked", false);
    }

    private JsonNode artifact(String fullPath) {
        for (JsonNode artifact : data.path("artifacts")) {
            if (fullPath.equals(artifact.path("repo").asText() + "/" + artifact.path("path").asText())) {
                return artifact;
            }
        }
        return mapper.createObjectNode();
    }

    private JsonNode violationsOf(String fullPath) {
        JsonNode violations = artifact(fullPath).path("violations");
        return violations.isArray() ? violations : mapper.createArrayNode();
    }

    private ObjectNode violationsByArtifact(JsonNode holder) {
        ObjectNode result = mapper.createObjectNode();
        holder.path("artifacts").forEach(a -> {
            JsonNode violations = violationsOf(a.asText());
            if (!violations.isEmpty()) {
                result.set(a.asText(), violations);
            }
        });
        return result;
    }

    private ArrayNode audit(JsonNode dependencies, boolean quick) {
        ArrayNode advisories = mapper.createArrayNode();
        dependencies.fields().forEachRemaining(dependency -> {
            for (JsonNode vulnerability : data.path("npmVulnerabilities")) {
                String version = dependency.getValue().asText();
                if (vulnerability.path("name").asText().equals(dependency.getKey())
                        && vulnerability.path("versions").toString().contains("\"" + version + "\"")) {
                    ObjectNode advisory = advisories.addObject().put("module_name", dependency.getKey())
                            .put("severity", vulnerability.path("severity").asText());
                    if (!quick) {
                        advisory.put("version", version).put("title", vulnerability.path("title").asText());
                    }
                }
            }
        });
        return advisories;
    }

    /**
     * A blocked version stays blocked until a curation event of type waiver_granted names it.
     */
    private String curationBlockedReason(String name, String version) {
        for (JsonNode event : curationEvents) {
            if (event.path("type").asText().equals("waiver_granted") && event.path("packageName").asText().equals(name)
                    && event.path("version").asText().equals(version)) {
                return null;
            }
        }
        for (JsonNode blocked : data.path("curation").path("blocked")) {
            if (blocked.path("name").asText().equals(name) && blocked.path("version").asText().equals(version)) {
                return blocked.path("reason").asText();
            }
        }
        return null;
    }

    private JsonNode find(String list, String key1, String value1, String key2, String value2) {
        for (JsonNode item : data.path(list)) {
            if (item.path(key1).asText().equals(value1) && item.path(key2).asText().equals(value2)) {
                return item;
            }
        }
        throw new Failure(404, "Not found: " + value1 + " " + value2);
    }

    private JsonNode body(Received request) {
        try {
            JsonNode body = mapper.readTree(request.body());
            if (body == null || !body.isObject()) {
                throw new Failure(400, "The body must be a JSON object");
            }
            return body;
        } catch (JsonProcessingException e) {
            throw new Failure(400, "Bad body: " + e.getOriginalMessage());
        }
    }

    private static String first(Received request, String header) {
        List<String> values = request.headers().get(header);
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
