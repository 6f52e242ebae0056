package ru.lorvimex.tds.sdk.json;

import java.io.IOException;
import java.util.Map;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.JsonSerializer;

public class DeviceDataSerializer extends JsonSerializer {

    @Override
    public void serialize(Object o, JsonGenerator gen, SerializerProvider krn) throws IOException {
        serialize((Map) o, gen, krn);
    }

    public void serialize(Map<String, String> map, JsonGenerator gen, SerializerProvider krn) throws IOException {
        gen.writeStartObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (value.startsWith("[")) {
                gen.writeFieldName(key);
                gen.writeRawValue(value);
            } else {
                gen.writeStringField(key, value);
            }
        }
        gen.writeEndObject();
    }
}
