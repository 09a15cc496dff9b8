// Stand-in for the host platform: form configuration; a form is its entity's metadata here (caption from the entity's display name); a form with no entity metadata gets its own id as caption and entity.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public final class FormMetadataCache {
    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        MainEntityType type = EntityMetadataCache.findDataEntityType(formId);
        if (type == null) {
            return new FormConfig(formId, new LocaleString(formId), null, formId);
        }
        return new FormConfig(formId, type.getDisplayName(), type.getAppId(), type.getName());
    }
}
