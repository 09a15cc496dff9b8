// Stand-in for the host platform: the type of a main entity read from its metadata file.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private String kind = "plain";
    private String appId;
    private String appNumber;
    private String cloudId;
    private String inheritPath;
    private String designId;
    private boolean template;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** Metadata kind: base, tree, bill or plain. */
    public String getEntityKind() {
        return kind;
    }

    public void setEntityKind(String kind) {
        this.kind = kind;
    }

    public boolean isBaseData() {
        return "base".equals(kind) || "tree".equals(kind);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBizAppNumber() {
        if (appNumber != null && !appNumber.isEmpty()) {
            return appNumber;
        }
        AppInfo app = appId == null || appId.isEmpty() ? null : AppMetadataCache.getAppInfo(appId);
        return app != null ? app.getNumber() : appId;
    }

    /** The app number the metadata gives, null when it gives none. */
    public String getBizAppNumberDeclared() {
        return appNumber;
    }

    public void setBizAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath;
    }

    /** Id of the entity's design (row of t_meta_entitydesign); the entity name unless the metadata gives one. */
    public String getDesignId() {
        return designId != null && !designId.isEmpty() ? designId : name;
    }

    public void setDesignId(String designId) {
        this.designId = designId;
    }

    public boolean isTemplate() {
        return template;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }
}
