// Stands in for the platform: the host's form view, which records and prints each call.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.OpenPages;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.list.BillList;
import kd.bos.list.IListView;

/**
 * A view of the caller's form (or list). Each call is kept in calls() and printed as
 * "[name] call ...". Its controls are made on first use by key: "tb..."/"toolbar..." a Toolbar,
 * "billlist..." a BillList, "...filtergrid..." a FilterGrid, any other key a plain Control.
 */
public final class HostFormView implements IListView {
    private final String name;
    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private final List<String> calls = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Model model = new Model();

    private HostFormView(String name) {
        this.name = name;
    }

    /** A new open view for a caller, with the main view (which holds the task bar) opened first if needed. */
    public static synchronized HostFormView create() {
        if (OpenPages.main() == null) {
            OpenPages.setMain(new HostFormView("main"));
        }
        HostFormView view = new HostFormView("view");
        OpenPages.open(view);
        return view;
    }

    /** Gives the form's model this data entity. */
    public void setDataEntity(DynamicObject dataEntity) {
        model.dataEntity = dataEntity;
    }

    /** Makes the view a list of the entity (control "billlistap") with the rows of these pks selected. */
    public void setList(String entityNumber, List<?> selectedPks) {
        BillList list = getControl("billlistap");
        list.setList(entityNumber, selectedPks);
    }

    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    public synchronized List<FormShowParameter> shownForms() {
        return new ArrayList<>(shownForms);
    }

    private synchronized void record(String call) {
        calls.add(call);
        System.out.println("[" + name + "] " + call);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public void close() {
        record("close");
        OpenPages.closed(this);
    }

    @Override
    public void showMessage(String msg) {
        record("showMessage: " + msg);
    }

    @Override
    public void showMessage(String title, String msg, MessageTypes type) {
        record("showMessage " + type + ": " + title + "\n" + msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        record("showErrorNotification: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        record("showSuccessNotification: " + msg);
    }

    @Override
    public void showTipNotification(String msg) {
        record("showTipNotification: " + msg);
    }

    @Override
    public void showFieldTip(FieldTip fieldTip) {
        record("showFieldTip " + fieldTip.getFieldKey() + ": "
                + (fieldTip.isSuccess() ? "success" : fieldTip.getTip()));
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // The platform opens the form on the client, but this stub shows nothing: it only makes a
        // new recording view for the form, gives the parameter that view's page id, keeps the
        // parameter for shownForms() and logs the call.
        HostFormView shown = new HostFormView(parameter.getFormId());
        parameter.setPageId(shown.getPageId());
        StringBuilder sb = new StringBuilder("showForm ").append(parameter.getFormId())
                .append(' ').append(parameter.getOpenStyle().getShowType());
        if (parameter instanceof BillShowParameter) {
            BillShowParameter bill = (BillShowParameter) parameter;
            sb.append(" pk=").append(bill.getPkId()).append(" status=").append(bill.getStatus());
        }
        if (parameter.getCaption() != null) {
            sb.append(" caption=").append(parameter.getCaption());
        }
        if (parameter.getCloseCallBack() != null) {
            sb.append(" callback=").append(parameter.getCloseCallBack().getActionId());
        }
        sb.append(" page=").append(parameter.getPageId());
        sb.append(" params=").append(json(parameter.getCustomParams()));
        synchronized (this) {
            shownForms.add(parameter);
        }
        OpenPages.open(shown);
        record(sb.toString());
    }

    private static String json(Map<String, Object> params) {
        try {
            return JSON.toJSONString(new TreeMap<>(params));
        } catch (RuntimeException e) {
            return String.valueOf(params);
        }
    }

    @Override
    public void sendFormAction(IFormView view) {
        record("sendFormAction " + (view instanceof HostFormView ? ((HostFormView) view).name : "") + " page="
                + (view == null ? null : view.getPageId()));
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        // Only recorded: no control's enabled state changes, unlike the platform.
        record("setEnable " + value + " " + String.join(",", keys));
    }

    @Override
    public void invokeOperation(String operationKey) {
        // The platform runs the operation with its plugins and validation, but here it is only
        // recorded.
        record("invokeOperation " + operationKey);
    }

    @Override
    public void refresh() {
        // Only recorded: no data is reloaded, as the platform would do.
        record("refresh");
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            String k = key.toLowerCase();
            if (k.startsWith("tb") || k.startsWith("toolbar")) {
                control = new Toolbar();
            } else if (k.startsWith("billlist")) {
                control = new BillList();
            } else if (k.contains("filtergrid")) {
                control = new FilterGrid();
            } else {
                control = new Control();
            }
            control.bind(key, this);
            controls.put(key, control);
        }
        return (T) control;
    }

    /** The form's data: the fields of its data entity. */
    private static final class Model implements IDataModel {
        private volatile DynamicObject dataEntity;

        @Override
        public Object getValue(String name) {
            DynamicObject data = dataEntity;
            if (data == null) {
                throw new IllegalStateException("the form has no data entity, so no field " + name);
            }
            return data.get(name);
        }
    }
}
