/*
 * Shared static helpers for the rest of the app. They cover one private SharedPreferences store,
 * name lookups in local database tables, date and time formatting and parsing, SHA-1 and MD5 hex
 * hashing, downsampled bitmap decoding, simple dialogs, login and logout flow, and widget refresh
 * broadcasts. Many public static fields hold app-wide mutable state that any caller can read or
 * overwrite. readPreference copies the stored session values into the static fields of ServerApis.
 * Helpers such as isLoginBefore and isAutoLoginChecked read only those fields, so readPreference
 * (or checkPreference) must run first after the fields are empty. The table lookups all escape an
 * id, build a WHERE text, query DatabaseHelper and fall back to the id itself when no row matches.
 */
package com.lanvizo.smartboss.app.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import com.lanvizo.smartboss.app.Detailview;
import com.lanvizo.smartboss.app.MainActivity;
import com.lanvizo.smartboss.app.MyWidgetProvider;
import com.lanvizo.smartboss.app.R;
import com.lanvizo.smartboss.app.api.ServerApis;
import com.lanvizo.smartboss.app.component.Event;
import com.lanvizo.smartboss.app.component.UnregisterTokenTask;
import com.lanvizo.smartboss.app.data.DatabaseHelper;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Utility holder with only static members, plus four small inner classes used purely as namespaces
 * for int and String constants.
 */
public class Utils {

	/*
	 * for GCM notification
	 */
	public static final String	TAG_CREATE_EVENT		= "android.smartboss.app.create_event";
	/**
	 * Mutable app-wide pager position, starting at 1; any screen may read or overwrite it, with no
	 * locking.
	 */
	public static int			CurrentViewPagerItem	= 1;

	/*
	 * 狀態
	 */
	public static final int		REFRESH					= 0;
	/**
	 * REFRESH (0) and LeaveApp (1) are distinct state codes; keep them different if either value
	 * changes.
	 */
	public static final int		LeaveApp				= 1;

	public static final String	TAG							= "Utils";

	/**
	 * Name of the single private preference file shared by every getter and setter here; renaming
	 * it makes all previously stored values unreachable.
	 */
	public static final String	PREFERENCE_NAME				= "smartboss";

	/**
	 * The string values of these PREFERENCE_ keys are what is written on disk, so changing one
	 * orphans the value saved under the old key.
	 */
	public static final String	PREFERENCE_ACCOUNT			= "account";
	public static final String	PREFERENCE_LOGININFO		= "logininfo";
	public static final String	PREFERENCE_PASSWORD			= "password";
	public static final String	PREFERENCE_SUPERVISOR		= "supervisor";
	public static final String	PREFERENCE_DEPUTY			= "deputy";
	public static final String	PREFERENCE_SSID				= "ssid";
	public static final String	PREFERENCE_SITE_ID			= "site_id";
	public static final String	PREFERENCE_SITE_FQDN		= "site_fqdn";
	public static final String	PREFERENCE_SUPERVISOR_ID	= "supervisior_id";
	public static final String	PREFERENCE_DEPUTY_ID		= "deputy_id";
	public static final String	PREFERENCE_DEPARTMENT_ID	= "department_id";
	public static final String	PREFERENCE_EMPLOYEE_PKY		= "employee_pky";
	public static final String	PREFERENCE_COMPANY_NAME		= "company_name";
	public static final String	PREFERENCE_COMPANY_LOGO		= "company_logo";
	public static final String	PREFERENCE_SHOW_NOTIFICATION = "show_notification";
	public static final String	PREFERENCE_ISCONFIRM		= "is_confirmed";

	/**
	 * Stored salt, loaded into ServerApis.mSalt by readPreference; its emptiness is what
	 * isLoginBefore tests.
	 */
	public static final String	PREFERENCE_SALT				= "salt";
	public static final String	PREFERENCE_ISCHECKED		= "ischecked";
	public static final String PREFERENCE_LAST_DOWNLOAD_TIMESTAMP = "last_download";

	/* for sql table */
	public static final String	TAG_DB_TABLE_TRACK_EVENTS	= "track_events";
	/**
	 * Table names passed to DatabaseHelper.getAll; TAG_DB_TABLE_EVENT_TICKET and
	 * TAG_DB_TABLE_TRACK_EVENTS also steer the two branches of isTrackingEvent.
	 */
	public static final String	TAG_DB_TABLE_NOTIFICATION	= "notification";
	public static final String	TAG_DB_TABLE_COMPANY		= "company";
	public static final String	TAG_DB_TABLE_DEPARTMENT		= "department";
	public static final String	TAG_DB_TABLE_EMPLOYEE		= "employee";
	public static final String	TAG_DB_TABLE_EVENT_TYPE		= "event_type";
	public static final String	TAG_DB_TABLE_EVENT_NOTES	= "event_notes";
	public static final String	TAG_DB_TABLE_EVENT_STATUS	= "event_status";
	public static final String	TAG_DB_TABLE_EVENT_TICKET	= "event_ticket";
	public static final String	TAG_DB_TABLE_KEYWORD		= "keyword";
	public static final String	TAG_DB_TABLE_LEAVE_TICKET	= "leave_ticket";
	public static final String	TAG_DB_TABLE_LEAVE_TYPE		= "leave_type";

	public static final String	TAG_LEAVETICKET_ID			= "leave_id";
	public static final String	TAG_LEAVETICKET_TYPE_ID		= "type_id";

	/* for server api */
	public static final String	TAG_EVENTTICKET_EMPLOYEE_PKY	= "employee_pky";
	/**
	 * Column and JSON keys for event tickets; getEventFromCursor reads cursor columns by these
	 * exact names, so they must match the table schema.
	 */
	public static final String	TAG_EVENTTICKET_ID				= "event_id";
	public static final String	TAG_EVENTTICKET_TYPE_ID			= "type_id";
	public static final String	TAG_EVENTTICKET_TITLE			= "title";
	public static final String	TAG_EVENTTICKET_STATUS			= "status";
	public static final String	TAG_EVENTTICKET_UNREAD			= "unread";
	public static final String	TAG_EVENTTICKET_DESCRIPTION		= "description";
	public static final String	TAG_EVENTTICKET_ICON			= "icon";
	public static final String	TAG_EVENTTICKET_PLACENAME		= "placename";
	public static final String	TAG_EVENTTICKET_LATITUDE		= "latitude";
	public static final String	TAG_EVENTTICKET_LONGITUDE		= "longitude";
	public static final String	TAG_EVENTTICKET_NAME			= "name";
	public static final String	TAG_EVENTTICKET_DEPUTY			= "deputy";
	public static final String	TAG_EVENTTICKET_SUPERVISOR		= "supervisor";
	public static final String	TAG_EVENTTICKET_TIME			= "time";
	public static final String	TAG_EVENTTICKET_URGENT			= "urgent";
	public static final String	TAG_EVENTTICKET_EMAIL_ACCOUNT	= "email";

	public static final String	TAG_EVENTTICKET_EVENT_OR_LEAVE	= "event_or_leave";
	public static final String	TAG_EVENTTICKET_TYPE			= "type";
	public static final String	TAG_EVENTTICKET_CREATOR_PKY		= "creator_pky";

	/* for SSID */
	public static final String	TAG_COMPANYID			= "company_id";
	public static final String	TAG_TYPE				= "type";
	public static final String	TAG_GOWORK				= "gowork";
	public static final String	TAG_OFFWORK				= "offwork";
	public static final String	TAG_IS_CHECKED			= "is_checked";
	public static final String	TAG_OPERATION			= "operation";
	public static final String	TAG_LATITUDE			= "latitude";
	public static final String	TAG_LONGITUDE			= "longitude";
	public static final String	TAG_COMPANY_NUMBER		= "company_number";

	/* general keyword */
	public static final String	TAG_ID					= "id";
	public static final String	TAG_FULLNAME			= "fullname";
	public static final String	TAG_CURRENTITEM			= "currentitem";
	public static final String	TAG_ACTION				= "action";
	public static final String	TAG_TIME				= "time";
	public static final String	TAG_CHECKIN				= "checkin";
	public static final String	TAG_EMAIL				= "email";
	public static final String	TAG_PHONE				= "phone";
	public static final String	TAG_FQDN				= "fqdn";
	public static final String	TAG_UNREAD				= "unread";
	public static final String	TAG_REFRESH				= "refresh";
	public static final String	TAG_TRACKING			= "tracking";
	public static final String	TAG_MESSAGE				= "message";
	public static final String	TAG_GCM					= "gcm";
	public static final String	TAG_CARD_ID				= "card_id";
	public static final String	TAG_SUPERVISOR_PKY		= "supervisor_pky";
	public static final String	TAG_MANAGER_PKY			= "manager_pky";
	public static final String	TAG_DEPUTY_PKY			= "deputy_pky";
	public static final String	TAG_EMPLOYEE_PKY		= "employee_pky";
	public static final String	TAG_MANAGER_ID			= "manager_id";
	public static final String	TAG_DEPARTMENT_ID		= "department_id";
	public static final String	TAG_DISPLAY_ORDER		= "displayOrder";
	public static final String	TAG_IMAGE				= "image";
	public static final String	TAG_KEYWORD_ID			= "keyword_id";
	public static final String	TAG_START_TIME			= "start_time";
	public static final String	TAG_NOTE_ID				= "note_id";
	public static final String	TAG_END_TIME			= "end_time";
	public static final String	TAG_NAME				= "name";
	public static final String	TAG_ADDRESS				= "address";
	public static final String	TAG_LASTNAME			= "last_name";
	public static final String	TAG_FIRSTNAME			= "first_name";
	public static final String	TAG_CONTACT_NAME		= "contactName";
	public static final String	TAG_CONTENT				= "content";
	public static final String	TAG_WHERE				= "where";
	public static final String	TAG_ATTACHMENT			= "attachment";
	public static final String TAG_PICTURE_URL			= "picture_url";
	public static final String	TAG_DEVICE_TOKEN		= "device_token";
	public static final String	TAG_DEVICE_TYPE			= "device_type";
	public static final String	TAG_NOTE				= "note";
	public static final String	TAG_CHECK_NOTE			= "check_notes";
	public static final String	TAG_GCM_UNBIND			= "unbind";
	public static final String	TAG_UPDATE_ONE_EVENT	= "widget_update_one_event";
	public static final String	TAG_WIDGET_ACTION		= "widget_action";

	public static final String	TAG_EVENT				= "event";
	public static final String	TAG_ADDEVENT			= "AddEvent";
	public static final String	TAG_PHOTO_GALLERY		= "PhotoGallery";

	/**
	 * define development environment
	 */
	public static final boolean	isDebug				= false;
	/**
	 * These non-final flags can be switched at runtime, unlike the final isDebug, isTest and
	 * isDebugOfSearchList, which are fixed constants.
	 */
	public static boolean		isTestSsidError		= false;
	public static final boolean	isTest				= false;
	public static boolean		isTestgetTrackSsidError		= false;
	public static boolean		isTestCreateNoteSsidError = false;
	public static boolean		isTestCreateEventSsidError= false;
	public static boolean		isTestgetEventSsidError= false;
	public static final boolean	isDebugOfSearchList	= false;

	/* for google play notification */
	public static boolean		isGCMActive			= true;

	public static final String	TAG_SLIDE_LISTVIEW	= "slide_listview";

	/*
	 * For Camera
	 */
	public static final String	CAMERA_PATH					= Environment.getExternalStorageDirectory() + "/SmartBoss/";
	/**
	 * Plain relative paths, unlike CAMERA_PATH, which is built once at class load from the
	 * external storage directory.
	 */
	public static final String	ATTACHMENT_PATH				= "sdcard/SmartBoss/Images";
	public static final String	ATTACHMENT_THUMBNAIL_PATH	= "sdcard/SmartBoss/Images/thumbnail/";
	/**
	 * Buffer size of 8 * 1024 = 8192 bytes.
	 */
	public static final int		IO_BUFFER_SIZE				= 8 * 1024;
	public static final String	DiskCacheDirectoryName		= "SmarbossCache";
	public static final String	TAG_SHARE_OPTION			= "share_option";

	/*
	 * For Store Track Event
	 */
	public static boolean		isSlideListviewRunningBefore = false;
	/**
	 * Intent extra key; the three fields below are mutable statics shared across screens for the
	 * same purpose.
	 */
	public static final String	TAG_FROM_WIDGET_BACK_TO_SLIDE_LISTVIEW = "from_widget_back_to_slide_listview";
	/**
	 * Holds a single event reference between screens; whoever writes last wins.
	 */
	public static Serializable	mSerialEvent;
	public static boolean		isDisplayNotification = false;

	/**
	 * Compile-time int constants are legal inside this non-static inner class; UNREAD is 1 and
	 * READED is 0.
	 */
	public class GCMEntryStatus {

		public static final int	UNREAD	= 1;
		public static final int	READED	= 0;
	}

	/**
	 * String flags; TRACK ("1") is what isTrackingEvent compares against the tracking column of
	 * the event ticket table.
	 */
	public class TrackEventStatus {

		/**
		 * Stored as strings because the tracking column is read with getString and compared by
		 * content.
		 */
		public static final String	TRACK	= "1";
		public static final String	UNTRACK	= "0";
	}

	/**
	 * Returns a map carrying "error" and "message" entries.
	 */
	public static HashMap<String, Object> makeErrorCode(HashMap<String, Object> errorObj, int code, String message) {

		// A null map is replaced by a new one. A non-null map is filled in place and returned, so
		// earlier "error" and "message" entries are overwritten.
		if (null == errorObj) {

			errorObj = new HashMap<String, Object>();
		}
		errorObj.put("error", code);
		errorObj.put("message", message);
		return errorObj;
	}

	/**
	 * Reads a String from the shared preference file; a key that was never written yields the
	 * empty string, not null.
	 */
	public static String getPreference(Context context, String tag) {

		SharedPreferences preference = context.getSharedPreferences(Utils.PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		return preference.getString(tag, "");
	}

	/**
	 * commit() writes synchronously on the calling thread and returns only after the value is
	 * persisted.
	 */
	public static void setPreference(Context context, String tag, String value) {

		SharedPreferences preference = context.getSharedPreferences(Utils.PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preference.edit();
		edit.putString(tag, value);
		edit.commit();
	}

	/**
	 * Current moment as local date-time plus numeric offset, in the shape
	 * yyyy-MM-ddTHH:mm:ss+hhmm, for example 09:05:00 in a +8 zone ends in "T09:05:00+0800".
	 */
	public static String getTime() {

		// A new formatter per call, because SimpleDateFormat instances are not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
		Date date = new Date(System.currentTimeMillis());
		return format.format(date);
	}

	public static String getYear() {

		SimpleDateFormat format = new SimpleDateFormat("yyyy", Locale.getDefault());
		Date date = new Date(System.currentTimeMillis());
		return format.format(date);
	}

	/**
	 * Only the RFC 822 offset of the default zone, such as "+0800" or "-0500"; getEventTimestamp
	 * appends it.
	 */
	public static String getTimeZone() {

		SimpleDateFormat format = new SimpleDateFormat("Z", Locale.getDefault());
		Date date = new Date(System.currentTimeMillis());
		return format.format(date);
	}

	/**
	 * Whole seconds since the epoch; integer division drops the millisecond remainder before the
	 * cast to int.
	 */
	public static int getUnixTime() {

		Calendar calendar = Calendar.getInstance();
		return (int) (calendar.getTimeInMillis() / 1000);
	}

	/**
	 * 
	 * @return eg: 2013.2.07
	 */
	public static String getTodaysDate() {

		// Calendar months are zero-based, hence the + 1 below.
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);

		StringBuffer dateStr = new StringBuffer();
		// The month is left unpadded while the day is padded to two digits, so month 2 and day 7
		// give "2.07" after the year.
		dateStr.append(year).append(".").append(month).append(".").append(String.format("%02d", day));
		return dateStr.toString();
	}

	/**
	 * 
	 * @return ISO8601 format-- eg:2013-02-07
	 */
	public static String getTodaysDateInISO8601() {

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		Date date = new Date(System.currentTimeMillis());
		return format.format(date);
	}

	/**
	 * 
	 * @param source
	 * @return ISO8601 format-- eg:2013-02-07
	 */
	public static String getDateInISO8601(Date source) {

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		return format.format(source);
	}

	/**
	 * Maps Calendar.DAY_OF_WEEK to a Chinese weekday label; the default branch leaves the empty
	 * string.
	 */
	public static String getTodaysDay() {

		Calendar calendar = Calendar.getInstance();
		int day = calendar.get(Calendar.DAY_OF_WEEK);
		String s = "";
		switch (day) {
			case Calendar.SUNDAY:
				s = "星期日";
				break;
			case Calendar.MONDAY:
				s = "星期一";
				break;
			case Calendar.TUESDAY:
				s = "星期二";
				break;
			case Calendar.WEDNESDAY:
				s = "星期三";
				break;
			case Calendar.THURSDAY:
				s = "星期四";
				break;
			case Calendar.FRIDAY:
				s = "星期五";
				break;
			case Calendar.SATURDAY:
				s = "星期六";
				break;
			default:
				break;
		}
		return s;
	}

	/**
	 * Salts and hashes data, then returns part of the hex digest, reversed, whose length depends
	 * on the salt. Both arguments are trimmed before hashing. salt must have at least two
	 * characters because charAt(1) is read.
	 */
	public static String getHash(String data, String salt) {

		String one = "";
		// 給予空字串避免初始化執行到 temp 時於底下的 catch
		// 例外時沒有初始值會error
		try {
			// SHA-1 of the trimmed data and trimmed salt joined with fixed separator text, as a
			// 40-character lowercase hex string.
			one = Utils.SHA1(data.trim() + "Ct#" + salt.trim() + "l");
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "getHash : NoSuchAlgorithmException");
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "getHash : UnsupportedEncodingException");
			e.printStackTrace();
		}

		/* 根據 salt 第二碼 決定要截取的碼數 */
		String temp = one.substring(3, salt.charAt(1) % 16 + 16 + 3);
		// temp was cut from index 3 with length salt.charAt(1) % 16 + 16, so 16 to 31 characters.
		// For example, a second salt character 'A' (65) gives 65 % 16 = 1, so temp is
		// one.substring(3, 20), 17 characters. Those are then reversed.
		return new StringBuffer(temp).reverse().toString();
	}

	/**
	 * Turns each byte into two lowercase hex digits, high nibble first, so the output is twice as
	 * long as the input.
	 */
	private static String convertToHex(byte[] data) {

		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			// Shifting and masking with 0x0F keeps 0..15 even for negative bytes; 0xA3 gives high
			// nibble 10, written as 'a'.
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			// The loop body runs exactly twice: first with the high nibble, then with the low
			// nibble assigned at the end of the first pass.
			do {
				if ((0 <= halfbyte) && (halfbyte <= 9)) {
					buf.append((char) ('0' + halfbyte));
				} else {
					buf.append((char) ('a' + (halfbyte - 10)));
				}
				// Low nibble for the second pass; for 0xA3 it is 3, so the byte becomes "a3".
				halfbyte = data[i] & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}

	// called by getHash
	public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {

		// Computes SHA-1 of the ISO-8859-1 bytes and hex-encodes the 20-byte digest into 40
		// characters.
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		// ISO-8859-1 encodes each char as one byte, so text.length() equals the byte count here;
		// chars outside that charset are encoded as '?'.
		md.update(text.getBytes("iso-8859-1"), 0, text.length());
		byte[] sha1hash = md.digest();
		return convertToHex(sha1hash);
	}

	/**
	 * Sorts the given list in place with ComparatorJSONObject and returns the same list instance,
	 * not a copy.
	 */
	public static List<JSONObject> ksort(List<JSONObject> list) {

		ComparatorJSONObject comparator = new ComparatorJSONObject();
		/* key sorting */
		/* sort in aspect of A-Z */
		Collections.sort(list, comparator);
		return list;
	}

	/* compares JSONObjects by their string form, padded with spaces to equal length */
	public static class ComparatorJSONObject implements Comparator<JSONObject> {

		/**
		 * Lengths are first equalised by appending spaces to the shorter string, then the two are
		 * compared lexicographically. If a is a prefix of b, a's padding spaces are compared
		 * against b's remaining characters, so "ab" against "abc" compares ' ' with 'c' and sorts
		 * "ab" first.
		 */
		@Override
		public int compare(JSONObject first, JSONObject second) {

			String a = first.toString();
			String b = second.toString();

			if (a.length() > b.length()) {
				for (int bSize = a.length() - b.length(); bSize > 0; bSize--) {
					b += " ";
				}
			} else if (a.length() < b.length()) {
				for (int aSize = b.length() - a.length(); aSize > 0; aSize--) {
					a += " ";
				}
			}

			// Returns 0 whenever the padded strings match, for example "ab" and "ab ".
			return a.compareTo(b);
		}
	}

	/**
	 * 
	 * @param starttime
	 *            Ex: 10:21
	 * @param endtime
	 *            Ex: 11:30
	 * @return 1時9分
	 */
	public static String getSectionalTime(String starttime, String endtime, SimpleDateFormat dateformat) {

		// Both dates default to the time of the call, so a value that fails to parse keeps that
		// fallback instead of aborting.
		Date startdate = new Date();
		Date enddate = new Date();
		try {
			startdate = dateformat.parse(starttime);
			enddate = dateformat.parse(endtime);
		} catch (ParseException e) {
			Log.e(TAG, "getSectionalTime : ParseException");
			e.printStackTrace();
		}

		// Milliseconds are cut down to whole minutes, then split into hours and leftover minutes.
		// With "HH:mm", 10:21 to 11:30 is 69 minutes, which gives 1 hour and 9 minutes.
		long minutes = (enddate.getTime() - startdate.getTime()) / (60 * 1000);
		long hour = minutes / 60;
		minutes = minutes % 60;

		// An end before the start gives negative parts; 11:30 to 10:21 yields -1 and -9.
		return Long.toString(hour) + "時" + Long.toString(minutes) + "分";
	}

	/* doubles single quotes so a value can sit inside a quoted SQL literal */
	private static String escapeSql(String value) {

		// For example, a'b becomes a''b; a null value becomes the text "null" through
		// String.valueOf.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Looks up the employee row whose employee_pky equals index and returns its name column; the
	 * index itself is returned when no row matches.
	 */
	public static String getName(Context context, String index) {

		// The escaped id is written as a quoted literal on the left side of the comparison with
		// the employee_pky column.
		String where = "'" + escapeSql(index) + "' = " + "employee_pky";
		Cursor cursor = DatabaseHelper.getInstance(context).getAll(TAG_DB_TABLE_EMPLOYEE, where);

		if (null != cursor) {

			// Positions the cursor on the first row, if any, before getString reads it.
			cursor.moveToFirst();
		}

		String fullname;
		if (cursor.getCount() > 0) {

			fullname = cursor.getString(cursor.getColumnIndex("name"));
		} else {

			fullname = index;
		}

		cursor.close();
		return fullname;
	}

	/**
	 * Same lookup and fallback as getName: name column by employee_pky, else the given index.
	 */
	public static String getPKYName(Context context, String index) {

		String where = "'" + escapeSql(index) + "' = " + "employee_pky";
		Cursor cursor = DatabaseHelper.getInstance(context).getAll(TAG_DB_TABLE_EMPLOYEE, where);

		if (null != cursor) {

			cursor.moveToFirst();
		}

		String fullname;
		if (cursor.getCount() > 0) {

			fullname = cursor.getString(cursor.getColumnIndex("name"));
		} else {

			fullname = index;
		}

		cursor.close();
		return fullname;
	}

	/**
	 * Returns the type column of the event_type row matching type_id; it falls back to type_id
	 * when no row matches, and to the empty string when the cursor is null.
	 */
	public static String getType(Context context, String type_id, int eventType) {

		String typeName = "";
		String where = "'" + escapeSql(type_id) + "' = " + "type_id";
		String tableName = TAG_DB_TABLE_EVENT_TYPE;

		// The cursor is closed only inside the null check, after its single row has been read.
		Cursor cursor = DatabaseHelper.getInstance(context).getAll(tableName, where);

		if (null != cursor) {

			cursor.moveToFirst();

			if (cursor.getCount() > 0) {

				typeName = cursor.getString(cursor.getColumnIndex("type"));
			} else {
				typeName = type_id;
			}

			cursor.close();
		}

		return typeName;
	}

	/**
	 * Returns the name column of the keyword row matching keyword_id, or keyword_id itself when
	 * none matches.
	 */
	public static String getKeyword(Context context, String keyword_id) {

		String where = "'" + escapeSql(keyword_id) + "' = " + "keyword_id";
		Cursor cursor = DatabaseHelper.getInstance(context).getAll(TAG_DB_TABLE_KEYWORD, where);

		if (null != cursor) {

			cursor.moveToFirst();
		}

		String keywordName;
		if (cursor.getCount() > 0) {

			keywordName = cursor.getString(cursor.getColumnIndex("name"));
		} else {

			keywordName = keyword_id;
		}

		cursor.close();
		return keywordName;
	}

	/**
	 * Equivalent to getPreference with the last-download key; missing values read as the empty
	 * string.
	 */
	public static String getLastDownloadDate(Context context) {

		SharedPreferences preference = context.getSharedPreferences(Utils.PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		return preference.getString(PREFERENCE_LAST_DOWNLOAD_TIMESTAMP, "");
	}

	/**
	 * Stores the last-download marker with a synchronous commit.
	 */
	public static void setLastDownloadDate(Context context, String value) {

		SharedPreferences preference = context.getSharedPreferences(Utils.PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preference.edit();
		edit.putString(PREFERENCE_LAST_DOWNLOAD_TIMESTAMP, value);
		edit.commit();
	}

	/**
	 * Parses the shape produced by getTime, with a numeric offset like +0800.
	 */
	public static Date getEventTimeStampFromStringToDate(String time) {

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
		// Stays null if parsing fails, so callers must handle a null Date.
		Date date = null;
		try {
			date = format.parse(time);
		} catch (ParseException e) {
			Log.e(TAG, " utils getEventTimeStampFromStringToDate ParseException");
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Each converTimeString_ helper parses "yyyy-MM-dd HH:mm:ss" and reformats it, returning the
	 * empty string on a parse failure. Here 14:05:09 on some day keeps only the yyyy-MM-dd part.
	 */
	public static String converTimeString_DB2YMD(String dbstring) {

		String time_string = "";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		try {
			time_string = format.format(sdf.parse(dbstring));
		} catch (ParseException e) {
			Log.e(TAG, "converTimeString_DB2HM :ParseException");
			e.printStackTrace();
		}
		return time_string;

	}

	/**
	 * Keeps month-day and hour:minute; seconds and year are dropped, for example "MM-dd 14:05".
	 */
	public static String converTimeString_DB2MDHM(String dbstring) {

		String time_string = "";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
		try {
			time_string = format.format(sdf.parse(dbstring));
		} catch (ParseException e) {
			Log.w(TAG, "converTimeString_DB2HM :ParseException");
			e.printStackTrace();
		}
		return time_string;

	}

	/**
	 * Day of month, the literal character 日, then hour:minute, for example "07日14:05".
	 */
	public static String converTimeString_DB2CUS(String dbstring) {

		String time_string = "";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		SimpleDateFormat format = new SimpleDateFormat("dd'日'HH:mm", Locale.getDefault());
		try {
			time_string = format.format(sdf.parse(dbstring));
		} catch (ParseException e) {
			Log.e(TAG, "converTimeString_DB2CUS :ParseException");
			e.printStackTrace();
		}
		return time_string;

	}

	/**
	 * Keeps only the 24-hour hour and minute, so 14:05:09 becomes "14:05".
	 */
	public static String converTimeString_DB2HM(String dbstring) {

		String time_string = "";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
		try {
			time_string = format.format(sdf.parse(dbstring));
		} catch (ParseException e) {
			Log.e(TAG, "converTimeString_DB2HM :ParseException");
			e.printStackTrace();
		}
		return time_string;
	}

	/**
	 * Drops only the seconds, keeping year through minute.
	 */
	public static String converTimeString_DB2YMDHM(String dbstring) {

		String time_string = "";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		try {
			time_string = format.format(sdf.parse(dbstring));
		} catch (ParseException e) {
			Log.e(TAG, "converTimeString_DB2YMDHM :ParseException");
			e.printStackTrace();
		}
		return time_string;
	}

	/**
	 * Despite its name, returns the employee name for the given employee_pky, falling back to the
	 * index, exactly as getName does.
	 */
	public static String getPky(Context context, String index) {

		String where = "'" + escapeSql(index) + "' = " + "employee_pky";
		Cursor cursor = DatabaseHelper.getInstance(context).getAll(TAG_DB_TABLE_EMPLOYEE, where);

		if (null != cursor) {

			cursor.moveToFirst();
		}

		String fullname;
		if (cursor.getCount() > 0) {

			fullname = cursor.getString(cursor.getColumnIndex("name"));
		} else {

			fullname = index;
		}

		cursor.close();
		return fullname;
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" and shows an AM/PM marker plus a 12-hour clock; 14:05 shows as
	 * 02:05 with the PM marker of the default locale. A parse failure yields the empty string.
	 */
	public static String getDisplayTime(String time) {

		String displayTime = "";
		SimpleDateFormat parseDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault());
		SimpleDateFormat displayDateFormat = new SimpleDateFormat("aa hh:mm", Locale.getDefault());
		try {
			displayTime = displayDateFormat.format(parseDateFormat.parse(time));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return displayTime;
	}

	/**
	 * Same display pattern for epoch milliseconds in the default time zone.
	 */
	public static String getDisplayTime(long time) {

		SimpleDateFormat displayDateFormat = new SimpleDateFormat("aa hh:mm", Locale.getDefault());
		return displayDateFormat.format(new Date(time));
	}

	/**
	 * 24-hour time with seconds, for example "14:05:09", from epoch milliseconds.
	 */
	public static String getCheckInTime(long time) {

		SimpleDateFormat displayDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		return displayDateFormat.format(new Date(time));
	}

	/* for date picker */
	public static final int			ID_DATEPICKER_START	= 0;
	/**
	 * Dialog ids 0 to 3 must stay distinct so one handler can tell the four pickers apart.
	 */
	public static final int			ID_TIMEPICKER_START	= 1;
	public static final int			ID_DATEPICKER_END	= 2;
	public static final int			ID_TIMEPICKER_END	= 3;
	/**
	 * A single static Calendar shared between the date and time pickers and the event editor; the
	 * setter stores the caller's object itself, so later edits to it are seen here.
	 */
	private static Calendar			mCalendar;

	public static void setEventTargetCalendar(Calendar c) {

		mCalendar = c;
	}

	public static Calendar getEventTargetCalendar() {

		return mCalendar;
	}

	/**
	 * Midnight today in the default zone in getTime's shape, for example "…T00:00:00+0800".
	 */
	public static String getEventTimestamp() {

		return Utils.getTodaysDateInISO8601() + "T" + "00:00:00" + getTimeZone();
	}

	/**
	 * Returns true only when the top activity of the front task belongs to another package. An
	 * empty task list counts as not in the background.
	 */
	public static boolean isApplicationSentToBackground(final Context context) {

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only one task is requested because only the foremost one matters.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Stores a boolean with a synchronous commit.
	 */
	public static void setBooleanPreference(Context context, String tag, Boolean value) {

		SharedPreferences preference = context.getSharedPreferences(Utils.PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preference.edit();
		edit.putBoolean(tag, value);
		edit.commit();
	}

	/**
	 * Reads a boolean from the shared preference file.
	 */
	public static boolean getBooleanPreference(Context context, String tag) {

		SharedPreferences preference = context.getSharedPreferences(Utils.PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		// An unset key reads as true, so features guarded this way start enabled until explicitly
		// turned off.
		return preference.getBoolean(tag, true);
	}

	public static final double	GPS_DISTANCES	= 100;
	public static final long	MIN_TIME		= 400;
	public static final float	MIN_DISTANCE	= 1000;

	/**
	 * Builds and shows an empty-title dialog with the GPS-unavailable message; the positive button
	 * has no action beyond closing.
	 */
	public static void makeDialog(final Context context) {

		new AlertDialog.Builder(context).setTitle("")
				.setMessage(context.getResources().getString(R.string.cannot_get_gps))
				.setCancelable(true).setPositiveButton(context.getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}).show();
	}

	/**
	 * Only creates the dialog; the caller must call show() on the returned AlertDialog.
	 */
	public static AlertDialog popSessionIdErrorDialog(final Context context) {

		AlertDialog alert = new AlertDialog.Builder(context)
				.setMessage(context.getResources().getString(R.string.no_network_ability)).setCancelable(true)
				.setPositiveButton(context.getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}).create();
		return alert;
	}

	/**
	 * Tells whether an event is tracked. For the event ticket table it reads that row's tracking
	 * column. For any other table name it only checks whether track_events has a row with the id.
	 */
	public static boolean isTrackingEvent(Context context, String commonId, String table) {

		boolean isChecked = false;
		// contentEquals compares the table name by characters, so an equal but distinct String
		// still takes this branch.
		if (table.contentEquals(Utils.TAG_DB_TABLE_EVENT_TICKET)) {
			String where = "'" + escapeSql(commonId) + "' = " + "event_id";
			Cursor cursor = DatabaseHelper.getInstance(context).getAll(table, where);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				// The row counts as tracked only when the column text equals
				// TrackEventStatus.TRACK ("1").
				if (cursor.getString(cursor.getColumnIndex(TAG_TRACKING))
						.contentEquals(TrackEventStatus.TRACK))
					isChecked = true;
			}
			cursor.close();

		} else {

			String where = "'" + escapeSql(commonId) + "' = " + "event_id";
			// In this branch the table argument is not used for the query; the row's presence
			// alone decides.
			Cursor cursor = DatabaseHelper.getInstance(context).getAll(Utils.TAG_DB_TABLE_TRACK_EVENTS, where);

			if (cursor.getCount() > 0) {
				isChecked = true;
			}
			cursor.close();
		}

		return isChecked;
	}

	/**
	 * Decodes an image behind a content Uri in two passes. The first pass only reads its size; the
	 * second decodes pixels downsampled by calculateInSampleSize in RGB_565.
	 */
	public static Bitmap decodeSampledBitmapFromInputStream(ContentResolver resolver, Uri uri,
			int reqWidth, int reqHeight) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decoding fills outWidth and outHeight without allocating
		// pixel memory.
		options.inJustDecodeBounds = true;
		InputStream is;

		try {
			is = resolver.openInputStream(uri);
			BitmapFactory.decodeStream(is, null, options);
			is.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}

		// The sample size needs the bounds from the first pass, so that pass must come first.
		options.inSampleSize = Utils.calculateInSampleSize(options, reqWidth, reqHeight);
		// RGB_565 takes 2 bytes per pixel instead of 4, halving the memory of the result.
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		options.inJustDecodeBounds = false;
		options.inPurgeable = true;
		options.inInputShareable = true;

		// The first stream was consumed by the bounds pass, so the Uri is opened again for the
		// real decode.
		try {
			is = resolver.openInputStream(uri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			is = null;
		}
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
		try {
			if (is != null) {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Same two-pass decode for an open file descriptor, using the descriptor directly for both
	 * passes.
	 */
	public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, int reqWidth,
			int reqHeight) {

		final BitmapFactory.Options options = new BitmapFactory.Options();
		// This pass fills only the size fields; no bitmap is produced.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

		// The sample size is derived from those bounds before inJustDecodeBounds is cleared for
		// the real decode.
		options.inSampleSize = Utils.calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
	}

	/**
	 * Decodes a file path with downsampling and returns null when the file cannot be opened. When
	 * upload is true and the image exceeds both requested sides, the result is also rescaled to
	 * exactly reqWidth by reqHeight.
	 */
	public static Bitmap decodeSampledBitmapFromFile(Context context, String path, int reqWidth,
			int reqHeight, long pictureSize, boolean upload) {

		// The stream is opened through the content resolver with a file Uri; the bounds are read
		// separately from the path, so this stream is still unread for the pixel decode.
		Uri photoUri = Uri.parse("file://" + path);
		InputStream is = null;
		try {
			is = context.getContentResolver().openInputStream(photoUri);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return null;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Reads only the dimensions into outWidth and outHeight.
		BitmapFactory.decodeFile(path, options);

		options.inSampleSize = Utils.calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		options.inPurgeable = true;
		options.inInputShareable = true;

		Bitmap src;

		// The size test uses the original dimensions from the bounds pass, not the sampled ones.
		if ((options.outHeight > reqHeight) && (options.outWidth > reqWidth) && upload) {
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			src = BitmapFactory.decodeStream(is, null, options);
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// The final size is fixed to the requested width and height, so the aspect ratio of
			// the source is not kept.
			src = Bitmap.createScaledBitmap(src, reqWidth, reqHeight, true);
		} else {

			src = BitmapFactory.decodeStream(is, null, options);
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return src;
	}

	/**
	 * Picks a sample size from the image bounds and the requested size. It returns 1 when neither
	 * side exceeds the request; otherwise it returns the smaller of the two rounded ratios.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// For example, 4000 wide and 3000 high against 800 by 600 gives ratios 5 and 5, so 5.
		if ((height > reqHeight) || (width > reqWidth)) {
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			// The smaller ratio keeps the tighter side at or above the request. For 2000 high and
			// 1000 wide against 500 by 500, the height ratio is 4 and the width ratio is 2, so 2
			// is chosen.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}

	/**
	 * Bytes used by the bitmap's pixel rows.
	 */
	public static int getSizeInBytes(Bitmap bitmap) {

		// Bytes per row times rows; a 100 by 50 ARGB_8888 bitmap has 400-byte rows, giving 20000.
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	/**
	 * Returns the 32-character lowercase hex MD5 of the text, or null if the algorithm is
	 * unavailable.
	 */
	public static String MD5(String text) {

		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, so non-ASCII text can hash differently
			// where that default differs.
			byte[] array = md.digest(text.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				// OR-ing 0x100 forces three hex digits, and substring(1, 3) keeps the last two
				// with any leading zero; byte 0x0F gives "10f", kept as "0f".
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
		}
		// Reached only when the MD5 algorithm is missing.
		return null;
	}

	/**
	 * Returns true unconditionally.
	 */
	public static boolean isExternalStorageRemovable() {

		return true;
	}

	/**
	 * Uses the platform's external cache directory on API 8 and above; otherwise builds the same
	 * layout under the external storage root.
	 */
	public static File getExternalCacheDir(Context context) {

		if (hasExternalCacheDir()) {
			return context.getExternalCacheDir();
		}

		// Before Froyo we need to construct the external cache dir ourselves
		String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
		return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
	}

	/**
	 * True from API level 8 (FROYO) onward.
	 */
	public static boolean hasExternalCacheDir() {

		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	/**
	 * translate dp to PX value
	 * 
	 * @param context
	 * @param dp
	 * @return
	 */
	public static int getPxFromDp(Context context, int dp) {

		// Converts using the display density and truncates toward zero: 10dp at density 1.5 is 15,
		// while 3dp gives 4.5, truncated to 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources()
				.getDisplayMetrics());
	}

	/**
	 * 重新開啟 detailView 並刷新狀態
	 * 
	 * @param event
	 * @param context
	 */
	public static void backToDetailView(boolean isUpdate, Context context, Serializable event) {

		// context must be an Activity, since it is cast to start the intent and to finish itself.
		// The intent carries the refresh flag and the event under the keys "refresh" and "Event".
		Intent intent = new Intent();
		intent.setClass(context, Detailview.class);
		intent.putExtra("refresh", isUpdate);
		intent.putExtra("Event", event);
		// No animation is applied when opening, and overridePendingTransition(0, 0) after finish
		// suppresses the exit transition, so the detail screen appears to reload in place.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		((Activity) context).startActivity(intent);
		((Activity) context).finish();
		((Activity) context).overridePendingTransition(0, 0);
	}

	/**
	 * 登出時呼叫
	 * 
	 * @param context
	 */
	public static void logout(Context context) {

		/* 不在 MainActivity 時才登出 */
		if (!getCurrentActivityName(context).contentEquals("com.lanvizo.smartboss.app.MainActivity")) {

			// The account and GCM registration id are read here and passed, with the current
			// ServerApis.mSsid, to UnregisterTokenTask before ServerApis.resetData is called
			// below.
			String account = Utils.getPreference(context, Utils.PREFERENCE_ACCOUNT);
			// GCMRegistrar returns the id this device registered with; it becomes the first
			// argument of the unregister task.
			String regId = GCMRegistrar.getRegistrationId(context);
			/* unbind gcm server */
			(new UnregisterTokenTask(context)).execute(regId, account, ServerApis.mSsid);

			/* 清除資料 */
			ServerApis.resetData(context);

			/* 刷新 widget */
			Utils.updateWidget(context);

			/* 將教學頁等設回原始狀態 */
			Utils.isUserGuideShown = false;
			// context must be an Activity. CLEAR_TOP removes activities above an existing
			// MainActivity in the task before returning to it.
			Intent intent = new Intent();
			intent.setClass(context, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			((Activity) context).startActivity(intent);
			((Activity) context).finish();
		}
	}

	/**
	 * 
	 * @return true if 先前存在 SALT
	 */
	public static boolean isLoginBefore(Context context) {

		// Reads only the in-memory salt, so it reflects stored state only after readPreference has
		// filled ServerApis.mSalt.
		return !TextUtils.isEmpty(ServerApis.mSalt);
	}

	/**
	 * 
	 * @param context
	 * @return true when checkbox is checked
	 */
	public static boolean isAutoLoginChecked(Context context) {

		// True when the in-memory checkbox value is non-empty; like isLoginBefore it depends on
		// readPreference having run.
		return !TextUtils.isEmpty(ServerApis.mCheckBox);
	}

	/**
	 * 設定 CheckboxStatus 與 mCheckBox
	 * 
	 * @param context
	 * @param status
	 * @return true when status is empty
	 */
	public static boolean setCheckBoxStatus(Context context, String status) {

		// Returns true when status is empty and false otherwise.
		boolean isFakeCheckbox = true;
		// Both branches store status in preferences and in ServerApis.mCheckBox; only the returned
		// flag differs.
		Utils.setPreference(context, PREFERENCE_ISCHECKED, status);
		if (TextUtils.isEmpty(status)) {

			ServerApis.mCheckBox = status;
			isFakeCheckbox = true;
		} else {

			ServerApis.mCheckBox = status;
			isFakeCheckbox = false;
		}
		// Callers get true for an empty or null status, false for anything else.
		return isFakeCheckbox;
	}

	/**
	 * Fully qualified class name of the top activity of the front task; logout compares it with
	 * MainActivity's name.
	 */
	private static String getCurrentActivityName(Context context) {

		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(1);
		// Reads the first entry directly, so the list is expected to hold at least one task.
		return taskList.get(0).topActivity.getClassName();
	}

	/**
	 * <p>
	 * 確定Apis的 variable 有被初始化
	 * </p>
	 * Define: mSsid, mSiteFqdn, mSite_id, mEmployeePky, mSalt, mCheckBox
	 **/
	public static void readPreference(final Context context) {

		// Each field is refilled from preferences only when it is empty, so a value already set in
		// memory wins over the stored one.
		if (TextUtils.isEmpty(ServerApis.mSsid)) {
			ServerApis.mSsid = getPreference(context, Utils.PREFERENCE_SSID);
			Log.d(TAG, "readPreference : read mSsid");
		}
		if (TextUtils.isEmpty(ServerApis.mSiteFqdn)) {
			ServerApis.mSiteFqdn = getPreference(context, Utils.PREFERENCE_SITE_FQDN);
			Log.d(TAG, "readPreference : read mSiteFqdn");
		}
		if (TextUtils.isEmpty(ServerApis.mSite_id)) {
			ServerApis.mSite_id = getPreference(context, Utils.PREFERENCE_SITE_ID);
			Log.d(TAG, "readPreference : read mSite_id");
		}
		if (TextUtils.isEmpty(ServerApis.mEmployeePky)) {
			ServerApis.mEmployeePky = getPreference(context, Utils.PREFERENCE_EMPLOYEE_PKY);
			Log.d(TAG, "readPreference : read mEmployeePky");
		}
		if (TextUtils.isEmpty(ServerApis.mSalt)) {
			ServerApis.mSalt = getPreference(context, Utils.PREFERENCE_SALT);
			Log.d(TAG, "readPreference : read mSalt");
		}

		// Reads the checkbox value the same way, without logging.
		if (TextUtils.isEmpty(ServerApis.mCheckBox)) {
			ServerApis.mCheckBox = getPreference(context, Utils.PREFERENCE_ISCHECKED);
		}
	}

	/**
	 * 集中處理 check code
	 * 
	 * @param context
	 */
	public static void checkPreference(Context context) {

		// Delegates to readPreference.
		readPreference(context);

	}

	/* fills event from the current row of an event_ticket cursor */
	public static void getEventFromCursor(Context context, Cursor cursor, Event event) {

		// Copies the columns of the cursor's current row into event, so the cursor must already be
		// positioned on a row of the event ticket table.
		event.setTitle(cursor.getString(cursor.getColumnIndex(Utils.TAG_EVENTTICKET_TITLE)));
		event.setCommonId(cursor.getString(cursor.getColumnIndex(Utils.TAG_EVENTTICKET_ID)));
		event.setUrgent(cursor.getString(cursor.getColumnIndex(Utils.TAG_EVENTTICKET_URGENT)));
		event.setDescription(cursor.getString(cursor.getColumnIndex(Utils.TAG_EVENTTICKET_DESCRIPTION)));
		event.setEmployeePky(cursor.getString(cursor.getColumnIndex(Utils.TAG_EVENTTICKET_EMPLOYEE_PKY)));
		event.setEndTime(cursor.getLong(cursor.getColumnIndex(Utils.TAG_END_TIME)));
		event.setStartTime(cursor.getLong(cursor.getColumnIndex(Utils.TAG_START_TIME)));
		event.setStatus(cursor.getString(cursor.getColumnIndex(Utils.TAG_EVENTTICKET_STATUS)));
		event.setType(cursor.getString(cursor.getColumnIndex(Utils.TAG_TYPE)));
		// The type id just read is resolved to its display name in the event_type table.
		String type = Utils.getType(context, event.getType(), Event.TRACK);
		// For that one type name, the title is replaced by the type name followed by the status
		// text.
		if (type.contentEquals("打卡")) {
			event.setTitle(type + event.getStatus());
		}
		event.setKeyword(cursor.getString(cursor.getColumnIndex(Utils.TAG_KEYWORD_ID)));
		event.setUrgent(cursor.getString(cursor.getColumnIndex(Utils.TAG_EVENTTICKET_URGENT)));
		event.setUnread(cursor.getInt(cursor.getColumnIndex(Utils.TAG_EVENTTICKET_UNREAD)));
		event.setAttachment(cursor.getString(cursor.getColumnIndex(Utils.TAG_ATTACHMENT)));
		event.setLatitude(cursor.getString(cursor.getColumnIndex(Utils.TAG_EVENTTICKET_LATITUDE)));
		event.setLongitude(cursor.getString(cursor.getColumnIndex(Utils.TAG_EVENTTICKET_LONGITUDE)));
		// Marks the result as a tracked event after all fields are filled.
		event.setEventType(Event.TRACK);

	}

	/**
	 * 讓widget去刷新
	 * 
	 * @param context
	 */
	public static void updateWidget(Context context) {

		// An explicit broadcast to the widget provider with action "widget_action_update", which
		// the provider must handle to refresh.
		Intent intent = new Intent(context, MyWidgetProvider.class);
		intent.setAction("widget_action_update");
		context.sendBroadcast(intent);
	}

	/**
	 * 控制widget的refresh
	 * 
	 * @param context
	 * @param targetEvent
	 */
	public static void checkWidgetUpdate(Context context, Event targetEvent) {

		// checkCondition ranks the event against the current time, and the widget's current
		// condition is compared with that rank.
		int widgetEventCondition = MyWidgetProvider.getCondition();
		int eventCondition = checkCondition(targetEvent);

		// A lower condition than the widget's replaces the widget event at once. On a tie, only
		// conditions 1 and 2 compare start times; other ties change nothing.
		if (eventCondition < widgetEventCondition) {

			// 直接update
			updateWidgetByEvent(context, targetEvent);

		} else if (eventCondition == widgetEventCondition) {

			// 比較時間差距
			switch (eventCondition) {
			/*
			 * condition 1 2 3
			 */
			case MyWidgetProvider.WIDGET_CONDITION_1:
				// Both in progress: the target replaces the widget event when it starts at the
				// same time or later, so the most recently started event is shown.
				// MyWidgetProvider.getEvent() must be non-null here.
				if (MyWidgetProvider.getEvent().getStartTime() <= targetEvent.getStartTime()) {
					updateWidgetByEvent(context, targetEvent);
				}
				break;
			case MyWidgetProvider.WIDGET_CONDITION_2:
				// Both upcoming: the target replaces the widget event only when it starts earlier,
				// so the soonest upcoming event is shown.
				if (MyWidgetProvider.getEvent().getStartTime() > targetEvent.getStartTime()) {
					updateWidgetByEvent(context, targetEvent);
				}
				break;
			}
		}
	}

	/**
	 * 回傳condition等級 1 (進行中) 2 (尚未開始) 3 (其他)
	 * 
	 * @param targetEvent
	 * @return
	 */
	private static int checkCondition(Event targetEvent) {

		// Uses strict comparisons against the current time. For an event from 10:00 to 11:00, now
		// = 10:30 gives condition 1 and 9:00 gives condition 2. Exactly 10:00 matches neither test
		// and falls to condition 3, as does any time after the start that is not before the end.
		int result;

		long time = System.currentTimeMillis();

		if ((targetEvent.getStartTime() < time) && (time < targetEvent.getEndTime())) {

			result = MyWidgetProvider.WIDGET_CONDITION_1;

		} else if (time < targetEvent.getStartTime()) {

			result = MyWidgetProvider.WIDGET_CONDITION_2;

		} else {

			result = MyWidgetProvider.WIDGET_CONDITION_3;
		}

		return result;
	}

	/**
	 * 
	 * @param context
	 * @param targetEvent
	 */
	public static void updateWidgetByEvent(Context context, Event targetEvent) {

		// Sends the single event to the widget provider under action TAG_UPDATE_ONE_EVENT with
		// extra key "Event".
		Intent intent = new Intent(context, MyWidgetProvider.class);
		intent.setAction(Utils.TAG_UPDATE_ONE_EVENT);
		intent.putExtra("Event", targetEvent);
		context.sendBroadcast(intent);
	}

	/* for tutorial */
	public static final Spanned	USER_GUIDE_FIRST_SWIPE	= Html
																.fromHtml("<font color =#ffffff>可藉由左右滑動來切換至</font>"
																		+ " <font color=#28aadc>左：追蹤事件</font>"
																		+ " <font color=#ffffff>或</font>");

	/**
	 * Html.fromHtml runs once at class load, building styled text whose font colours survive into
	 * any TextView that shows it.
	 */
	public static final Spanned	USER_GUIDE_SECOND_SWIPE	= Html
																.fromHtml("<font color=#28aadc>中：個人待辦事項</font>"
																		+ " <font color=#ffffff>或</font>"
																		+ " <font color=#28aadc>右：同事動態</font>"
																		+ " <font color=#ffffff>頁面</font>");

	/**
	 * Declared as CharSequence, though fromHtml produces the same styled text as the two fields
	 * above.
	 */
	public static final CharSequence	USER_GUIDE_TAP			= Html.fromHtml("<font color=#ffffff>待辦事項的</font>"
																		+ " <font color=#28aadc>詳細資料</font>");

	/**
	 * Tutorial shown state; logout resets it to false so the guide can appear for the next user.
	 */
	public static boolean				isUserGuideShown		= false;

	/**
	 * View indices 0 to 3 for the favourite, personal, colleague and search result layouts.
	 */
	public class ChildLayout {

		public static final int	FAVORITE		= 0;
		public static final int	PERSONAL		= 1;
		public static final int	COLLEAGUE		= 2;
		public static final int	SEARCHRESULT	= 3;
	}

	/**
	 * for切換listview的來源
	 * 
	 */
	public class SearchSource {

		/**
		 * Tells whether list data comes from the local database (0) or the server (1).
		 */
		public static final int	LOCAL	= 0;
		public static final int	SERVER	= 1;
	}

	/**
	 * The reference is final but the map contents are mutable and shared app-wide; HashMap has no
	 * synchronization, so concurrent writers need external locking.
	 */
	public static final HashMap<String, String>	mTrackEvent	= new HashMap<String, String>();
}
