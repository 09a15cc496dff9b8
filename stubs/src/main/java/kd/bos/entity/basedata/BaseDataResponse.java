// Stand-in for the host platform: result of a base-data control call (success flag, message, failures per data and org).
package kd.bos.entity.basedata;

import java.io.Serializable;
import java.util.Map;

public class BaseDataResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean success;
    private String errorMsg;
    private Map<Long, Map<Long, String>> result;

    public BaseDataResponse(boolean success, String errorMsg) {
        this.success = success;
        this.errorMsg = errorMsg;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Map<Long, Map<Long, String>> getResult() {
        return result;
    }

    public void setResult(Map<Long, Map<Long, String>> result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "BaseDataResponse{success=" + success + ", errorMsg=" + errorMsg + ", result=" + result + "}";
    }
}
