package org.jalrenor.xray.client.models.curation.event;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

import lombok.Data;

@Data
public class CurationEventRequest {
    public static final String CURATION_EVENTS_ENDPOINT = "/api/v1/curation/events";

    /**
     * Where the event is sent; not part of the body.
     */
    @JsonIgnore
    private String endpoint = CURATION_EVENTS_ENDPOINT;
    private Map<String, Object> event;
}
