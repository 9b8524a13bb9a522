/*
 * A runtime exception that carries an error code with its message; errorMsg also goes to super, so
 * getMessage and getErrorMsg return the same text.
 */
package kd.imc.bdm.common.message.exception;

/**
 * 带错误码的业务异常
 */
public class MsgException extends RuntimeException {
    private final String errorCode;
    private final String errorMsg;

    public MsgException(String errorCode, String errorMsg) {
        super(errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
