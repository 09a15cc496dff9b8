// Stand-in for the host platform: the platform's unchecked exception, carrying an ErrorCode and its arguments.
package kd.bos.exception;

import java.util.Arrays;
import java.util.IllegalFormatException;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;
    private final Object[] args;

    /** A plain error (BosErrorCode.bOS) with message as its text. */
    public KDException(String message) {
        this((Throwable) null, BosErrorCode.bOS, message);
    }

    public KDException(ErrorCode errorCode, Object... args) {
        this((Throwable) null, errorCode, args);
    }

    /** cause, or else a Throwable among args, becomes the cause. */
    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause != null ? cause : throwableIn(args));
        this.errorCode = errorCode;
        this.args = args == null ? new Object[0] : args;
    }

    private static Throwable throwableIn(Object[] args) {
        if (args != null) {
            for (Object arg : args) {
                if (arg instanceof Throwable t) {
                    return t;
                }
            }
        }
        return null;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * The ErrorCode's message formatted with the arguments other than Throwables (as it is when there are none or they
     * do not fit).
     */
    @Override
    public String getMessage() {
        if (errorCode == null) {
            return super.getMessage();
        }
        String message = errorCode.getMessage();
        Object[] values = Arrays.stream(args).filter(a -> !(a instanceof Throwable)).toArray();
        if (message == null || values.length == 0) {
            return message;
        }
        try {
            return String.format(message, values);
        } catch (IllegalFormatException e) {
            return message;
        }
    }
}
