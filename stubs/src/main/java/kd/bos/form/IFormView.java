// Stand-in for the host platform: a form or list view as the module talks to it (StandInFormView records the calls).
package kd.bos.form;

public interface IFormView {

    /** The control with this key (e.g. an EntryGrid), or null. */
    <T> T getControl(String key);

    FormShowParameter getFormShowParameter();

    String getPageId();

    void hideLoading();

    void sendFormAction(IFormView view);

    void showErrorNotification(String message);

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showSuccessNotification(String message);

    void showTipNotification(String message);
}
