// Stand-in for the maker's JSON helpers, which can't be had: one Jackson ObjectMapper that ignores
// unknown properties; every failure is a JsonParsingException.
package org.jalrenor.common;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

public final class JsonUtils {
    private static final JsonUtils INSTANCE = new JsonUtils();
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonUtils() {
    }

    public static JsonUtils getInstance() {
        return INSTANCE;
    }

    public String valueToString(Object value) {
        return writeValueAsString(value);
    }

    public String writeValueAsString(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (IOException e) {
            throw new JsonParsingException(e.getMessage(), e);
        }
    }

    public JsonNode readTree(String json) {
        try {
            return mapper.readTree(json);
        } catch (IOException e) {
            throw new JsonParsingException(e.getMessage(), e);
        }
    }

    public <T> T readValue(InputStream data, Class<T> valueType) {
        try {
            return mapper.readValue(data, valueType);
        } catch (IOException e) {
            throw new JsonParsingException(e.getMessage(), e);
        }
    }

    public <T> T readValue(byte[] data, Class<T> valueType) {
        try {
            return mapper.readValue(data, valueType);
        } catch (IOException e) {
            throw new JsonParsingException(e.getMessage(), e);
        }
    }
}
