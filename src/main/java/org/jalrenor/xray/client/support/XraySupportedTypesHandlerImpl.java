/*
 * Keeps an in-memory map from lowercased repository type to its supported extensions and answers
 * whether a repo type or an artifact path is supported. reloadSupportedTypesCache asks the server
 * when told it is alive. It writes a valid answer to supported_types.json under the cache folder,
 * and otherwise reads that file back. The resulting list is lowercased and installed as the new
 * map. reset clears the map before reloading, so a failed reload leaves every support check
 * answering false until a later reload succeeds.
 */
package org.jalrenor.xray.client.support;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.xray.client.http.XrayHttpClient;
import org.jalrenor.xray.client.http.XrayHttpRequest;
import org.jalrenor.xray.client.models.config.XraySupportedTypesConfig;
import org.jalrenor.xray.client.models.support.SupportedTypesResponse;
import org.jalrenor.xray.client.models.support.XraySupportedPackage;
import org.jalrenor.xray.client.models.support.XraySupportedType;
import org.jalrenor.xray.client.utils.XrayClientConstants;
import org.jalrenor.xray.client.utils.XrayJsonUtil;

/**
 * Reloads supported types cache from server on start up and on reset.
 * Loads supported types cache from file if server is unavailable on start up.
 *
 */
@Slf4j
public class XraySupportedTypesHandlerImpl implements XraySupportedTypesHandler {

    private final XrayHttpClient xrayHttpClient;
    /**
     * Keyed by lowercased type and reassigned as a whole on each successful reload, which is why
     * it is not final.
     */
    private ConcurrentMap<String, XraySupportedType> supportedTypesCache;
    /**
     * Read on every save and load, so a folder changed by reloadConfig takes effect at the next
     * reload.
     */
    private String cacheFolder;

    public XraySupportedTypesHandlerImpl(XrayHttpClient xrayHttpClient, XraySupportedTypesConfig config) {
        this.supportedTypesCache = Maps.newConcurrentMap();
        this.xrayHttpClient = xrayHttpClient;
        this.cacheFolder = config.getCacheFolder();
    }

    @Override
    public boolean isArtifactSupportedByXray(String repoType, String path) {
        // An empty cache, such as after a failed reset, makes every artifact unsupported.
        if (isEmpty(true)) {
            return false;
        }
        // A null repoType throws NullPointerException here.
        repoType = repoType.toLowerCase(); // Supported types are cached in lowercase
        XraySupportedType extensions = supportedTypesCache.get(repoType);
        if (extensions == null || extensions.getExtensions() == null) {
            log.trace("Couldn't find any supported extensions for repo type {}", repoType);
            return false;
        }
        return checkMatchedExtension(path, extensions);
    }

    /**
     * Only the file-name part of the path is compared, lowercased to match the cached extensions.
     * The stream stops at the first matching entry.
     */
    static boolean checkMatchedExtension(String path, XraySupportedType extensions) {
        String filename = PathUtils.getFileName(path);
        String lowerCaseFilename = filename.toLowerCase();
        return extensions.getExtensions().stream()
                .anyMatch(it -> isMatch(lowerCaseFilename, it));
    }

    /**
     * File entries must equal the whole name and other entries only its ending. With 'pom.xml'
     * marked as a file, 'lib/pom.xml' matches but 'my-pom.xml' does not. With '.jar' not a file,
     * 'Lib-1.0.JAR', lowercased to 'lib-1.0.jar', matches. && binds tighter than ||, so the two
     * cases are alternatives.
     */
    private static boolean isMatch(String lowerCase, XraySupportedPackage it) {
        //noinspection ConstantConditions
        return it.isFile() && StringUtils.equals(lowerCase, it.getExtension()) ||
                !it.isFile() && StringUtils.endsWith(lowerCase, it.getExtension());
    }

    public boolean isRepoTypeSupportedByXray(String repoType) {
        if (isEmpty(true)) {
            return false;
        }
        repoType = repoType.toLowerCase(); // Supported types are cached in lowercase
        XraySupportedType extensions = supportedTypesCache.get(repoType);
        // A type that is present but has a null extension list counts as unsupported.
        if (extensions != null && extensions.getExtensions() != null) {
            return true;
        }

        log.trace("Repo type {} is not supported by Xray", repoType);
        return false;
    }

    /**
     * Unlike the checks above, this does not consult isEmpty, so an empty cache reaches the
     * exception below. The file flag selects either whole-name entries or suffix entries, and the
     * set is empty if the type has none of that kind.
     */
    public Set<String> getXraySupportedExtensionsPerRepoType(String repoType, boolean file) throws IllegalArgumentException {
        repoType = repoType.toLowerCase(); // Supported types are cached in lowercase
        XraySupportedType extensions = supportedTypesCache.get(repoType);
        if (extensions != null && extensions.getExtensions() != null) {
            //noinspection ConstantConditions
            return extensions.getExtensions().stream()
                    .filter(ext -> file == ext.isFile())
                    .map(XraySupportedPackage::getExtension)
                    .collect(Collectors.toSet());
        }

        log.warn("Couldn't find any supported extensions for repo type {}", repoType);
        throw new IllegalArgumentException("Repository type '" + repoType + "' is not supported by Xray");
    }

    @Override
    public void reset(boolean shouldReload) {
        // Clearing first means a failed reload leaves the cache empty rather than stale. With
        // shouldReload false the server is skipped and only the cache file is tried.
        supportedTypesCache.clear();
        reloadSupportedTypesCache(shouldReload);
    }

    @Override
    public void reloadConfig(XraySupportedTypesConfig config) {
        // Only the folder is updated; the cached types stay until the next reload.
        this.cacheFolder = config.getCacheFolder();
    }

    @Override
    public boolean isEmpty(boolean printLog) {
        if (supportedTypesCache.isEmpty()) {
            if (printLog) {
                log.debug("Xray supported types cache is empty.");
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean reloadSupportedTypesCache(boolean isAlive) {
        final SupportedTypesResponse response = getSupportedTypesFromXrayOrFile(isAlive);
        if (!isXrayResponseValid(response)) {
            return false;
        }
        List<XraySupportedType> supportedTypes = response.getSupportedPackageTypes();

        // Lowercases each type and extension in place before keying, so lookups that lowercase
        // their argument will match. Collectors.toMap throws IllegalStateException if two entries
        // lowercase to the same type.
        Map<String, XraySupportedType> result = supportedTypes.stream()
                .peek(this::printTraceSupportedTypes)
                .peek(type -> type.setType(type.getType().toLowerCase())) // Types and extensions are cached in lowercase
                .peek(type -> type.getExtensions().forEach(ext -> ext.setExtension(ext.getExtension().toLowerCase())))
                .collect(Collectors.toMap(XraySupportedType::getType, type -> type));

        log.debug("Obtained {} supported types from Xray", result.size());
        log.trace("Cache is: {}", result.values());
        // Builds a new map from the finished result instead of refilling the old one.
        supportedTypesCache = new ConcurrentHashMap<>(result);
        return true;
    }

    private SupportedTypesResponse getSupportedTypesFromXrayOrFile(boolean isAlive) {
        boolean shouldLoadFromFile = true;
        SupportedTypesResponse response = null;

        // A failed request leaves shouldLoadFromFile true but keeps the response so its status
        // message is logged. A successful but empty answer is neither saved nor used.
        if (isAlive) {
            response = getSupportedTypesFromXray();
            if (response.requestSucceeded()) {
                if (isXrayResponseValid(response)) {
                    saveSupportedTypesToFile(response);
                    shouldLoadFromFile = false;
                } else {
                    shouldLoadFromFile = true;
                }
            }
        }

        // If Xray is not alive, the request failed or its response was invalid, load the supported types from cache.
        if (shouldLoadFromFile) {
            // Non-null only when the server was asked.
            if (response != null) {
                log.warn("Failed to obtain supported types from Xray: {}, trying to retrieve from local cache file",
                        response.statusMessage());
            } else {
                log.debug("Failed to obtain supported types from Xray: server is unavailable, trying to retrieve from local cache file");
            }

            // The file result replaces the server response even when the file is missing; that
            // gives a fresh response, which the caller rejects if it carries no types.
            response = loadTypesFromFile();
        }
        return response;
    }

    private void printTraceSupportedTypes(XraySupportedType type) {
        type.getExtensions().stream()
                .map(XraySupportedPackage::getExtension)
                .forEach(ext -> log.trace("Adding supported types to cache: '{}':'{}'", type.getType(), ext));
    }

    /**
     * Null, or a response whose type list is null or empty, is treated as invalid.
     */
    private boolean isXrayResponseValid(SupportedTypesResponse supportedTypesResponse) {
        if (supportedTypesResponse == null) {
            log.warn("Failed to obtain supported types from Xray: no types found");
            return false;
        }

        List<XraySupportedType> supportedTypes = supportedTypesResponse.getSupportedPackageTypes();
        if (CollectionUtils.isEmpty(supportedTypes)) {
            log.debug("Failed to obtain supported types from Xray: list is empty");
            return false;
        }

        return true;
    }

    /**
     * Save types object on file on cache folder.
     */
    private void saveSupportedTypesToFile(SupportedTypesResponse types) {
        if (StringUtils.isEmpty(cacheFolder)) {
            log.debug("No cache file path to save supported types to is configured");
            return;
        }

        ObjectMapper mapper = new ObjectMapper();
        // null and default values should not be included
        mapper.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
        // Uses the same fixed file name that loadTypesFromFile reads.
        File supportedTypesFile = new File(cacheFolder, "supported_types.json");
        try {
            // Creates the folder and any missing parents first, so a missing directory does not
            // make the write fail.
            FileUtils.forceMkdir(new File(cacheFolder));
            byte[] typesJson = mapper.writeValueAsString(types).getBytes();
            // TRUNCATE_EXISTING discards any previous, longer content instead of leaving its tail
            // in the file.
            Files.write(supportedTypesFile.toPath(), typesJson, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
            log.trace("Saved supported types to cache at {}", supportedTypesFile.getAbsoluteFile());
        } catch (IOException e) {
            // Write errors are logged and swallowed, and the reload still proceeds with the server
            // data.
            log.error("Failed to write types to cache to file {} : {}", cacheFolder, e.getMessage(), e);
        }
    }

    /**
     * get supported types object from file on the cache folder, if exists.
     */
    @Nonnull
    private SupportedTypesResponse loadTypesFromFile() {
        // Starts from a fresh response, so the early-return, missing-file and failure paths all
        // return non-null.
        SupportedTypesResponse supportedTypes = new SupportedTypesResponse();
        if (StringUtils.isEmpty(cacheFolder)) {
            log.debug("No file path to load supported types is configured");
            return supportedTypes;
        }

        File supportedTypesFile = new File(cacheFolder, "supported_types.json");
        if (!supportedTypesFile.exists()) {
            log.debug("Supported types file doesn't exist at cache: {}", supportedTypesFile.getAbsoluteFile());
        } else {
            try (InputStream in = new FileInputStream(supportedTypesFile)) {
                supportedTypes = XrayJsonUtil.mapDataToModel(in, SupportedTypesResponse.class);
                log.trace("Loaded supported types from cache at {}", supportedTypesFile.getAbsoluteFile());
            } catch (IOException e) {
                // On a read or parse failure the fresh response created above is returned.
                log.error("Failed to load types from file {} : {}", cacheFolder, e.getMessage(), e);
            }
        }

        return supportedTypes;
    }

    private SupportedTypesResponse getSupportedTypesFromXray() {
        XrayHttpRequest request = new XrayHttpRequest.XrayRequestBuilder(XrayClientConstants.ENDPOINT_SUPPORTED_TYPES)
                .responseType(SupportedTypesResponse.class)
                .build();
        SupportedTypesResponse response;
        try {
            response = xrayHttpClient.get(request);
        } catch (IOException e) {
            log.error("Failed to retrieve supported types: {}", e.getMessage(), e);
            // An anonymous subclass marked as not successful, so the caller falls back to the file
            // and logs this response's status message.
            response = new SupportedTypesResponse() {{
                setRequestSuccess(false);
            }};
        }
        return response;
    }
}
