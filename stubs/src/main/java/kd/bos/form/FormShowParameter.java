// Stand-in for the host platform: what a view is asked to open: form id, caption, open style, custom parameters.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;

/** A new parameter gets its own page id. */
public class FormShowParameter {

    private String formId;
    private String caption;
    private String appId;
    private String serviceAppId;
    private String pageId = UUID.randomUUID().toString().replace("-", "");
    private String rootPageId;
    private Map<String, Object> customParams = new HashMap<>();
    private final StandInOpenStyle openStyle = new StandInOpenStyle();
    private Object closeCallBack;
    private boolean showTitle = true;
    private OperationStatus status;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceAppId() {
        return serviceAppId;
    }

    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams == null ? new HashMap<>() : customParams;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public StandInOpenStyle getOpenStyle() {
        return openStyle;
    }

    public Object getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(Object closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }
}
