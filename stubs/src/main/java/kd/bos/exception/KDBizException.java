// Stands in for the platform: a business-rule exception.
package kd.bos.exception;

public class KDBizException extends KDException {

    private static final String BIZ_CODE = "bos.biz";

    public KDBizException(String message) {
        super(new ErrorCode(BIZ_CODE, message));
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
