package ru.lorvimex.tds.sdk;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.lorvimex.tds.sdk.json.ChallengeSelectInfoItemDeserializer;
import ru.lorvimex.tds.sdk.model.ChallengeSelectInfoItem;
import ru.lorvimex.tds.sdk.model.DeviceInfo;

/** The device data JSON and the select-option deserializer. */
public class SdkJsonTest {

    /** The settings ThreeDS2Service.initialize gives its ObjectMapper. */
    private static ObjectMapper sdkMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
        mapper.configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, true);
        mapper.configure(DeserializationFeature.FAIL_ON_READING_DUP_TREE_KEY, true);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        return mapper;
    }

    @Test
    public void deviceInfoWritesVersionDataUnavailableAndWarnings() throws Exception {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("C001", "Android");
        data.put("C008", "[\"a\",\"b\"]");
        DeviceInfo info = new DeviceInfo(data, Collections.singletonMap("A001", "RE03"), Arrays.asList("SW01"));

        assertEquals("{\"DV\":\"1.4\",\"DD\":{\"C001\":\"Android\",\"C008\":[\"a\",\"b\"]},"
                + "\"DPNA\":{\"A001\":\"RE03\"},\"SW\":[\"SW01\"]}", sdkMapper().writeValueAsString(info));

        DeviceInfo empty = new DeviceInfo(data, Collections.emptyMap(), Collections.emptyList());
        assertEquals("{\"DV\":\"1.4\",\"DD\":{\"C001\":\"Android\",\"C008\":[\"a\",\"b\"]}}",
                sdkMapper().writeValueAsString(empty));
    }

    @Test
    public void selectOptionIsReadFromKeyAndLabel() throws Exception {
        ObjectMapper mapper = sdkMapper();
        ChallengeSelectInfoItem item = new ChallengeSelectInfoItemDeserializer()
                .deserialize(mapper.createParser("{\"sms\":\"By SMS\"}"), mapper.getDeserializationContext());
        assertEquals("sms", item.key);
        assertEquals("By SMS", item.value);
    }
}
