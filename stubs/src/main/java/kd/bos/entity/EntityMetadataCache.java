/*
 * Stand-in of the host platform's API: the entity metadata, read from every entities.json on the
 * class path (the project's own and the stand-in's host entities). An entity that no file
 * declares is a plain record with id, number and name.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static Map<String, MainEntityType> types;

    public static synchronized MainEntityType getDataEntityType(String number) {
        if (types == null) {
            types = readMetadata();
        }
        // An entity number that no entities.json declares gets an invented type with only number
        // and name in this stub, where the platform has no metadata for an entity that does not
        // exist.
        return types.computeIfAbsent(number, n -> {
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("number", "text");
            fields.put("name", "text");
            return new MainEntityType(n, fields, null, null);
        });
    }

    private static Map<String, MainEntityType> readMetadata() {
        Map<String, MainEntityType> read = new HashMap<>();
        try {
            Enumeration<URL> files = Thread.currentThread().getContextClassLoader().getResources("entities.json");
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream()) {
                    Iterator<Map.Entry<String, JsonNode>> entities = MAPPER.readTree(in).fields();
                    while (entities.hasNext()) {
                        Map.Entry<String, JsonNode> entity = entities.next();
                        JsonNode node = entity.getValue();
                        Map<String, DynamicObjectType> entries = new LinkedHashMap<>();
                        Iterator<Map.Entry<String, JsonNode>> entryNodes = node.path("entries").fields();
                        while (entryNodes.hasNext()) {
                            Map.Entry<String, JsonNode> entry = entryNodes.next();
                            entries.put(entry.getKey(), new DynamicObjectType(entry.getKey(), fields(entry.getValue()), null));
                        }
                        Map<String, List<String>> operations = MAPPER.convertValue(node.path("operations"),
                                new TypeReference<LinkedHashMap<String, List<String>>>() { });
                        read.put(entity.getKey(), new MainEntityType(entity.getKey(), fields(node.path("fields")),
                                entries, operations));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read entities.json", e);
        }
        return read;
    }

    private static Map<String, String> fields(JsonNode node) {
        Map<String, String> fields = MAPPER.convertValue(node, new TypeReference<LinkedHashMap<String, String>>() { });
        return fields == null ? new LinkedHashMap<>() : fields;
    }
}
