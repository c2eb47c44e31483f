// Stand-in for the Estimote SDK's cloud error: the HTTP status (-1 when no response came) and body.
package com.estimote.sdk.exception;

public class EstimoteServerException extends Exception {
    public final int errorCode;
    public final String body;

    public EstimoteServerException(int errorCode, String body) {
        super("Estimote Cloud error " + errorCode + ": " + body);
        this.errorCode = errorCode;
        this.body = body;
    }
}
