/*
 * Mutable, serializable record of one event: location, title, keyword, source, status, start and
 * end times, the deputy, supervisor and employee keys, type, description, common id, attachment,
 * tracking text, unread count and urgent flag. Each field has a plain getter and setter with no
 * checks, so every value is whatever the caller last stored. Fields that were never set stay null
 * or zero.
 */
package com.lanvizo.smartboss.app.component;

import java.io.Serializable;

public class Event implements Serializable{
    /**
     * A fixed UID lets instances serialized earlier still deserialize after fields are added, but
     * changing a field's type still breaks that.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Public string constant that nothing in this class reads.
     */
    public static final String key = "Event";
    private String mLongitude;
    private String mLatitude;
    private String mTime;
    private int mEventType;
    private int mDayAfterTime;
    private String mUrgent;
    private String mTitle,mKeyword,mSource,mStatus;
    private String mDeputy_pky,mSupervisor_pky;
    /**
     * These are held as longs, while mTime is kept as a string. Their accessors are named
     * setStartTime and getEndTime, not after the fields.
     */
    private long mStart_time,mEnd_time;
    private String mEmployee_pky;
    private String mType;
    private String mDescription;
    private String mCommonId;
    private String mAttachment;
    private int mUnread;
    /**
     * Plain int constants 0, 1 and 2; setEventType accepts any int without checking it against
     * them.
     */
    public static final int LEAVE = 0;
    public static final int TRACK = 1;
    public static final int TIME = 2;
    private String mTracking;
    public Event() {

    }

    public int getUnread() {
        return mUnread;
    }

    public void setUnread(int unread) {
        mUnread = unread;
    }

    public String getUrgent() {
        return mUrgent;
    }
    public void setUrgent(String urgent) {
        mUrgent = urgent;
    }
    public int getDayAfterTime() {
        return mDayAfterTime;
    }
    public void setTime(String time) {
        mTime = time;
    }
    public void setEventType(int type) {
        mEventType = type;
    }
    public void setTitle(String title) {
        mTitle = title;
    }
    public void setKeyword(String keyword) {
        mKeyword = keyword;
    }
    public void setSource(String source) {
        mSource = source;
    }
    public void setStatus(String status) {
        mStatus = status;
    }
    public void setStartTime(long time) {
        mStart_time = time;
    }
    public void setEndTime(long time) {
        mEnd_time = time;
    }
    public void setDeputy_pky(String deputy_pky) {
        mDeputy_pky = deputy_pky;
    }
    public void setSupervisor_pky(String supervisor_pky) {
        mSupervisor_pky = supervisor_pky;
    }
    /**
     * setEmployeePky and getEmployeePky read and write mEmployee_pky, while the deputy and
     * supervisor accessors keep the underscore in their names.
     */
    public void setEmployeePky(String employeePky) {
        mEmployee_pky = employeePky;
    }
    public void setType(String type) {
        mType = type;
    }
    public void setDescription(String description) {
        mDescription = description;
    }
    public void setCommonId(String commonId) {
        mCommonId = commonId;
    }

    public String getTitle() {
        return mTitle;
    }
    public String getStatus() {
        return mStatus;
    }
    public long getStartTime() {
        return mStart_time;
    }
    public long getEndTime() {
        return mEnd_time;
    }
    public String getDeputy_pky() {
        return mDeputy_pky;
    }
    public String getSupervisor_pky() {
        return mSupervisor_pky;
    }
    public String getEmployeePky() {
        return mEmployee_pky;
    }
    public String getType() {
        return mType;
    }
    public String getDescription() {
        return mDescription;
    }
    public String getCommonId() {
        return mCommonId;
    }
    public String getSource() {
        return mSource;
    }

    public String getKeyword() {
        return mKeyword;
    }
    public int getEventType() {
        return mEventType;
    }
    public String getTime() {
        return mTime;
    }

    public void setDayAfterTime(int dayAfterTime) {
        mDayAfterTime = dayAfterTime;
    }

    public String getLongitude() {
        return mLongitude;
    }

    public void setLongitude(String longitude) {
        mLongitude = longitude;
    }

    public String getLatitude() {
        return mLatitude;
    }

    public void setLatitude(String latitude) {
        mLatitude = latitude;
    }

    public void setTracking(String tracking) {
        mTracking = tracking;
    }
    public String getTracking() {
        return mTracking;
    }
    public void setAttachment(String attachment) {
        mAttachment = attachment;
    }
    public String getAttachment() {
        return mAttachment;
    }



}
