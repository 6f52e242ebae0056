package ru.lorvimex.tds.sdk.model;

import java.util.List;
import java.util.Map;

import ru.lorvimex.tds.sdk.json.DeviceDataSerializer;

import unnamed.QD0;
import unnamed.SD0;
import unnamed.gD0;
import unnamed.iE0;

@SD0({"DV", "DD", "DPNA", "SW"})
public class DeviceInfo {

    public final static String LOG_TAG = "DeviceInfo";

    /**
     * Contains the information collected about the device by the SDK /DFB.
     */
    @QD0("DD")
    @gD0(gD0.a.NON_EMPTY)
    @iE0(using = DeviceDataSerializer.class)
    public final Map<String, String> data;

    /**
     * Represents a list of Device Information items that are not supported by the SDK.
     */
    @QD0("DPNA")
    @gD0(gD0.a.NON_EMPTY)
    public final Map<String, String> notAvailableData;

    /**
     * Contains the names of security alerts.
     */
    @QD0("SW")
    @gD0(gD0.a.NON_EMPTY)
    public final List<String> securityWarnings;

    public Map<String, String> getData() {
        return data;
    }

    @QD0("DV")
    public String getDataVersion() {
        return "1.4";
    }

    public Map<String, String> getNotAvailableData() {
        return notAvailableData;
    }

    public List<String> getSecurityWarnings() {
        return securityWarnings;
    }

    public DeviceInfo(Map<String, String> data,
                      Map<String, String> notAvailableData,
                      List<String> securityWarnings) {
        this.data = data;
        this.notAvailableData = notAvailableData;
        this.securityWarnings = securityWarnings;
    }
}
