// Stands in for the platform: the main organization field.
package kd.bos.entity.property;

public class MainOrgProp extends OrgProp {
}
