package ru.lorvimex.tds.sdk.json;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import ru.lorvimex.tds.sdk.model.ChallengeSelectInfoItem;

import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.DeserializationContext;

public class ChallengeSelectInfoItemDeserializer extends JsonDeserializer {
    @Override
    public ChallengeSelectInfoItem deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        TreeNode oc = jsonParser.readValueAsTree();

        ChallengeSelectInfoItem csii = null;

        if (oc.isObject()) {
            ObjectNode on = (ObjectNode) oc;


            Iterator<Map.Entry<String, JsonNode>> cc = on.fields();

            while (cc.hasNext()) {
                Map.Entry<String, JsonNode> c = cc.next();
                csii = new ChallengeSelectInfoItem(c.getKey(), c.getValue().asText());
            }
        }
        return csii;
    }

}
