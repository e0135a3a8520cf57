// Stands in for the platform: a property holding a plain value.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
