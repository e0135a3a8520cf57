// Stands in for the platform: the view of an open form.
package kd.bos.form;

import kd.bos.form.control.Control;

public interface IFormView {

    void close();

    void showMessage(String msg);

    void showMessage(String title, String msg, MessageTypes type);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showTipNotification(String msg);

    void showFieldTip(FieldTip fieldTip);

    void showForm(FormShowParameter parameter);

    void sendFormAction(IFormView view);

    void setEnable(Boolean value, String... keys);

    void invokeOperation(String operationKey);

    <T extends Control> T getControl(String key);
}
