// Stand-in for the host platform: the platform's own error codes.
package kd.bos.exception;

public final class BosErrorCode {

    private BosErrorCode() {
    }

    /** A plain error whose message is the text given. */
    public static final ErrorCode bOS = new ErrorCode("bos.error", "%s");

    /** No metadata for the entity named by the argument. */
    public static final ErrorCode metaNotFound = new ErrorCode("bos.metaNotFound", "Metadata %s not found.");
}
