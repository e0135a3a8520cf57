// Stands in for the platform: the editor control of a material field.
package kd.bos.form.field;

public class MaterielEdit extends BasedataEdit {
}
