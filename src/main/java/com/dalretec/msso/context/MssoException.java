package com.dalretec.msso.context;

/**
 * Unchecked failure of an MSSO request or token server call.
 */
public class MssoException extends RuntimeException {
    public MssoException(String message) {
        super(message);
    }

    public MssoException(String message, Throwable cause) {
        super(message, cause);
    }

    public MssoException(Throwable cause) {
        super(cause);
    }
}
