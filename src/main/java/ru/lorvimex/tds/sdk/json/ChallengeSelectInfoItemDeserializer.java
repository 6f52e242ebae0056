/*
 * Reads a JSON object into one ChallengeSelectInfoItem, using a field name as the item's key and
 * the field's text as its value.
 */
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
        TreeNode tree = jsonParser.readValueAsTree();

        ChallengeSelectInfoItem csii = null;

        if (tree.isObject()) {
            ObjectNode on = (ObjectNode) tree;


            Iterator<Map.Entry<String, JsonNode>> fields = on.fields();

            // Each field replaces the item built from the one before, so {"a":"1","b":"2"} yields
            // the item for b. An empty object or a non-object yields null; a non-text value gives
            // asText's form, such as "5" for a number.
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                csii = new ChallengeSelectInfoItem(field.getKey(), field.getValue().asText());
            }
        }
        return csii;
    }

}
