// Stand-in for the host platform: an operation invoked on a form or list (its entity and the view it runs on).
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class FormOperate {

    private String entityId;
    private IFormView view;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
