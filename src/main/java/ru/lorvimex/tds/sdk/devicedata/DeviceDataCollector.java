/*
 * Gathers device parameters into two maps keyed by parameter code: values go in one, and codes
 * without a value get a reason string in the other. collect fills both in one pass, and put routes
 * null or blank values to the not-available map. getData and getNotAvailableData return the maps
 * themselves, so both are empty until collect runs.
 */
package ru.lorvimex.tds.sdk.devicedata;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Collects the EMV 3DS device parameters Android gives an app without extra permissions; each one it cannot
 * give goes to the not-available map with its reason.
 */
public final class DeviceDataCollector {
    /**
     * After one collect, each code sits in only one of the two maps.
     */
    private final Map<String, String> data = new HashMap<>();
    private final Map<String, String> notAvailableData = new HashMap<>();
    private final Context context;
    private final String sdkAppId;
    private final String sdkVersion;
    private final Locale locale;

    public DeviceDataCollector(ObjectMapper objectMapper, Context context, String sdkAppId, String sdkVersion,
                               Locale locale) {
        this.context = context;
        this.sdkAppId = sdkAppId;
        this.sdkVersion = sdkVersion;
        this.locale = locale;
    }

    public void collect() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Fourteen digits, year first, in UTC whatever the device time zone; Locale.US keeps the
        // digits ASCII.
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        put("C001", "Android");
        put("C002", Build.MODEL);
        put("C003", "Android");
        put("C004", Build.VERSION.RELEASE);
        put("C005", locale.toLanguageTag());
        put("C006", TimeZone.getDefault().getID());
        // Listed without reading anything from Android: C007 as unsupported, and C010 to C012
        // below as needing a permission.
        notAvailableData.put("C007", UnavailabilityReason.PARAM_NOT_SUPPORTED.toString());
        put("C008", metrics.widthPixels + "x" + metrics.heightPixels);
        // The device name setting can be unset; put then records it as blank.
        put("C009", Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME));
        notAvailableData.put("C010", UnavailabilityReason.PERMISSION_REQUIRED.toString());
        notAvailableData.put("C011", UnavailabilityReason.PERMISSION_REQUIRED.toString());
        notAvailableData.put("C012", UnavailabilityReason.PERMISSION_REQUIRED.toString());
        put("C013", context.getPackageName());
        put("C014", sdkAppId);
        put("C015", sdkVersion);
        put("C017", utc.format(new Date()));
    }

    /**
     * Null, empty and whitespace-only values become VALUE_IS_BLANK. For example, "  " is blank,
     * while " A1" is stored as given, untrimmed.
     */
    private void put(String code, String value) {
        if (value == null || value.trim().isEmpty()) {
            notAvailableData.put(code, UnavailabilityReason.VALUE_IS_BLANK.toString());
        } else {
            data.put(code, value);
        }
    }

    public Map<String, String> getData() {
        return data;
    }

    public Map<String, String> getNotAvailableData() {
        return notAvailableData;
    }
}
