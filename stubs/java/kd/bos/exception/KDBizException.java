package kd.bos.exception;

/** Stand-in for the host platform: a business error. */
public class KDBizException extends KDException {

    public KDBizException(ErrorCode errorCode) {
        super(errorCode);
    }
}
