/*
 * Stand-in of the host platform's database: an in-memory store per entity. It hands out and keeps
 * copies, so a change lasts only once saved. Saving gives new records (id 0 or null) and their
 * entry rows fresh ids. seed and dump read and write records as JSON (references as ids, entry
 * collections as arrays of rows, dates as yyyy-MM-dd); reset empties the store.
 */
package kd.bos.orm;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {

    private static final long FIRST_ID = 100000L;
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static Map<String, Map<Long, DynamicObject>> tables = new LinkedHashMap<>();
    private static long nextId = FIRST_ID;

    private MemoryStore() {
    }

    public static synchronized void reset() {
        tables = new LinkedHashMap<>();
        nextId = FIRST_ID;
    }

    /** Stores copies of the records, giving those without an id (and their rows) fresh ones. */
    public static synchronized DynamicObject[] save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            giveIds(record);
            table(record.getDynamicObjectType().getName()).put((Long) record.getPkValue(), record.copy());
        }
        return records;
    }

    /** Copies of the records that pass every filter, in the order they were first stored. */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : new ArrayList<>(table(entity).values())) {
            if (passes(record, filters)) {
                found.add(record.copy());
            }
        }
        return found;
    }

    /** A copy of the stored record, or null. */
    public static synchronized DynamicObject get(String entity, Object id) {
        DynamicObject record = table(entity).get(toId(id));
        return record == null ? null : record.copy();
    }

    /** The referenced record; one missing from the store still carries its id. */
    public static DynamicObject reference(String entity, Long id) {
        DynamicObject record = get(entity, id);
        if (record == null) {
            record = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            record.set("id", id);
        }
        return record;
    }

    /** The whole store, for an operation to put back if it fails. */
    public static synchronized Object snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Long, DynamicObject>> table : tables.entrySet()) {
            Map<Long, DynamicObject> records = new LinkedHashMap<>();
            for (Map.Entry<Long, DynamicObject> record : table.getValue().entrySet()) {
                records.put(record.getKey(), record.getValue().copy());
            }
            copy.put(table.getKey(), records);
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        tables = (Map<String, Map<Long, DynamicObject>>) snapshot;
    }

    /** Loads {"context": {"orgId": .., "userId": ..}, "<entity>": [records]} into the store. */
    public static void seed(String json) throws IOException {
        Iterator<Map.Entry<String, JsonNode>> entities = MAPPER.readTree(json).fields();
        while (entities.hasNext()) {
            Map.Entry<String, JsonNode> entity = entities.next();
            if ("context".equals(entity.getKey())) {
                RequestContext.get().setOrgId(entity.getValue().path("orgId").asLong());
                RequestContext.get().setCurrUserId(entity.getValue().path("userId").asLong());
                continue;
            }
            for (JsonNode node : entity.getValue()) {
                DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(entity.getKey()));
                fill(record, node);
                save(new DynamicObject[] {record});
            }
        }
    }

    /** Every stored record, in the form seed reads, one record a line. */
    public static synchronized String dump() throws IOException {
        StringBuilder json = new StringBuilder("{");
        String tableSeparator = "\n";
        for (Map.Entry<String, Map<Long, DynamicObject>> table : tables.entrySet()) {
            json.append(tableSeparator).append("  ").append(MAPPER.writeValueAsString(table.getKey())).append(": [");
            String recordSeparator = "\n    ";
            for (DynamicObject record : table.getValue().values()) {
                json.append(recordSeparator).append(MAPPER.writeValueAsString(toJson(record)));
                recordSeparator = ",\n    ";
            }
            json.append("\n  ]");
            tableSeparator = ",\n";
        }
        return json.append("\n}").toString();
    }

    private static void fill(DynamicObject record, JsonNode node) {
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            JsonNode value = field.getValue();
            if (value.isArray()) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(field.getKey());
                for (JsonNode row : value) {
                    fill(rows.addNew(), row);
                }
            } else {
                record.set(field.getKey(), value.isNull() ? null : value.isNumber() ? value.decimalValue()
                        : value.isBoolean() ? (Object) value.booleanValue() : value.asText());
            }
        }
    }

    private static ObjectNode toJson(DynamicObject record) {
        ObjectNode node = MAPPER.createObjectNode();
        for (IDataEntityProperty property : record.getDynamicObjectType().getProperties()) {
            Object value = record.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                ArrayNode rows = node.putArray(property.getName());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toJson(row));
                }
            } else if (value instanceof DynamicObject) {
                node.putPOJO(property.getName(), ((DynamicObject) value).getPkValue());
            } else if (value instanceof Date) {
                node.put(property.getName(), new SimpleDateFormat("yyyy-MM-dd").format((Date) value));
            } else if (value instanceof BigDecimal) {
                node.put(property.getName(), (BigDecimal) value);
            } else if (value != null) {
                node.putPOJO(property.getName(), value);
            }
        }
        return node;
    }

    private static boolean passes(DynamicObject record, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(record)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void giveIds(DynamicObject record) {
        long id = toId(record.getPkValue());
        if (id == 0L) {
            record.set("id", nextId++);
        } else if (id >= nextId) {
            nextId = id + 1;
        }
        for (String entry : record.getDynamicObjectType().getEntryTypes().keySet()) {
            for (DynamicObject row : record.getDynamicObjectCollection(entry)) {
                giveIds(row);
            }
        }
    }

    private static long toId(Object id) {
        return id == null ? 0L : new BigDecimal(id.toString()).longValue();
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, e -> new LinkedHashMap<>());
    }
}
