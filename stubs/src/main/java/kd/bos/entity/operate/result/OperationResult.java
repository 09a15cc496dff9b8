// Stand-in for the host platform: outcome of an operation (success, saved primary keys, message).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private List<Object> successPkIds = new ArrayList<>();
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", pks=" + successPkIds + ", message=" + message + "}";
    }
}
