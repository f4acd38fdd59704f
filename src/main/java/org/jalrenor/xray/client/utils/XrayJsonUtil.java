package org.jalrenor.xray.client.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.JsonParsingException;
import org.jalrenor.common.JsonUtils;

/**
 * Json utilities
 *
 */
@Slf4j
public final class XrayJsonUtil {

    /**
     * One shared instance serves all static methods.
     */
    private static final JsonUtils jsonUtils = JsonUtils.getInstance();

    private static final String ERROR_MESSAGE = "Error parsing JSON to model";

    /**
     * JsonParsingException is rethrown as IOException so callers handle a single checked type.
     */
    public static String jsonToString(Object model) throws IOException {
        try {
            return jsonUtils.valueToString(model);
        } catch (JsonParsingException e) {
            log.error("Error json to string: {}", e.getMessage(), e);
            throw new IOException(e);
        }
    }

    public static JsonNode stringToJson(String jsonString) throws IOException {
        try {
            return jsonUtils.readTree(jsonString);
        } catch (JsonParsingException e) {
            log.error("Error json to string: {} {}", e.getClass().getCanonicalName(), e.getMessage(), e);
            throw new IOException(e);
        }
    }

    /**
     * Deserialize an input stream to requested type.
     *
     * @param data      - Input stream to deserialize.
     * @param <T>       - The acquired generic type.
     * @param valueType - Type reference to deserialize.
     * @return Deserialized T object.
     * @throws IOException if fail to parse the request
     */
    public static <T> T mapDataToModel(InputStream data, Class<T> valueType) throws IOException {
        try {
            return jsonUtils.readValue(data, valueType);
        } catch (JsonParsingException e) {
            // The rethrown message carries the parser's message; the stack trace is logged only at
            // debug.
            String message = String.format(ERROR_MESSAGE + ": %s", e.getMessage());
            log.debug(ERROR_MESSAGE, e);
            throw new IOException(message, e);
        }
    }

    /**
     * Deserialize bytes[] to requested type.
     *
     * @param data      - byte array to deserialize.
     * @param <T>       - The acquired generic type.
     * @param valueType - Type reference to deserialize.
     * @return Deserialized T object.
     * @throws IOException if fail to parse the request
     */
    public static <T> T mapDataToModel(byte[] data, Class<T> valueType) throws IOException {
        try {
            return jsonUtils.readValue(data, valueType);
        } catch (JsonParsingException e) {
            String message = String.format(ERROR_MESSAGE + ": %s", e.getMessage());
            log.debug(ERROR_MESSAGE, e);
            throw new IOException(message, e);
        }
    }

    /**
     * The root must be a JSON object; any other root fails the cast with ClassCastException, which
     * is not wrapped. An existing key is overwritten, and a null value is written as JSON null.
     */
    public static String appendLongAttribute(String jsonString, String key, Long value) throws IOException {
        try {
            ObjectNode jsonNode = (ObjectNode) jsonUtils.readTree(jsonString);
            jsonNode.put(key, value);
            return jsonUtils.writeValueAsString(jsonNode);
        } catch (JsonParsingException e) {
            log.error("Error parsing JSON to model: {}", e.getMessage());
            log.debug("Error parsing JSON to model", e);
            throw new IOException(e);
        }
    }

    /**
     * Throws even when reached through reflection.
     */
    private XrayJsonUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
