// Stands in for the platform: a control on a form.
package kd.bos.form.control;

public class Control {
}
