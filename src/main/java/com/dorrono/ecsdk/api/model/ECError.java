package com.dorrono.ecsdk.api.model;

/**
 * API error: the server's short error text, its code (or the HTTP status) and any exception.
 */
public class ECError {
    public String errorMessage;
    public int errorCode;
    public Exception mException;

    public ECError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public ECError(Exception exception) {
        this.errorMessage = exception.toString();
        this.mException = exception;
    }
}
