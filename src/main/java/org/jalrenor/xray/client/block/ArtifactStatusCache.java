/*
 * Keeps recent artifact download statuses in two in-memory caches, both keyed by string, each with
 * a size limit and an expiry. put routes a status by its block reason: the unscanned-artifact
 * reason goes to a cache with its own expiry, and every other status goes to the main one. get
 * looks in the main cache first and then the unscanned one, while invalidateKey and reset clear
 * both. The constructor and reload both build the caches through createCaches, and reload carries
 * old entries into the new ones.
 */
package org.jalrenor.xray.client.block;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import org.jalrenor.xray.client.models.config.XrayArtifactDownloadConfig;
import org.jalrenor.xray.client.models.status.ArtifactDownloadStatus;
import org.jalrenor.xray.client.utils.XrayClientConstants;

public class ArtifactStatusCache {

    private Cache<String, ArtifactDownloadStatus> downloadStatusCache;
    private Cache<String, ArtifactDownloadStatus> unscannedStatusCache;

    ArtifactStatusCache(XrayArtifactDownloadConfig config) {
        createCaches(config);
    }

    public void reload(XrayArtifactDownloadConfig config) {
        Cache<String, ArtifactDownloadStatus> oldStatusCache = downloadStatusCache;
        Cache<String, ArtifactDownloadStatus> oldUnscannedCache = unscannedStatusCache;
        // New caches are built first with the new limits, then the old entries are copied in where
        // no fresher status was put meanwhile. Each copied entry is a fresh write, so its expiry
        // starts again, and entries past the new maximum size get evicted.
        createCaches(config);
        oldStatusCache.asMap().forEach(downloadStatusCache.asMap()::putIfAbsent);
        oldUnscannedCache.asMap().forEach(unscannedStatusCache.asMap()::putIfAbsent);
    }

    private void createCaches(XrayArtifactDownloadConfig config) {
        // Both caches share one maximum size and start at a quarter of it, truncated to int, e.g.
        // a maximum of 1000 gives an initial capacity of 250; only the expiry setting differs
        // between them.
        this.downloadStatusCache = CacheBuilder.newBuilder()
                .maximumSize(config.getCacheMaxSize())
                .initialCapacity((int) (config.getCacheMaxSize() / 4))
                .expireAfterWrite(config.getCacheExpirationTimeSecs(), TimeUnit.SECONDS)
                .build();
        this.unscannedStatusCache = CacheBuilder.newBuilder()
                .maximumSize(config.getCacheMaxSize())
                .initialCapacity((int) (config.getCacheMaxSize() / 4))
                .expireAfterWrite(config.getUnscannedArtifactsCacheExpirationTimeSecs(), TimeUnit.SECONDS)
                .build();
    }

    public void reset() {
        downloadStatusCache.invalidateAll();
        unscannedStatusCache.invalidateAll();
    }

    public void invalidateKey(String key) {
        downloadStatusCache.invalidate(key);
        unscannedStatusCache.invalidate(key);
    }

    public ArtifactDownloadStatus get(String key) {
        // A key held in both caches resolves to the main cache's status; null means neither cache
        // has it or it has expired.
        ArtifactDownloadStatus res = downloadStatusCache.getIfPresent(key);
        if (res == null) {
            res = unscannedStatusCache.getIfPresent(key);
        }
        return res;
    }

    public void put(String key, ArtifactDownloadStatus status) {
        // The status must not be null; the constant sits on the left of equals, so a null block
        // reason lands in the main cache.
        if (XrayClientConstants.ARTIFACT_BLOCKED_UNSCANNED.equals(status.getDownloadBlockReason())) {
            unscannedStatusCache.put(key, status);
        } else {
            downloadStatusCache.put(key, status);
        }
    }
}
