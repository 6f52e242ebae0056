package ru.lorvimex.tds.sdk.json;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import ru.lorvimex.tds.sdk.model.ChallengeSelectInfoItem;

import unnamed.EC0;
import unnamed.ID0;
import unnamed.M31;
import unnamed.c12;
import unnamed.uD0;
import unnamed.xV;

public class ChallengeSelectInfoItemDeserializer extends EC0 {
    @Override
    public ChallengeSelectInfoItem deserialize(ID0 jsonParser, xV deserializationContext) throws IOException {
        c12 oc = jsonParser.i2();

        ChallengeSelectInfoItem csii = null;

        if (oc.d()) {
            M31 on = (M31) oc;


            Iterator<Map.Entry<String, uD0>> cc = on.r();

            while (cc.hasNext()) {
                Map.Entry<String, uD0> c = cc.next();
                csii = new ChallengeSelectInfoItem(c.getKey(), c.getValue().m());
            }
        }
        return csii;
    }

}
