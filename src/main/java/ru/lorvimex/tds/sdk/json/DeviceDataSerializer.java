/*
 * Writes a map of device data as one JSON object. Values that hold JSON arrays stay real arrays,
 * and every other value is written as a string.
 */
package ru.lorvimex.tds.sdk.json;

import java.io.IOException;
import java.util.Map;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.JsonSerializer;

public class DeviceDataSerializer extends JsonSerializer {

    /**
     * Trailing tokens make the read fail, so "[1] x" counts as not an array and is written as a
     * string.
     */
    private static final ObjectReader JSON_READER = new ObjectMapper().reader()
            .with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    @Override
    public void serialize(Object o, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // Jackson calls this raw overload; the value must be a Map of strings, or the cast or the
        // loop below fails.
        serialize((Map) o, gen, serializers);
    }

    public void serialize(Map<String, String> map, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeStartObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Only a JSON array is written raw; any other value, even one opening with a bracket,
            // is written as a string.
            if (value.startsWith("[") && isJsonArray(value)) {
                gen.writeFieldName(key);
                gen.writeRawValue(value);
            } else {
                gen.writeStringField(key, value);
            }
        }
        gen.writeEndObject();
    }

    private static boolean isJsonArray(String value) {
        try {
            return JSON_READER.readTree(value).isArray();
        } catch (IOException e) {
            return false;
        }
    }
}
