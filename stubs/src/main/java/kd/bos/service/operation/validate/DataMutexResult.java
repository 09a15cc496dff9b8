// Stand-in for the host platform: a data lock that could not be taken: the lock id and why.
package kd.bos.service.operation.validate;

public class DataMutexResult {

    private String id;
    private String message;

    public DataMutexResult() {
    }

    public DataMutexResult(String id, String message) {
        this.id = id;
        this.message = message;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
