// Stands in for the platform: a toolbar control.
package kd.bos.form.control;

public class Toolbar extends Control {

    public void itemClick(String itemKey, String operationKey) {
        throw new UnsupportedOperationException("stand-in: forms");
    }
}
