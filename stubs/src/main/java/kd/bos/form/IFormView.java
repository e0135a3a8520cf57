// Stands in for the platform: the view of an open form.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    /** The id of the page this view shows; open pages are found by it (see OpenPages). */
    String getPageId();

    IDataModel getModel();

    void close();

    void showMessage(String msg);

    void showMessage(String title, String msg, MessageTypes type);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showTipNotification(String msg);

    void showFieldTip(FieldTip fieldTip);

    /** Opens the form in a new page; the parameter's page id is set to that page's id. */
    void showForm(FormShowParameter parameter);

    void sendFormAction(IFormView view);

    void setEnable(Boolean value, String... keys);

    void invokeOperation(String operationKey);

    <T extends Control> T getControl(String key);
}
