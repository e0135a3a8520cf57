// Stands in for the platform: a control on a form.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
    private String key;
    private IFormView view;

    public String getKey() {
        return key;
    }

    /** The view that holds this control. */
    public IFormView getView() {
        return view;
    }

    /** Places the control on a view under its key. */
    public void bind(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }
}
