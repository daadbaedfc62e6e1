/*
 * Stand-in of the host platform's API: one property (field or entry collection) of an entity type.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
