/*
 * Wraps one shared Jackson mapper for reading JSON into objects, lists or trees and for writing
 * objects back. Tree helpers fetch values at dot-separated paths and build on readAs, so they also
 * give null on failure. The date serializer and deserializer each get a fresh UTC formatter on
 * every call.
 */
package com.zalterix.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * JSON through one shared mapper that ignores unknown properties. Reads return null, not an
 * exception, for null or unreadable input.
 */
public class JacksonUtils {

    public static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Malformed text is logged with the target class name and the parser's message before null is
     * returned.
     */
    public static <T> T readAs(String json, Class<T> cls) {
        if (json == null) return null;
        try {
            return mapper.readValue(json, cls);
        } catch (IOException e) {
            Log.w("unreadable " + cls.getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * The element class is bound through a collection type, so the list holds T instances rather
     * than maps; on failure the result is null, not an empty list.
     */
    public static <T> List<T> readListAs(String json, Class<T> cls) {
        if (json == null) return null;
        try {
            return mapper.readValue(json, mapper.getTypeFactory().constructCollectionType(List.class, cls));
        } catch (IOException e) {
            Log.w("unreadable list of " + cls.getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * A serialization failure becomes an unchecked IllegalArgumentException that carries the
     * cause, so callers need no throws clause.
     */
    public static String writeAsString(Object o) {
        try {
            return mapper.writeValueAsString(o);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * As writeAsString, but null instead of an exception.
     */
    public static String safeWriteAsString(Object o) {
        try {
            return mapper.writeValueAsString(o);
        } catch (IOException e) {
            return null;
        }
    }

    public static ObjectNode createObjectNode() {
        return mapper.createObjectNode();
    }

    /**
     * An array node from JSON text; anything that is not an array gives an empty one.
     */
    public static ArrayNode createArrayNode(String json) {
        // A JSON object such as {"a":1}, null text and malformed text all give a new empty array,
        // never null.
        JsonNode node = readAs(json, JsonNode.class);
        return node instanceof ArrayNode ? (ArrayNode) node : mapper.createArrayNode();
    }

    /**
     * The child at a dot-separated path, or null when the node or any step is missing.
     */
    public static JsonNode nodePath(JsonNode node, String path) {
        // Example: path "a.b" on {"a":{"b":2}} steps to a, then to b, and returns the node 2. On
        // {"a":3}, get("b") on the number gives null and the final check returns null.
        for (String key : path.split("\\.")) {
            if (node == null) return null;
            node = node.get(key);
        }
        // A JSON null value counts as missing, so callers never receive a null node.
        return node == null || node.isNull() ? null : node;
    }

    public static boolean nodeBoolean(JsonNode node, String path) {
        JsonNode n = nodePath(node, path);
        // A missing path gives false; otherwise Jackson's asBoolean conversion decides, with false
        // as its default.
        return n != null && n.asBoolean(false);
    }

    public static String nodeString(JsonNode node, String path) {
        JsonNode n = nodePath(node, path);
        // asText renders numbers and booleans as text, so {"n":5} at path "n" gives "5".
        return n == null ? null : n.asText();
    }

    /**
     * A new formatter on every call because SimpleDateFormat keeps mutable state and cannot be
     * shared across threads.
     */
    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    /**
     * Writes a date as UTC "yyyy-MM-ddTHH:mm:ssZ".
     */
    public static class DateSerializer extends JsonSerializer<Date> {
        @Override
        public void serialize(Date value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            gen.writeString(dateFormat().format(value));
        }
    }

    /**
     * Reads what DateSerializer writes, or milliseconds since the epoch.
     */
    public static class DateDeserializer extends JsonDeserializer<Date> {
        @Override
        public Date deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // An integer token is taken as milliseconds since the epoch, so 1500 becomes 1.5
            // seconds after it; any other token is parsed as text.
            if (p.currentToken() == JsonToken.VALUE_NUMBER_INT) return new Date(p.getLongValue());
            try {
                return dateFormat().parse(p.getText());
            } catch (ParseException e) {
                // Text in any other format yields a null date instead of failing the whole read.
                return null;
            }
        }
    }
}
