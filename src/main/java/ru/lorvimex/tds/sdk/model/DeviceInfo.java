/*
 * Holds device data, unavailable-parameter entries and security warnings for JSON output.
 * Properties come out in the order DV, DD, DPNA, SW. DD goes through DeviceDataSerializer, so
 * array-valued entries stay arrays. DD, DPNA and SW are left out when null or empty.
 */
package ru.lorvimex.tds.sdk.model;

import java.util.List;
import java.util.Map;

import ru.lorvimex.tds.sdk.json.DeviceDataSerializer;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonPropertyOrder({"DV", "DD", "DPNA", "SW"})
public class DeviceInfo {

    public final static String LOG_TAG = "DeviceInfo";

    /**
     * Contains the information collected about the device by the SDK /DFB.
     */
    @JsonProperty("DD")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonSerialize(using = DeviceDataSerializer.class)
    public final Map<String, String> data;

    /**
     * Represents a list of Device Information items that are not supported by the SDK.
     */
    @JsonProperty("DPNA")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public final Map<String, String> notAvailableData;

    /**
     * Contains the names of security alerts.
     */
    @JsonProperty("SW")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public final List<String> securityWarnings;

    public Map<String, String> getData() {
        return data;
    }

    // Computed rather than stored, so every instance reports data version 1.4 under DV.
    @JsonProperty("DV")
    public String getDataVersion() {
        return "1.4";
    }

    public Map<String, String> getNotAvailableData() {
        return notAvailableData;
    }

    public List<String> getSecurityWarnings() {
        return securityWarnings;
    }

    // The maps and the list are stored as given, not copied, so later changes to them show up in
    // the output.
    public DeviceInfo(Map<String, String> data,
                      Map<String, String> notAvailableData,
                      List<String> securityWarnings) {
        this.data = data;
        this.notAvailableData = notAvailableData;
        this.securityWarnings = securityWarnings;
    }
}
