/*
 * Stand-in of the host platform's API: the type of an entity's main record, with the plug-in
 * classes that the metadata registers for each of its operations.
 */
package kd.bos.entity;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final Map<String, List<String>> operations;

    public MainEntityType(String name, Map<String, String> fields, Map<String, DynamicObjectType> entries,
            Map<String, List<String>> operations) {
        super(name, fields, entries);
        this.operations = operations == null ? Collections.<String, List<String>>emptyMap() : operations;
    }

    /** The plug-in class names registered for the operation, in the order the host runs them. */
    public List<String> getOperationPlugIns(String operationKey) {
        List<String> plugIns = operations.get(operationKey);
        return plugIns == null ? Collections.<String>emptyList() : plugIns;
    }
}
