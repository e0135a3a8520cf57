// Stands in for the platform: the base runtime exception carrying an error code.
package kd.bos.exception;

import java.util.IllegalFormatException;

public class KDException extends RuntimeException {

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String format(ErrorCode errorCode, Object... args) {
        if (errorCode == null) {
            return null;
        }
        String message = errorCode.getMessage();
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        try {
            return String.format(message, args);
        } catch (IllegalFormatException e) {
            return message;
        }
    }
}
