// Stand-in for the host platform: configuration of a form: caption, app and the entity it edits.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {
    private final String formId;
    private final LocaleString caption;
    private final String appId;
    private final String entityTypeId;

    public FormConfig(String formId, LocaleString caption, String appId, String entityTypeId) {
        this.formId = formId;
        this.caption = caption;
        this.appId = appId;
        this.entityTypeId = entityTypeId;
    }

    public String getFormId() {
        return formId;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getAppId() {
        return appId;
    }

    /** Name of the entity the form edits. */
    public String getEntityTypeId() {
        return entityTypeId;
    }
}
