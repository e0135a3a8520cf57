// Stands in for the platform: the data model behind a form.
package kd.bos.entity.datamodel;

public interface IDataModel {
    Object getValue(String name);
}
