/* Stand-in for the host platform's business exception: a runtime exception with an optional error code. */
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    private ErrorCode errorCode;

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage());
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
