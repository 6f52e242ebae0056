/*
 * Checks two parts of the SDK's JSON handling using the ObjectMapper that a real initialize
 * configures: DeviceInfo serialization and the select-option deserializer.
 */
package ru.lorvimex.tds.sdk;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.lorvimex.tds.sdk.json.ChallengeSelectInfoItemDeserializer;
import ru.lorvimex.tds.sdk.model.ChallengeSelectInfoItem;
import ru.lorvimex.tds.sdk.model.DeviceInfo;
import ru.lorvimex.tds.sdk.service.ConfigParameters;
import ru.lorvimex.tds.sdk.service.ThreeDS2Service;
import ru.lorvimex.tds.sdk.ui.customization.SdkUiCustomization;

/** The device data JSON and the select-option deserializer. */
@RunWith(RobolectricTestRunner.class)
public class SdkJsonTest {

    /** The ObjectMapper as ThreeDS2Service.initialize sets it up. */
    private static ObjectMapper sdkMapper() {
        ThreeDS2Service service = new ThreeDS2Service();
        // An empty config, locale en, and null customization and logger are enough for initialize
        // to set up the mapper, which is then read from the service's objectMapper field.
        service.initialize(RuntimeEnvironment.getApplication(), new ConfigParameters(), "en", (SdkUiCustomization) null, null);
        return service.objectMapper;
    }

    @Test
    public void deviceInfoWritesVersionDataUnavailableAndWarnings() throws Exception {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("C001", "Android");
        // The C008 value is JSON array text inside a string and must be written as a raw array,
        // not as a quoted string.
        data.put("C008", "[\"a\",\"b\"]");
        DeviceInfo info = new DeviceInfo(data, Collections.singletonMap("A001", "RE03"), Arrays.asList("SW01"));

        // The fields appear in the order DV, DD, DPNA, SW, with DV fixed at 1.4, and the data
        // map's insertion order is kept.
        assertEquals("{\"DV\":\"1.4\",\"DD\":{\"C001\":\"Android\",\"C008\":[\"a\",\"b\"]},"
                + "\"DPNA\":{\"A001\":\"RE03\"},\"SW\":[\"SW01\"]}", sdkMapper().writeValueAsString(info));

        // Empty unavailable-data and warning collections drop the DPNA and SW fields entirely,
        // rather than writing {} and [].
        DeviceInfo empty = new DeviceInfo(data, Collections.emptyMap(), Collections.emptyList());
        assertEquals("{\"DV\":\"1.4\",\"DD\":{\"C001\":\"Android\",\"C008\":[\"a\",\"b\"]}}",
                sdkMapper().writeValueAsString(empty));
    }

    @Test
    public void selectOptionIsReadFromKeyAndLabel() throws Exception {
        ObjectMapper mapper = sdkMapper();
        // An option is a one-entry JSON object whose name becomes the key and whose value becomes
        // the label.
        ChallengeSelectInfoItem item = new ChallengeSelectInfoItemDeserializer()
                .deserialize(mapper.createParser("{\"sms\":\"By SMS\"}"), mapper.getDeserializationContext());
        assertEquals("sms", item.key);
        assertEquals("By SMS", item.value);
    }
}
