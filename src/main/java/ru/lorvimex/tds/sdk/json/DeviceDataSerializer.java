package ru.lorvimex.tds.sdk.json;

import java.io.IOException;
import java.util.Map;

import unnamed.WC0;
import unnamed.YE1;
import unnamed.jE0;

public class DeviceDataSerializer extends jE0 {

    @Override
    public void serialize(Object o, WC0 gen, YE1 krn) throws IOException {
        serialize((Map) o, gen, krn);
    }

    public void serialize(Map<String, String> map, WC0 gen, YE1 krn) throws IOException {
        gen.Z1();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (value.startsWith("[")) {
                gen.D1(key);
                gen.V1(value);
            } else {
                gen.f2(key, value);
            }
        }
        gen.A1();
    }
}
