/*
 * Mutable record that pairs an event string and a message with a long time and an int status. It
 * only stores and returns these values, with no checks and no defaults other than null and zero.
 */
package com.lanvizo.smartboss.app.component;

public class GCMEntry {

    private String mEvent;
    private String mMessage;
    private long mTime;
    private int mStatus;

    public GCMEntry() {
    }

    public void setEvent(String event) {
        mEvent = event;
    }
    public String getEvent() {
        return mEvent;
    }
    public void setMessage(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
    public void setTime(long time) {
        mTime = time;
    }
    public long getTime() {
        return mTime;
    }

    public int getStatus() {
        return mStatus;
    }
    public void setStatus(int status) {
        mStatus = status;
    }


}
