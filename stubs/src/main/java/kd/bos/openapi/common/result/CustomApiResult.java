// Stand-in for the host platform: the answer of an open-API method: success with data, or an error code and message.
package kd.bos.openapi.common.result;

public class CustomApiResult<T> {

    private boolean status;
    private String errorCode;
    private String message;
    private T data;

    public static <T> CustomApiResult<T> success(T data) {
        CustomApiResult<T> result = new CustomApiResult<>();
        result.status = true;
        result.data = data;
        return result;
    }

    public static <T> CustomApiResult<T> fail(String errorCode, String message) {
        CustomApiResult<T> result = new CustomApiResult<>();
        result.status = false;
        result.errorCode = errorCode;
        result.message = message;
        return result;
    }

    /** true on success. */
    public boolean isStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return status ? "success(" + data + ")" : "fail(" + errorCode + ", " + message + ")";
    }
}
