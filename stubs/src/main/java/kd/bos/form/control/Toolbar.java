// Stands in for the platform: a toolbar control.
package kd.bos.form.control;

public class Toolbar extends Control {

    /** A click on an item runs the item's operation on the view, as the user's click would. */
    public void itemClick(String itemKey, String operationKey) {
        if (operationKey != null && !operationKey.isEmpty()) {
            getView().invokeOperation(operationKey);
        }
    }
}
