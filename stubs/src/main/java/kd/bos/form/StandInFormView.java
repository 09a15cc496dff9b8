// Stand-in for the host platform: a view that records what it was asked to show, for the caller to read.
package kd.bos.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every IFormView call that shows or sends something is kept as a {@link Call}: method name and arguments, in order.
 * Controls are put in with {@link #setControl}; the view's page id is that of its FormShowParameter.
 */
public class StandInFormView implements IFormView {

    /** One recorded call, e.g. ("showTipNotification", [text]) or ("showForm", [parameter]). */
    public record Call(String method, List<Object> args) {

        /** The first argument as text (the message of a notification), or null. */
        public String text() {
            return args.isEmpty() || args.get(0) == null ? null : String.valueOf(args.get(0));
        }
    }

    private final List<Call> calls = new ArrayList<>();
    private final Map<String, Object> controls = new HashMap<>();
    private FormShowParameter formShowParameter = new FormShowParameter();

    public synchronized List<Call> getCalls() {
        return new ArrayList<>(calls);
    }

    /** The recorded calls of one method, e.g. calls("showTipNotification"). */
    public synchronized List<Call> calls(String method) {
        return calls.stream().filter(c -> c.method().equals(method)).toList();
    }

    /** The texts of one method's calls, e.g. texts("showTipNotification"). */
    public List<String> texts(String method) {
        return calls(method).stream().map(Call::text).toList();
    }

    /** The parameters of the forms this view was asked to show. */
    public List<FormShowParameter> getShownForms() {
        return calls("showForm").stream().map(c -> (FormShowParameter) c.args().get(0)).toList();
    }

    public synchronized void clearCalls() {
        calls.clear();
    }

    public void setControl(String key, Object control) {
        controls.put(key, control);
    }

    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    protected synchronized void record(String method, Object... args) {
        calls.add(new Call(method, Arrays.asList(args)));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    @Override
    public void hideLoading() {
        record("hideLoading");
    }

    @Override
    public void sendFormAction(IFormView view) {
        record("sendFormAction", view);
    }

    @Override
    public void showErrorNotification(String message) {
        record("showErrorNotification", message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        record("showForm", parameter);
    }

    @Override
    public void showMessage(String message) {
        record("showMessage", message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        record("showMessage", message, detail, type);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("showSuccessNotification", message);
    }

    @Override
    public void showTipNotification(String message) {
        record("showTipNotification", message);
    }
}
