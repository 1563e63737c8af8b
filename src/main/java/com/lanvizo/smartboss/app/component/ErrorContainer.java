/*
 * Holds an error code, a detail code and a message as one mutable record; reset sets both codes
 * back to zero and the message to an empty string rather than null.
 */
package com.lanvizo.smartboss.app.component;

public class ErrorContainer {
    private int mError;
    private int mErrorDetail;
    private String mMessage;
    public ErrorContainer() {

    }
    public void setError(int error) {
        mError = error;
    }
    public void setErrorDetail(int error) {
        mErrorDetail = error;
    }
    public void setMessage(String message) {
        mMessage = message;
    }
    public int getError() {
        return mError;
    }
    public int getErrorDetail() {
        return mErrorDetail;
    }
    public String getMessage() {
        return mMessage;
    }
    public void reset() {
        mMessage = "";
        mError = 0;
        mErrorDetail = 0;
    }
}
