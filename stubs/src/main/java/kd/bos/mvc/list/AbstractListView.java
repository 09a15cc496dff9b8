// Stand-in for the host platform: the view of a list of one entity; records what it was asked to show.
package kd.bos.mvc.list;

import kd.bos.form.StandInFormView;

public class AbstractListView extends StandInFormView {

    private String entityTypeId;

    public AbstractListView() {
    }

    public AbstractListView(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    /** The entity the list shows. */
    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }
}
