package org.jalrenor.xray.client.models.curation;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

import lombok.Data;

@Data
public class CurationPackageStatusRequest {
    private String repoKey;
    private String packageUrl;
    private String user;
    private String email;
    private boolean passThrough;
    private Boolean waiverRequest;
    private Integer pollingRetry;
    /**
     * The caller's headers; those that curation takes go out as HTTP headers, never in the body.
     */
    @JsonIgnore
    private Map<String, String> requestHeaders;
}
