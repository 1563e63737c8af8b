/*
 * Sends signed, form-encoded HTTPS POST requests to an HR server and turns the JSON replies into
 * local database rows, shared session fields and user-facing error text. Each public API method
 * builds a URL on mSiteFqdn and hands a JSONObject to processApi or processNetwork. That code
 * signs the fields with a hash keyed by mSalt, posts them through connectServer, and lets
 * processHttpResult pick a parse method by URL suffix. Parse methods fill mJsonobject or
 * mJsonarray, write tables through DatabaseHelper and record errors in mErrorContainer.
 * controlError then turns the codes into mErrorMessage, and a "Session_id_error" reply leads to a
 * fresh login and a resend. The site host, salt and session id all come from a successful login,
 * so login has to succeed before the site-specific calls.
 */
package com.lanvizo.smartboss.app.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.lanvizo.smartboss.app.R;
import com.lanvizo.smartboss.app.component.ErrorContainer;
import com.lanvizo.smartboss.app.component.SSLFactoryEx;
import com.lanvizo.smartboss.app.data.DatabaseHelper;
import com.lanvizo.smartboss.app.utils.Utils;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ServerApis is responsible to send and receive json to/from server.
 *
 */
public class ServerApis {
	// Singleton instance
	private static final ServerApis mController = new ServerApis();
	/**
	 * Set by login, registerToken and most request methods. Later used for string resources and
	 * stored credentials by the error and re-login paths, so those paths use the context of the
	 * most recent caller.
	 */
	private Context mContext;

	// json tags
	public static final String TAG_SSID = "ssid";
	/**
	 * Key whose presence in a reply object marks failure. Its integer value becomes the code that
	 * setErrorContainer returns.
	 */
	public static final String TAG_ERROR = "error";
	public static final String TAG_MESSAGE = "message";
	public static final String TAG_EMAIL = "email";
	private static final String TAG_DEVICE_ID = "device_id";
	private static final String TAG_COMPANY_NUM = "company_num";
	private static final String TAG_TIME = "time";
	private static final String TAG_STATUS = "status";
	private static final String TAG_FQDN = "fqdn";
	private static final String TAG_ERROR_DETAIL = "error_detail";
	public static final String TAG_SEED = "seed";
	private static final String TAG_NAME = "name";
	public static final String TAG_TYPE = "type";
	public static final String TAG_SITE_ID = "site_id";
	public static final String TAG_CONTENT = "content";
	public static final String TAG_START_TIME = "start_timestamp";
	public static final String TAG_END_TIME = "end_timestamp";
	public static final String TAG_EVENTPKY = "eventPky";
	public static final String TAG_EVENTID = "eventId";
	public static final String TAG_ATTACHMENT_PKY = "attachmentPky";
	public static final String TAG_UPLOAD_TIME = "uploadTime";
	public static final String TAG_KEYWORD = "keyword";
	private static final String TAG_ICON = "icon";
	public static final String TAG_DEPUTY_ID = "deputy_id";
	public static final String TAG_PASSWORD = "password";
	private static final String TAG_COMPANIES = "companies";
	public static final String TAG_EVENTS = "events";
	public static final String TAG_EVENT_ID = "event_id";
	private static final String TAG_TYPE_ID = "type_id";
	private static final String TAG_DEPARTMENTS = "departments";
	private static final String TAG_SALT = "salt";
	public static final String TAG_DAYS = "days";
	public static final String TAG_HASHCODE = "hashcode";
	public static final String TAG_TITLE = "title";
	public static final String TAG_DEPARTMENT_ID = "department_id";
	public static final String TAG_TIMESTAMP = "timestamp";
	public static final String TAG_PARAMS = "params";
	public static final String TAG_FROM = "from";
	public static final String TAG_TO = "to";
	public static final String TAG_SUPERVISOR_ID = "supervisor_id";
	public static final String TAG_STATUS_NAME = "status_name";
	public static final String TAG_SITE_FQDN = "site_fqdn";
	public static final String TAG_LONGITUDE = "longitude";
	public static final String TAG_LATITUDE = "latitude";
	public static final String TAG_TRACKING = "tracking";
	public static final String TAG_EVENTS_PER_PAGE = "events_per_page";
	public static final String RETURN_EVENTS = "return_events";
	public static final String PAGE_INDEX = "page_index";
	public static final String TAG_CUSTOMER_ID = "customer_id";
	public static final String TAG_ATTACHMENT_ARRAY = "attachment_array";
	public static final String TAG_EVENT_PKY = "event_pky";
	private static final String TAG_EVENTTICKET_STATUS = "event_status";
	public static final String TAG_DESCRIPTION = "description";
	public static final String TAG_EXTENSION_NAME = "extName";
	public static final String TOTAL_EVENTS = "total_events";
	public static final String TOTAL_PAGES = "total_pages";

	// Server URL
	public final static String ACCOUNT_SERVER = "https://accounts.hrportal.example/run/office-hr/api_app_login";
	/**
	 * Host of the company site that every site-specific URL is built on. writeCompanyToDatabase
	 * sets it during login and unregisterToken clears it.
	 */
	public static String mSiteFqdn = "";
	/**
	 * Parse result shared by all parse methods. getJsonArrayOrObject fills it, and controlError
	 * sets it back to null after every parse.
	 */
	private JSONObject mJsonobject = null;
	/**
	 * Set only when a reply starts with "[". Because controlError nulls it after each parse, a
	 * non-null value in a parse method means the current reply was an array.
	 */
	private JSONArray mJsonarray = null;
	private String mEmployeeName = "";
	private String mCard_id = "";
	private String mEmail = "";
	private String mStatus = "";
	private String mTime = "";
	private String mName = "";
	private String mFqdn = "";

	public  static String mEmployeePky;
	/**
	 * Number of login-and-resend rounds handleSessionIdError tries before it gives up with
	 * ERRORCODE_SESSION_ID_ERROR.
	 */
	private  static final int SESSION_RETRY_LIMIT = 3;
	/**
	 * Localized message for the last failure. controlError sets it from error details, the
	 * empty-reply paths set it to the no-network text, and login clears it.
	 */
	public static String mErrorMessage = "";

	public static final int ERRORCODE_NO_ERROR = 0;
	/**
	 * COMMON_ERROR and LOGIN_ERROR_01 share the value 1, so controlError's case 1 handles both.
	 */
	public static final int ERRORCODE_COMMON_ERROR = 1;
	public static final int ERRORCODE_LOGIN_ERROR_01 = 1;
	public static final int ERRORCODE_LOGIN_NETWORK_FAIL = 2;
	public static final int ERRORCODE_LOGIN_ERROR_ACCOUNT_EXISTS = 3;
	public static final int ERRORCODE_LOGIN_ERROR_ACCOUNT_ALLOW = 4;
	public static final int ERRORCODE_LOGIN_ERROR_SERVER_SQL = 5;
	/**
	 * Returned by handleSessionIdError when three rounds still end without a usable reply.
	 */
	public static final int ERRORCODE_SESSION_ID_ERROR = 6;
	/**
	 * Server error code whose error_detail values 2 to 9 map to the errorcode_11x strings in
	 * controlError.
	 */
	private static final int ERRORCODE_EVENT_ERROR = 11;

	private static final String TAG = "ServerApis";
	/**
	 * Pattern for server timestamps that carry a numeric zone offset such as +0900. It is used for
	 * reply time fields and for the timestamp sent to api_get_events.
	 */
	public static final String sDateFormat = "yyyy-MM-dd'T'HH:mm:ssZ";
	/**
	 * Display pattern with CJK year, month and day markers. parseCreateNoteResult and
	 * parseCreateEventTicketResult convert mTime into it.
	 */
	public static final String sDisplayFormat = "yyyy年MM月dd日 HH:mm:ss";

	/**
	 * Session id from the last login reply. It is sent as "ssid" on every site request and saved
	 * to preferences, and controlError clears it on error details 2 and 3.
	 */
	public static  String mSsid = "";
	/**
	 * Key for request hashes. login first sets it to the reversed password, then parseLoginResult
	 * replaces it with the salt the server returns.
	 */
	public static  String mSalt = ""; 
	/**
	 * Site id of the last company in the login reply. parseLoginResult saves it to preferences
	 * when it is non-empty.
	 */
	public static  String mSite_id = "";

	private String mEventticket_id = "";

	/**
	 * Company count from the login reply. It is 0 when the field is absent, because optInt is
	 * used.
	 */
	public static int company_num = 0;

	/**
	 * Leave type names and ids, filled in step by parseGetConfigResult, so the same index refers
	 * to the same leave type in both lists.
	 */
	public static List<String> list_leave_type = new ArrayList<String>();
	/**
	 * Event type names, ids and icons are kept index-aligned in the same way, and
	 * writeEventTypeToDatabase reads them by a shared index.
	 */
	public static List<String> list_event_type = new ArrayList<String>();
	public static List<String> list_leave_type_id = new ArrayList<String>();
	public static List<String> list_event_type_id = new ArrayList<String>();
	private List<String> list_event_icon = new ArrayList<String>();

	public static HashMap<String, String> mTrackEvent = new HashMap<String, String>();
	public static HashMap<String, String> mPersonalTrackEvent = new HashMap<String, String>();
	public static HashMap<String, String> mColleagueTrackEvent = new HashMap<String, String>();

	/**
	 * Parallel department lists: a given index describes one department across all five lists.
	 * parseGetDepartmentResult rebuilds them and writeDepartmentToDatabase reads them.
	 */
	private List<String> list_department_id = new ArrayList<String>();
	private List<String> list_department_mid = new ArrayList<String>();
	private List<String> list_department_name = new ArrayList<String>();
	private List<String> list_department_mpky = new ArrayList<String>();
	private List<String> list_department_option = new ArrayList<String>();

	public static String mCheckBox = "";
	public String mClockinDisplay = "";
	private String mDepartment_id = "";
	private String mPicture_url = "";
	private String mPhone = "";

	private String mNote_id;
	private String mKeyword_id;
	public static  String mEmailAddress;

	private String mFrom = "";
	private String mTo = "";

	private String mEmployee_pky = "";

	/**
	 * Holds error, error_detail and message from the last reply that carried an error key.
	 * parseHttpResult resets it before each parse, and the session checks compare its message with
	 * "Session_id_error".
	 */
	public static ErrorContainer mErrorContainer = new ErrorContainer();
	/**
	 * One HTTP client for the whole process. setThreadSafeClient builds it on first use with only
	 * an https scheme registered.
	 */
	private static DefaultHttpClient mHttpClient = null;
	private HttpPost mHttprequest;
	private String mTimeStamp;
	private String mLongitude;
	private String mLatitude;
	private String mTitle;
	private String mEvent_type;
	private String mDescription;
	private String mEvent_status;
	private String mUrgent;
	/**
	 * Raw body of the latest request. String-returning APIs hand it back on success, and
	 * handleSessionIdError overwrites it with the resent reply.
	 */
	private String mHttpResult;
	private String mUnread;
	private String mAttachment;
	private String mContent;
	private String mEvent_id;
	/**
	 * event_id taken out of a getEvent request so it is not hashed. setJparams adds it back to the
	 * sent fields when mIsParseSingleEvent is true.
	 */
	private String mEventId;
	/**
	 * Set by getEvent. It also decides whether writeEventTicketToDatabase first deletes stored
	 * tickets.
	 */
	private boolean mIsParseSingleEvent;

	// singleton
	private ServerApis() {
		// Private constructor for Singleton
	}

	// Singleton method
	public synchronized static ServerApis getInstance() {
		// The instance is created when the class loads, so every caller shares the same fields and
		// parse state.
		return mController;
	}

	// Transfer the json object to Httprequest parameter
	private ArrayList<NameValuePair> getHttpParams(JSONObject jobj) {
		// Converts every top-level key of jobj into a form field whose value is optString. A
		// nested object or array is sent as its JSON text, and the field order follows the key
		// iterator.
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		Iterator<String> keys = jobj.keys();
		List<String> keysList = new ArrayList<String>();
		while (keys.hasNext()) {
			String key = keys.next();
			keysList.add(key);
		}
		// jobj.length() equals the number of keys collected above, so every key is visited exactly
		// once.
		for (int i = 0; i < jobj.length(); i++) {
			params.add(new BasicNameValuePair(keysList.get(i), jobj
					.optString(keysList.get(i))));
		}
		return params;
	}

	// Parse the response into mJsonarray or mJsonobject; an answer that is not JSON gives
	// mJsonobject error -1
	private void getJsonArrayOrObject(String httpresult) {
		// Only a leading "[" selects array parsing, so a reply with leading whitespace is parsed
		// as an object. Either parse failure stores {"error":-1}, so object checks and
		// setErrorContainer report -1.
		if (httpresult.startsWith("[")) {
			try {
				mJsonarray = new JSONArray(httpresult);
			} catch (JSONException e) {
				Log.e(TAG, "jsonParser jsonArray : JSONException");
				e.printStackTrace();
				mJsonobject = new JSONObject(Collections.singletonMap(TAG_ERROR, -1));
			}
		} else {
			try {
				mJsonobject = new JSONObject(httpresult);
			} catch (JSONException e) {
				Log.e(TAG, "jsonParser mJsonobject : JSONException");
				e.printStackTrace();
				mJsonobject = new JSONObject(Collections.singletonMap(TAG_ERROR, -1));
			}
		}
	}

	/**
	 * Binds (enable true) or unbinds (enable false) a push registration id for the account. The
	 * request does not go through processNetwork: it is hashed with the reversed registration id
	 * instead of mSalt and posted directly. Returns true only when the reply has no error key.
	 * After a session error it logs in again with stored credentials and, on success, calls itself
	 * again with the new mSsid.
	 */
	public boolean registerToken(Context context, String registrationId,
			String account, String ssid, boolean enable) {
		mContext = context;
		// Reversed token: for example "abc" becomes "cba". It is passed to Utils.getHash together
		// with the encoded fields.
		String reversed_device_token = new StringBuilder(registrationId)
				.reverse().toString();

		JSONObject jparams = new JSONObject();
		try {
			jparams.put(ServerApis.TAG_EMAIL, account);
			jparams.put("device_token", registrationId);
			jparams.put("device_type", "1");
			jparams.put(ServerApis.TAG_SSID, ssid);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The hash covers only email, device_token, device_type and ssid. hashcode, device_id and
		// unbind are added after it is computed.
		String hashcode = Utils.getHash(inFormdata(jsonencode(jparams)),
				reversed_device_token);

		String android_id = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);

		try {
			jparams.putOpt(TAG_HASHCODE, hashcode);
			jparams.putOpt(TAG_DEVICE_ID, android_id);
			if (enable) {
				jparams.putOpt("unbind", "0");
			} else {
				jparams.putOpt("unbind", "1");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// getHttpParams sends every key now in jparams, including the ones added after hashing.
		List<NameValuePair> httpParams = getHttpParams(jparams);

		String api_url = "https://" + mSiteFqdn
				+ "/run/office-hr/api_register_token";
		String httpresult = connectServer(context, httpParams, api_url);

		// connectServer returns an empty string on an exception or a non-200 status, which is
		// reported as no network.
		if (!TextUtils.isEmpty(httpresult)) {
			int parseresult = parseRegisterToken(context, httpresult);
			int controlresult = controlError(parseresult, context);
			// controlError passes a parse result of 0 through unchanged, and that is the only
			// success case here.
			if (controlresult == 0) {
				// Called for unbind requests as well, because only the reply decides the outcome.
				GCMRegistrar.setRegisteredOnServer(context, true);
				return true;
			} else {
				// setErrorContainer stored this message, and it is compared exactly, case
				// included.
				if (mErrorContainer.getMessage().contentEquals(
						"Session_id_error")) {
					mErrorContainer.reset();
					JSONObject obj = new JSONObject();
					String email = Utils.getPreference(mContext,
							"account");
					String password = Utils.getPreference(mContext,
							"password");
					try {
						obj.putOpt(ServerApis.TAG_EMAIL, email);
						obj.putOpt(ServerApis.TAG_PASSWORD, password);
						obj.putOpt(ServerApis.TAG_SSID, mSsid);
					} catch (JSONException e) {
						Log.e(TAG, "ssid_error JSONException");
						e.printStackTrace();
					}
					int loginresult = login(mContext, obj);
					if (loginresult == 0) {
						// Login success
						return registerToken(mContext, registrationId, account,
								mSsid, enable);
					}
				}
			}
		} else {
			mErrorMessage = mContext.getString(R.string.no_network_ability);
		}

		return false;
	}

	/**
	 * Posts a note for an event. The listed keys are copied from jobj into the sent fields, and
	 * the reply is parsed by parseCreateNoteResult through the api_create_note suffix.
	 */
	public int createNote(Context context, JSONObject jobj) {
		String api_url = "https://" + mSiteFqdn
				+ "/run/office-hr/api_create_note";
		String[] necessaryParameterList = new String[] { ServerApis.TAG_SITE_ID,
				ServerApis.TAG_SSID, "employee_pky",
				ServerApis.TAG_EVENT_ID, ServerApis.TAG_HASHCODE };

		return processApi(context, jobj, necessaryParameterList, api_url);
	}

	/**
	 * Returns 0 for a reply object without an error key, otherwise the server's error code. When
	 * Utils.isTestSsidError is set, the reply is first replaced by a session error object and the
	 * flag is cleared.
	 */
	private int parseRegisterToken(Context context, String httpresult) {
		if (Utils.isTestSsidError) {
			httpresult = "{" + "\"error\":1," + "\"message\":\""
					+ "Session_id_error" + "\"" + "}";
			Utils.isTestSsidError = false;
			Log.w(TAG, "test with fake string " + httpresult);
		}

		int errorcode = -1;
		getJsonArrayOrObject(httpresult);

		// A reply array leaves mJsonobject as controlError left it, so this check expects an
		// object reply.
		if (!mJsonobject.has(TAG_ERROR)) {
			errorcode = 0;
		} else {

			errorcode = setErrorContainer(mJsonobject);
		}
		return errorcode;
	}

	/**
	 * On success it reads time, status and event_id into fields and reformats mTime for display. A
	 * missing field logs an exception and leaves the later fields with their old values, but still
	 * returns 0.
	 */
	public int parseCreateNoteResult(Context context, String httpresult) {
		int errorcode = -1;

		if (Utils.isTestCreateNoteSsidError) {
			httpresult = "{" + "\"error\":1," + "\"message\":\""
					+ "Session_id_error" + "\"" + "}";
			Utils.isTestCreateNoteSsidError = false;
			Log.w(TAG, "test with fake string " + httpresult);
		}

		getJsonArrayOrObject(httpresult);

		if (!mJsonobject.has(TAG_ERROR)) {
			try {
				mTime = mJsonobject.getString(ServerApis.TAG_TIME);
				mStatus = mJsonobject.getString(ServerApis.TAG_STATUS);
				mEventticket_id = mJsonobject.getString(ServerApis.TAG_EVENT_ID);
			} catch (JSONException e) {
				Log.e(TAG, " parseCreateLeaveTicketResult : JSONException");
				e.printStackTrace();
			}

			SimpleDateFormat sdf = new SimpleDateFormat(sDateFormat,
					Locale.getDefault());
			SimpleDateFormat dsp = new SimpleDateFormat(sDisplayFormat,
					Locale.getDefault());

			try {
				// A server time in sDateFormat, with its offset, is turned into the display
				// pattern. If parsing fails, mTime keeps the raw server text.
				mTime = dsp.format(sdf.parse(mTime));
			} catch (ParseException e) {
				Log.e(TAG, "jsonParser : ParseException");
				e.printStackTrace();
			}
			errorcode = 0;
		} else {
			errorcode = setErrorContainer(mJsonobject);
		}
		return errorcode;
	}

	/**
	 * Creates an event and returns either the raw reply body or the error code as text. For
	 * example, "-1" means no reply and "6" means session retries ran out, so callers must tell
	 * JSON from a number.
	 */
	public String createEventTicket(Context context, JSONObject jobj) {
		mHttpResult = "";
		mContext = context;
		
		String api_url = "https://" + mSiteFqdn
				+ "/run/office-hr/api_create_event";

		String[] necessaryParameterList = new String[] { ServerApis.TAG_SITE_ID,
				ServerApis.TAG_SSID, "employee_pky",
				ServerApis.TAG_TYPE, ServerApis.TAG_FROM, ServerApis.TAG_TO,
				ServerApis.TAG_HASHCODE };

		mHttpResult = processNetwork(context, jobj, necessaryParameterList,
				api_url);
		int errorCode = processHttpResult(context, mHttpResult, jobj,
				necessaryParameterList, api_url);
		String api_result;
		
		if (errorCode == 0) {
			api_result = mHttpResult;
		} else {
			api_result = String.valueOf(errorCode);
		}
		return api_result;
	}

	/**
	 * Same flow as parseCreateNoteResult, except the new id is read from the reply field
	 * "leave_id".
	 */
	public int parseCreateEventTicketResult(Context context, String httpresult) {
		int errorcode = -1;

		if (Utils.isTestCreateEventSsidError) {
			httpresult = "{" + "\"error\":1," + "\"message\":\""
					+ "Session_id_error" + "\"" + "}";
			Utils.isTestCreateEventSsidError = false;
			Log.w(TAG, "test with fake string " + httpresult);
		}
		
		getJsonArrayOrObject(httpresult);

		if (!mJsonobject.has(TAG_ERROR)) {
			try {
				mTime = mJsonobject.getString(ServerApis.TAG_TIME);
				mStatus = mJsonobject.getString(ServerApis.TAG_STATUS);
				// The event id of a created event is read from "leave_id", not from "event_id".
				mEventticket_id = mJsonobject
						.getString("leave_id");
			} catch (JSONException e) {
				Log.e(TAG, " parseCreateLeaveTicketResult : JSONException");
				e.printStackTrace();
			}

			SimpleDateFormat sdf = new SimpleDateFormat(sDateFormat,
					Locale.getDefault());
			SimpleDateFormat dsp = new SimpleDateFormat(sDisplayFormat,
					Locale.getDefault());

			try {
				mTime = dsp.format(sdf.parse(mTime));
			} catch (ParseException e) {
				Log.e(TAG, "jsonParser : ParseException");
				e.printStackTrace();
			}
			errorcode = 0;
		} else {
			errorcode = setErrorContainer(mJsonobject);
		}
		return errorcode;
	}

	/**
	 * Fetches the notes of one event. parseHttpResult passes jobj's event_id on so the stored
	 * notes are tagged with it.
	 */
	public int getNotes(Context context, JSONObject jobj) {
		mContext = context;
		String[] necessaryParameterList = new String[] {
				"employee_pky", ServerApis.TAG_EVENT_ID,
				ServerApis.TAG_SITE_ID, ServerApis.TAG_SSID, ServerApis.TAG_HASHCODE };

		String api_url = "https://" + mSiteFqdn
				+ "/run/office-hr/api_get_notes";

		return processApi(context, jobj, necessaryParameterList, api_url);
	}

	/**
	 * Any reply array, even an empty one, returns 0, and only a non-empty array is written. A
	 * reply object goes to setErrorContainer, which returns 0 when it has no error key.
	 */
	public int parseGetNotesResult(Context context, String httpresult,
			String event_id) {
		int errorcode = -1;
		if (Utils.isTestSsidError) {
			httpresult = "{" + "\"error\":1," + "\"message\":\""
					+ "Session_id_error" + "\"" + "}";
			Utils.isTestSsidError = false;
			Log.w(TAG, "test with fake string " + httpresult);
		}

		getJsonArrayOrObject(httpresult);

		if (mJsonarray != null) {
			if (mJsonarray.length() > 0) {
				writeEventNotesToDatabase(context,
						"event_notes", event_id);
			}
			errorcode = 0;
		} else {
			errorcode = setErrorContainer(mJsonobject);
		}
		return errorcode;
	}

	/**
	 * Requests events from the given timestamp. event_id is removed before signing and stashed in
	 * mEventId, and setJparams puts it back into the sent fields. mTimeStamp is kept so the parse
	 * step knows which stored tickets to replace.
	 */
	public int getEvent(Context context, JSONObject jobj) {
		String api_url = "https://" + mSiteFqdn
				+ "/run/office-hr/api_get_events";
		String[] necessaryParameterList = new String[] {
				"employee_pky", ServerApis.TAG_DEPARTMENT_ID,
				ServerApis.TAG_TIMESTAMP, ServerApis.TAG_SITE_ID, ServerApis.TAG_SSID,
				ServerApis.TAG_HASHCODE };
		if (jobj.has(TAG_EVENT_ID)) {
			mEventId = jobj.optString(TAG_EVENT_ID);
			jobj.remove(TAG_EVENT_ID);
			mIsParseSingleEvent = true;
		} else {
			mIsParseSingleEvent = false;
		}
		mTimeStamp = jobj.optString(TAG_TIMESTAMP);
		return processApi(context, jobj, necessaryParameterList, api_url);
	}

	/**
	 * The request context comes from fields set by getEvent. A session retry resends the same jobj
	 * and leaves those fields unchanged, so the retry is parsed the same way.
	 */
	public int parseGetEventsResult(Context context, String httpresult) {
		String time = mTimeStamp;
		boolean isParseSingleEvent = mIsParseSingleEvent;

		if (Utils.isTestgetEventSsidError) {
			httpresult = "{" + "\"error\":1," + "\"message\":\""
					+ "Session_id_error" + "\"" + "}";
			Log.w(TAG, "test with fake string " + httpresult);
		}

		getJsonArrayOrObject(httpresult);

		int errorcode = -1;

		// An empty JSONArray still prints as "[]", so any parsed array counts as success and goes
		// on to the delete-and-insert step.
		if (mJsonarray != null && !TextUtils.isEmpty(mJsonarray.toString())) {

			writeEventTicketToDatabase(context,
					"event_ticket", time, mEmployeePky,
					isParseSingleEvent);
			errorcode = 0;
		} else {
			errorcode = setErrorContainer(mJsonobject);
		}

		return errorcode;
	}

	/**
	 * Only reports errors. The search body itself goes back to the caller through getSearch, which
	 * can pass it to writeSearchResultToDatabase.
	 */
	public int parseSearchResult(Context context, String httpresult) {
		if (Utils.isTestgetEventSsidError) {
			httpresult = "{" + "\"error\":1," + "\"message\":\""
					+ "Session_id_error" + "\"" + "}";
			Utils.isTestgetEventSsidError = false;
			Log.w(TAG, "test with fake string " + httpresult);
		}

		getJsonArrayOrObject(httpresult);
		int errorcode = setErrorContainer(mJsonobject);

		return errorcode;
	}

	public int getKeyword(Context context, JSONObject jobj) {
		String api_url = "https://" + mSiteFqdn
				+ "/run/office-hr/api_get_keyword";
		String[] necessaryParameterList = new String[] { ServerApis.TAG_SITE_ID,
				ServerApis.TAG_SSID, ServerApis.TAG_HASHCODE };
		return processApi(context, jobj, necessaryParameterList, api_url);
	}

	/**
	 * A reply array replaces the whole keyword table, and an object is treated as an error reply.
	 */
	public int parseGetKeywordResult(Context context, String httpresult) {
		getJsonArrayOrObject(httpresult);
		int errorcode;
		if (mJsonarray != null) {
			writeKeywordToDatabase(context, mJsonarray,
					"keyword");
			errorcode = 0;
		} else {
			errorcode = setErrorContainer(mJsonobject);
		}
		return errorcode;
	}

	/**
	 * Returns the reply's error code, or 0 when there is none. For example,
	 * {"error":1,"error_detail":2,"message":"x"} returns 1 and stores detail 2, and controlError
	 * then clears the session id and shows errorcode_012.
	 */
	private int setErrorContainer(JSONObject obj) {
		int errorcode = 0;
		if (obj.has(TAG_ERROR)) {
			errorcode = obj.optInt(TAG_ERROR);
			mErrorContainer.setError(errorcode);
			if (obj.has(TAG_ERROR_DETAIL)) {
				// error_detail is optional. When it is absent, the container keeps whatever its
				// reset set.
				mErrorContainer.setErrorDetail(obj.optInt(TAG_ERROR_DETAIL));
			}
			mErrorContainer.setMessage(obj.optString(TAG_MESSAGE));
		}
		return errorcode;
	}

	/**
	 * Rebuilds the keyword table from the reply array. Each JSON key becomes a column of the same
	 * name, so reply fields must match the table's columns.
	 */
	private void writeKeywordToDatabase(Context context, JSONArray jarray,
			String tablename) {
		// The table is cleared before the transaction starts, so the clear does not depend on the
		// inserts succeeding.
		DatabaseHelper.getInstance(context).deleteAll(tablename);

		DatabaseHelper.getInstance(context).getMyWriteableDatabase()
				.beginTransaction();
		ContentValues value = new ContentValues();
		for (int i = 0; i < jarray.length(); i++) {

			JSONObject obj = mJsonarray.optJSONObject(i);
			for (Iterator<String> iter = obj.keys(); iter.hasNext();) {
				String skey = iter.next();

				value.put(skey, obj.optString(skey));

			}
			DatabaseHelper.getInstance(context).insert(tablename, value);
		}
		DatabaseHelper.getInstance(context).getMyWriteableDatabase()
				.setTransactionSuccessful();
		DatabaseHelper.getInstance(context).getMyWriteableDatabase()
				.endTransaction();
	}

	public int getDepartment(Context context, JSONObject jobj) {
		String api_url = "https://" + mSiteFqdn
				+ "/run/office-hr/api_get_department";

		String[] necessaryParameterList = new String[] { ServerApis.TAG_SITE_ID,
				ServerApis.TAG_SSID, ServerApis.TAG_HASHCODE };

		return processApi(context, jobj, necessaryParameterList, api_url);
	}

	/**
	 * Reads the "departments" array of a reply object into the parallel lists and rebuilds the
	 * department table from them. The lists are cleared first, even when the reply turns out to be
	 * an error.
	 */
	public int parseGetDepartmentResult(Context context, String httpresult) {
		list_department_id.clear();
		list_department_name.clear();
		list_department_mid.clear();
		list_department_mpky.clear();
		list_department_option.clear();

		getJsonArrayOrObject(httpresult);

		if (!mJsonobject.has(TAG_ERROR)) {

			// Missing or renamed department fields become empty strings through optString.
			JSONArray jarray = mJsonobject.optJSONArray(TAG_DEPARTMENTS);

			for (int i = 0; i < jarray.length(); i++) {
				JSONObject obj = jarray.optJSONObject(i);
				String department_id = obj.optString(TAG_DEPARTMENT_ID);
				String name = obj.optString(TAG_NAME);
				String manager_id = obj.optString("manager_id");
				String mpky = obj.optString("manager_pky");
				String option = obj.optString("share_option");

				list_department_id.add(department_id);
				list_department_name.add(name);
				list_department_mid.add(manager_id);
				list_department_mpky.add(mpky);
				list_department_option.add(option);
			}
			writeDepartmentToDatabase(context, "department");
			return 0;
		} else {
			return setErrorContainer(mJsonobject);
		}
	}

	public  int getConfig(Context context, JSONObject jobj) {
		String api_url = "https://" + mSiteFqdn
				+ "/run/office-hr/api_get_config";

		String[] necessaryParameterList = new String[] { ServerApis.TAG_SITE_ID,
				ServerApis.TAG_SSID, ServerApis.TAG_HASHCODE };

		return processApi(context, jobj, necessaryParameterList, api_url);
	}

	/**
	 * Saves the company name and logo to preferences and rebuilds the leave type, event type and
	 * event status tables. It expects company_info, leave_type, event_type and event_status all to
	 * be present in a success reply.
	 */
	public int parseGetConfigResult(Context context, String httpresult) {
		list_event_type.clear();
		list_event_type_id.clear();
		list_event_icon.clear();
		list_leave_type.clear();
		list_leave_type_id.clear();

		getJsonArrayOrObject(httpresult);

		if (!mJsonobject.has(ServerApis.TAG_ERROR)) {
			JSONObject object = mJsonobject
					.optJSONObject("company_info");
			String company_logo = object.optString("logo_url");
			String name = object.optString(TAG_NAME);

			Utils.setPreference(context, "company_name", name);
			Utils.setPreference(context, "company_logo",
					company_logo);

			JSONArray leave_type = mJsonobject
					.optJSONArray("leave_type");
			for (int i = 0; i < leave_type.length(); i++) {
				JSONObject obj = leave_type.optJSONObject(i);
				String leave_id = obj.optString("leave_id");
				String leaveName = obj.optString(ServerApis.TAG_NAME);
				list_leave_type.add(leaveName);
				list_leave_type_id.add(leave_id);
			}

			writeLeaveTypeToDatabase(context, "leave_type");

			JSONArray event_type = mJsonobject
					.optJSONArray("event_type");
			JSONObject obj = new JSONObject();

			for (int i = 0; i < event_type.length(); i++) {
				obj = event_type.optJSONObject(i);
				// The event type id is read from the "event_id" field and later stored in the
				// type_id column.
				String event_id = obj.optString(TAG_EVENT_ID);
				String typeName = obj.optString(TAG_NAME);
				String icon = obj.optString(TAG_ICON);
				list_event_type.add(typeName);
				list_event_icon.add(icon);
				list_event_type_id.add(event_id);
			}
			writeEventTypeToDatabase(context, "event_type");

			// The status array is written in full through writeEventStatusToDatabase whenever it
			// is present.
			int eventTicketStatus = mJsonobject.optJSONArray(
					TAG_EVENTTICKET_STATUS).length();
			if (eventTicketStatus >= 0) {
				writeEventStatusToDatabase(context,
						"event_status",
						mJsonobject.optJSONArray(TAG_EVENTTICKET_STATUS));
			}
			return 0;
		} else {
			return setErrorContainer(mJsonobject);
		}
	}

	public  int getEmployee(Context context, JSONObject jobj) {
		String[] necessaryParameterList = new String[] { ServerApis.TAG_SITE_ID,
				ServerApis.TAG_SSID, ServerApis.TAG_HASHCODE };
		String api_url = "https://" + mSiteFqdn
				+ "/run/office-hr/api_get_employee";

		return processApi(context, jobj, necessaryParameterList, api_url);
	}

	/**
	 * Runs the parse for api_url and maps errors through controlError. If the message is then
	 * "Session_id_error", the result of handleSessionIdError is returned instead. An empty reply
	 * returns -1 with the no-network message.
	 */
	private int processHttpResult(Context context, String httpresult,
			JSONObject jobj, String[] list, String api_url) {
		int errorCode = -1;
		if (!TextUtils.isEmpty(httpresult)) {
			int parseresult = parseHttpResult(context, httpresult, api_url,
					jobj);
			errorCode = controlError(parseresult, context);
			if (mErrorContainer.getMessage().contentEquals(
					"Session_id_error")) {
				errorCode = handleSessionIdError(context, jobj, list, api_url);
			}
		} else {
			mErrorMessage = mContext.getString(R.string.no_network_ability);
		}
		return errorCode;
	}

	/**
	 * Picks a parser by URL suffix. The order of the checks matters: get, add and delete
	 * attachment URLs all end in "attachment" and share parseAttachmentResult. An unknown suffix
	 * returns -1.
	 */
	private int parseHttpResult(Context context, String httpresult,
			String api_url, JSONObject jobj) {
		mErrorContainer.reset();
		int result = -1;
		if (api_url.endsWith("api_get_employee")) {
			result = parseGetEmployeeResult(context, httpresult);
		} else if (api_url.endsWith("api_get_config")) {
			result = parseGetConfigResult(context, httpresult);

		} else if (api_url.endsWith("api_get_notes")) {
			result = parseGetNotesResult(context, httpresult,
					jobj.optString(TAG_EVENT_ID));

		} else if (api_url.endsWith("api_get_events")) {
			result = parseGetEventsResult(context, httpresult);

		} else if (api_url.endsWith("api_create_event")) {
			result = parseCreateEventTicketResult(context, httpresult);

		} else if (api_url.endsWith("api_create_note")) {
			result = parseCreateNoteResult(context, httpresult);

		} else if (api_url.endsWith("api_search_events")) {
			result = parseSearchResult(context, httpresult);

		} else if (api_url.endsWith("api_set_track_event")) {
			result = parseSetTrackEventsResult(context, httpresult);

		} else if (api_url.endsWith("attachment")) {
			result = parseAttachmentResult(context, httpresult);

		} else if (api_url.endsWith("api_get_config")) {
			result = parseGetConfigResult(context, httpresult);

		} else if (api_url.endsWith("api_get_department")) {
			result = parseGetDepartmentResult(context, httpresult);

		} else if (api_url.endsWith("api_get_keyword")) {

			result = parseGetKeywordResult(context, httpresult);

		} else if (api_url.endsWith("api_get_track_events")) {
			result = parseGetTrackEventResult(context, httpresult);

		}
		return result;
	}

	/**
	 * Runs up to SESSION_RETRY_LIMIT rounds. Each round logs in with stored account and password,
	 * puts the new ssid into jobj, resends, and stops as soon as a reply is not a session error.
	 * For example, three rounds that each log in but still get Session_id_error return 6 with the
	 * no-network text.
	 */
	private int handleSessionIdError(Context context, JSONObject jobj,
			String[] list, String api_url) {
		int errorCode = -1;
		int total = SESSION_RETRY_LIMIT;
		while (total > 0) {
			mErrorContainer.reset();
			JSONObject obj = new JSONObject();
			String email = Utils.getPreference(mContext, "account");
			String password = Utils.getPreference(mContext,
					"password");
			try {
				obj.putOpt(ServerApis.TAG_EMAIL, email);
				obj.putOpt(ServerApis.TAG_PASSWORD, password);
				obj.putOpt(ServerApis.TAG_SSID, mSsid);
			} catch (JSONException e) {
				Log.e(TAG, "ssid_error JSONException");
				e.printStackTrace();
			}

			errorCode = login(mContext, obj);
			if (errorCode == 0) {
				// Login Success
				jobj.remove(ServerApis.TAG_SSID);

				try {
					jobj.putOpt(ServerApis.TAG_SSID, mSsid);
				} catch (JSONException e) {
					Log.e(TAG, "mBackupJSONObject JSONException");
					e.printStackTrace();
				}

				mHttpResult = processNetwork(context, jobj, list, api_url);

				// An empty resend body leaves errorCode as the login result and moves on to the
				// next round.
				if (!TextUtils.isEmpty(mHttpResult)) {
					int parseresult = parseHttpResult(context, mHttpResult,
							api_url, jobj);
					errorCode = controlError(parseresult, context);
					if (!mErrorContainer.getMessage().contentEquals(
							"Session_id_error")) {
						break;
					}
				}
			}

			// retry until no ssid_error
			if (total == 1) {
				mErrorMessage = mContext
						.getString(R.string.no_network_ability);

				errorCode = ERRORCODE_SESSION_ID_ERROR;
				break;
			}
			total--;
		}
		return errorCode;
	}

	/**
	 * Builds the sent fields from the listed tags, using optString, so a missing tag is sent as an
	 * empty string. The hashcode that processNetwork just added is among them. For login, the
	 * password goes out reversed, for example "abc" as "cba".
	 */
	private void setJparams(JSONObject jparams, JSONObject jobj, String[] list,
			String api_url) {
		try {
			for (String tag : list) {
				jparams.putOpt(tag, jobj.optString(tag));
			}
			if (api_url.endsWith("api_get_events")) {
				// Every event request asks for a 7-day window.
				jparams.put(ServerApis.TAG_DAYS, 7);
				if (mIsParseSingleEvent) {
					jparams.put(TAG_EVENT_ID, mEventId);
				}

			} else if (api_url.endsWith("api_app_login")) {
				String reverse_password = new StringBuffer(jobj
						.optString(TAG_PASSWORD)).reverse().toString();
				jparams.put(TAG_PASSWORD, reverse_password);
			}
		} catch (JSONException e) {
			Log.e(TAG, "setJparams : JSONException");
			e.printStackTrace();
		}
	}

	/**
	 * Signs and sends jobj. Any old hashcode is dropped, a nested "params" object becomes the base
	 * of the sent fields, and the hash uses mSalt over all remaining jobj fields. The sent fields
	 * are then stored back under "params", so resending the same jobj reuses them and still
	 * recomputes the hash.
	 */
	private String processNetwork(Context context, JSONObject jobj,
			String[] list, String api_url) {
		JSONObject jparams = new JSONObject();

		// Removing the previous hashcode keeps it out of the new hash when a caller reuses jobj,
		// as handleSessionIdError does.
		if (jobj.has(ServerApis.TAG_HASHCODE)) {
			jobj.remove(ServerApis.TAG_HASHCODE);
		}

		// Fields under "params" are sent without being part of the hash.
		if (jobj.has(ServerApis.TAG_PARAMS)) {
			jparams = jobj.optJSONObject(ServerApis.TAG_PARAMS);
			jobj.remove(ServerApis.TAG_PARAMS);
		}

		// Every field left in jobj is hashed, not only the listed ones, while only the listed ones
		// are sent.
		String hashcode = Utils.getHash(inFormdata(jsonencode(jobj)), mSalt);
		try {
			jobj.putOpt(ServerApis.TAG_HASHCODE, hashcode);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		setJparams(jparams, jobj, list, api_url);

		List<NameValuePair> httpParams = getHttpParams(jparams);
		String httpresult = connectServer(context, httpParams, api_url);

		try {
			jobj.putOpt(ServerApis.TAG_PARAMS, jparams);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return httpresult;
	}

	/**
	 * A reply array replaces the employee table, and an object is treated as an error reply. Test
	 * flag handling is the same as in parseRegisterToken.
	 */
	private int parseGetEmployeeResult(Context context, String httpresult) {
		if (Utils.isTestSsidError) {
			httpresult = "{" + "\"error\":1," + "\"message\":\""
					+ "Session_id_error" + "\"" + "}";
			Utils.isTestSsidError = false;
			Log.w(TAG, "test with fake string " + httpresult);
		}

		getJsonArrayOrObject(httpresult);
		int errorcode = -1;
		if (mJsonarray != null) {
			writeEmployeeToDatabase(context,
					"employee");
			errorcode = 0;
		} else {
			errorcode = setErrorContainer(mJsonobject);
		}
		return errorcode;
	}

	private void resetErrorMessage() {
		mErrorMessage = "";
	}

	/**
	 * Logs in with email, password and ssid from jobj and stores the new session. Returns 0 on
	 * success, -1 when there is no reply or the reply is not JSON, or the mapped server error
	 * code.
	 */
	public int login(Context context, JSONObject jobj) {
		int errorCode = -1;
		mContext = context;

		resetErrorMessage();

		try {
			// The login hash is keyed by the reversed password. If jobj has no password, mSalt
			// keeps its previous value.
			mSalt = new StringBuffer(jobj.getString(TAG_PASSWORD)).reverse()
					.toString();
		} catch (JSONException e) {
			Log.e(TAG, "login salt JSONException");
			e.printStackTrace();
		}

		String[] list = new String[] { TAG_EMAIL, TAG_PASSWORD, TAG_SSID,
				TAG_HASHCODE };

		String httpresult = processNetwork(context, jobj, list, ACCOUNT_SERVER);

		if (!TextUtils.isEmpty(httpresult)) {
			int parseresult = parseLoginResult(context, httpresult);
			errorCode = controlError(parseresult, context);
		} else {
			mErrorMessage = mContext.getString(R.string.no_network_ability);
		}
		return errorCode;
	}

	/**
	 * Maps error code 1 (details 1-6) and code 11 (details 2-9) to localized messages. Other codes
	 * leave mErrorMessage unchanged. Detail 4 under code 1 changes the returned value to
	 * ERRORCODE_LOGIN_ERROR_ACCOUNT_ALLOW, and every other value is passed through.
	 */
	private int controlError(int parseResult, Context context) {
		switch (parseResult) {
		case ERRORCODE_COMMON_ERROR:
			switch (mErrorContainer.getErrorDetail()) {
			case 1:
				mErrorMessage = context.getResources().getString(
						R.string.errorcode_011);
				break;
			case 2:
				// Details 2 and 3 drop the session id from memory and preferences, so the next
				// request sends an empty ssid.
				mSsid = "";
				Utils.setPreference(mContext, TAG_SSID, mSsid);
				mErrorMessage = context.getResources().getString(
						R.string.errorcode_012);
				break;
			case 3:
				mSsid = "";
				Utils.setPreference(context, TAG_SSID, mSsid);
				mErrorMessage = context.getResources().getString(
						R.string.errorcode_013);
				break;
			case 4:
				parseResult = ERRORCODE_LOGIN_ERROR_ACCOUNT_ALLOW;
				mErrorMessage = context.getResources().getString(
						R.string.errorcode_014);
				break;
			case 5:
				mErrorMessage = context.getResources().getString(
						R.string.errorcode_015);
				break;
			case 6:
				mErrorMessage = context.getResources().getString(
						R.string.errorcode_016);
				break;
			}
			break;
		case ERRORCODE_EVENT_ERROR:
			switch (mErrorContainer.getErrorDetail()) {
			case 2:
				mErrorMessage = context.getResources().getString(
						R.string.errorcode_112);
				break;
			case 3:
				mErrorMessage = context.getResources().getString(
						R.string.errorcode_113);
				break;
			case 4:
				mErrorMessage = context.getResources().getString(
						R.string.errorcode_114);
				break;
			case 5:
				mErrorMessage = context.getResources().getString(
						R.string.errorcode_115);
				break;
			case 6:
				mErrorMessage = context.getResources().getString(
						R.string.errorcode_116);
				break;
			case 7:
				mErrorMessage = context.getResources().getString(
						R.string.errorcode_117);
				break;
			case 8:
				mErrorMessage = context.getResources().getString(
						R.string.errorcode_118);
				break;
			case 9:
				mErrorMessage = context.getResources().getString(
						R.string.errorcode_119);
				break;
			}
			break;
		default:
			break;
		}
		// Clearing both results here is what lets the array checks in the next parse tell a fresh
		// array reply from an old one.
		mJsonobject = null;
		mJsonarray = null;
		return parseResult;
	}

	/**
	 * Unlike other parsers it accepts only an object. isParseError stays true only when the body
	 * parsed, and an unparsable body returns -1. On success it stores company_num, salt and ssid,
	 * then rebuilds the company table, which also sets mSiteFqdn and mSite_id.
	 */
	private int parseLoginResult(Context context, String data) {
		int loginErrorcode = -1;
		boolean isParseError = true;
		// Creating JSON Parser instance
		try {
			mJsonobject = new JSONObject(data);
		} catch (JSONException e) {
			Log.e(TAG, "jsonParser mJsonobject : JSONException");
			Log.w(TAG, data);
			e.printStackTrace();
			isParseError = false;
		}

		if (isParseError) {
			if (!mJsonobject.has(TAG_ERROR)) {
				company_num = mJsonobject.optInt(TAG_COMPANY_NUM);
				try {
					// From here on, request hashes use the server's salt instead of the reversed
					// password.
					mSalt = mJsonobject.getString(ServerApis.TAG_SALT);
				} catch (JSONException e) {
					Log.e(TAG, "mSalt : JSONException");
					e.printStackTrace();
				}
				Utils.setPreference(context, TAG_SALT, mSalt);

				// get ssid
				try {
					mSsid = mJsonobject.getString(TAG_SSID);
				} catch (JSONException e) {
					Log.e(TAG, "mSsid : JSONException");
					e.printStackTrace();
				}
				Utils.setPreference(context, TAG_SSID, mSsid);

				JSONArray jsonArray = mJsonobject.optJSONArray(TAG_COMPANIES);

				Cursor cursor = DatabaseHelper.getInstance(context).getAll(
						"company", null);
				if (cursor.getCount() > 0) {
					DatabaseHelper.getInstance(context).deleteAll(
							"company");
				}
				cursor.close();
				// A missing companies array makes jsonArray null, and writeCompanyToDatabase then
				// indexes it.
				writeCompanyToDatabase(context, "company",
						jsonArray);

				if (!TextUtils.isEmpty(mSite_id)) {
					Utils.setPreference(mContext, TAG_SITE_ID, mSite_id);
				}
				loginErrorcode = 0;
			} else {
				loginErrorcode = setErrorContainer(mJsonobject);
			}
		}
		return loginErrorcode;
	}

	/**
	 * Clears the session fields in memory and preferences, including the stored password,
	 * unregisters push messages and empties the event_ticket and notification tables. mSiteFqdn is
	 * left as it is.
	 */
	public static void resetData(final Context context) {
		mSalt = "";
		mSsid = "";
		mSite_id = "";
		mEmployeePky = "";
		Utils.isSlideListviewRunningBefore = false;
		Utils.setPreference(context, TAG_SSID, mSsid);
		Utils.setPreference(context, TAG_SALT, mSalt);
		Utils.setPreference(context, TAG_PASSWORD, "");
		Utils.setPreference(context, "employee_pky",
				mEmployeePky);
		GCMRegistrar.unregister(context);
		DatabaseHelper.getInstance(context).deleteAll(
				"event_ticket");
		DatabaseHelper.getInstance(context).deleteAll(
				"notification");
	}

	/**
	 * Posts params as a UTF-8 form to serverUri. It returns the body only for HTTP 200, and an
	 * empty string for an exception or any other status. It is synchronized because every call
	 * shares mHttprequest and the single client.
	 */
	private synchronized String connectServer(Context context,
			List<NameValuePair> params, final String serverUri) {
		String data = "";
		initHttp(context);
		mHttprequest = new HttpPost();
		mHttprequest.setURI(URI.create(serverUri));

		final HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);

		try {
			mHttprequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "UrlEncodedFormEntity: UnsupportedEncodingException!");
			e.printStackTrace();
		}

		HttpResponse httpResponse = null;
		try {
			httpResponse = mHttpClient.execute(mHttprequest);
		} catch (ClientProtocolException e) {
			Log.e(TAG,
					"DefaultHttpClient: execute ClientProtocolException!");
			e.printStackTrace();
			return "";
		} catch (IOException e) {
			Log.e(TAG, "DefaultHttpClient: execute IOException!");
			e.printStackTrace();
			return "";
		}
		// The shared request is released after execute and before the body is read.
		mHttprequest = null;

		if (httpResponse != null
				&& httpResponse.getStatusLine().getStatusCode() == 200) {
			// Get the data in the entity
			try {
				data = EntityUtils.toString(httpResponse.getEntity());
			} catch (org.apache.http.ParseException e) {
				Log.e(TAG, "EntityUtils: ParseException");
				e.printStackTrace();
			} catch (IOException e) {
				Log.e(TAG, "EntityUtils: toString error!");
				e.printStackTrace();
			}
		} else {
			// Read to its end, so that the connection goes back to the pool
			try {
				EntityUtils.consume(httpResponse.getEntity());
			} catch (IOException e) {
				e.printStackTrace();
			}
			data = "";
		}
		return data;
	}

	private static void initHttp(Context context) {
		// Builds the shared client on first use. Later calls keep the existing one.
		setThreadSafeClient(context);
	}

	/**
	 * Builds the client only once, with user agent "android", a thread-safe connection manager and
	 * just an https scheme on port 443. Plain http URLs therefore have no registered scheme.
	 */
	public static void setThreadSafeClient(Context context) {
		if (mHttpClient != null) {
			return;
		}
		HttpParams params = new BasicHttpParams();
		params.setParameter("http.useragent", "android");
		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		ClientConnectionManager mgr = new ThreadSafeClientConnManager(params,
				schemeRegistry);
		mgr.getSchemeRegistry().register(getSSLsetting(context));
		mHttpClient = new DefaultHttpClient(mgr, params);
	}

	/**
	 * Loads a key store of the default type from the R.raw.smartboss resource with no password and
	 * wraps it in SSLFactoryEx with the browser-compatible host name check. Each exception is only
	 * logged, so a later step can receive a null store or factory.
	 */
	public static Scheme getSSLsetting(Context context) {
		KeyStore trustStore = null;
		try {
			trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		} catch (KeyStoreException e2) {
			e2.printStackTrace();
		}
		InputStream instream = context.getResources().openRawResource(
				R.raw.smartboss);

		try {
			trustStore.load(instream, null);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				instream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		SSLSocketFactory socketFactory = null;
		try {
			socketFactory = new SSLFactoryEx(trustStore);
			socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		}
		return new Scheme("https", socketFactory, 443);
	}

	/**
	 * Joins single-key JSON objects into one object text by trimming inner braces. For example,
	 * {"a":1},{"b":2},{"c":3} gives {"a":1,"b":2,"c":3}. An empty list gives "".
	 */
	private static String inFormdata(List<JSONObject> list) {
		String result = "";
		int length = list.size();
		int last = length - 1;
		for (int i = 0; i < length; i++) {
			if (i == 0) {
				result += list.get(i).toString()
						.substring(0, list.get(i).toString().length() - 1)
						.trim()
						+ ",";
			} else if (i == last) {
				result += list.get(i).toString()
						.substring(1, list.get(i).toString().length()).trim();
			} else {
				result += list.get(i).toString()
						.substring(1, list.get(i).toString().length() - 1)
						.trim() + ",";
			}
		}
		return result;
	}

	/**
	 * Splits jobj into one-key objects that keep their original value types and returns them in
	 * the order Utils.ksort produces. inFormdata joins that list into the text that gets hashed.
	 */
	private List<JSONObject> jsonencode(JSONObject jobj) {
		List<JSONObject> encoded_list = new ArrayList<JSONObject>();
		List<String> keylist = new ArrayList<String>();

		Iterator<String> iterator = jobj.keys();
		while (iterator.hasNext()) {
			String s = iterator.next();
			keylist.add(s);
		}

		for (int i = 0; i < jobj.length(); i++) {
			try {
				encoded_list.add(new JSONObject().putOpt(keylist.get(i),
						jobj.get(keylist.get(i))));
			} catch (JSONException e) {
				Log.e(TAG, "jsonencode : JSONException");
				e.printStackTrace();
			}
		}
		return Utils.ksort(encoded_list);
	}

	/**
	 * Replaces the employee table with one row per element of mJsonarray. The fqdn column is taken
	 * from mFqdn, which the last login set, not from the reply.
	 */
	private void writeEmployeeToDatabase(Context context, String tablename) {
		DatabaseHelper.getInstance(context).deleteAll(tablename);
		DatabaseHelper.getInstance(context).getMyWriteableDatabase()
				.beginTransaction();
		for (int i = 0; i < mJsonarray.length(); i++) {
			ContentValues value = null;
			try {
				mJsonobject = mJsonarray.getJSONObject(i);
				mEmployee_pky = mJsonobject.getString("employee_pky");
				mEmployeeName = mJsonobject.getString(TAG_NAME);
				mEmail = mJsonobject.getString(TAG_EMAIL);
				mPhone = mJsonobject.getString("phone");
				mPicture_url = mJsonobject
						.getString("picture_url");
				mDepartment_id = mJsonobject
						.getString(TAG_DEPARTMENT_ID);
				mCard_id = mJsonobject.getString("card_id");
				mEmployee_pky = mJsonobject.getString("employee_pky");

				value = new ContentValues();
				value.put(TAG_NAME, mEmployeeName);
				value.put(TAG_EMAIL, mEmail);
				value.put(TAG_DEPARTMENT_ID, mDepartment_id);
				value.put("card_id", mCard_id);
				value.put("picture_url", mPicture_url);
				value.put("phone", mPhone);
				value.put(TAG_FQDN, mFqdn);
				value.put("employee_pky", mEmployee_pky);

			} catch (JSONException e) {
				Log.e(TAG, "parseEmployeeResult :JSONException");
				e.printStackTrace();
			}
			DatabaseHelper.getInstance(context).insert(tablename, value);
		}

		DatabaseHelper.getInstance(context).getMyWriteableDatabase()
				.setTransactionSuccessful();
		DatabaseHelper.getInstance(context).getMyWriteableDatabase()
				.endTransaction();
	}

	/**
	 * Replaces the company table. Each entry also overwrites mSiteFqdn, mFqdn, mSite_id and
	 * mEmployee_pky, so after the loop they hold the last company's values. For example, with two
	 * companies, later URLs use the second one's fqdn.
	 */
	private void writeCompanyToDatabase(Context context, String tablename,
			JSONArray jsonArray) {
		DatabaseHelper.getInstance(context).deleteAll(tablename);
		DatabaseHelper.getInstance(context).getMyWriteableDatabase()
				.beginTransaction();

		for (int i = 0; i < jsonArray.length(); i++) {
			ContentValues value = null;
			try {
				JSONObject obj = jsonArray.getJSONObject(i);
				mName = obj.optString(TAG_NAME);
				mSiteFqdn = mFqdn = obj.optString(TAG_FQDN);
				mSite_id = obj.optString(TAG_SITE_ID);
				mEmployee_pky = obj.optString("employee_pky");

				value = new ContentValues();
				value.put(TAG_NAME, mName);
				value.put("employee_pky", mEmployee_pky);
				value.put(TAG_FQDN, mFqdn);

			} catch (JSONException e) {
				Log.e(TAG, "parseEmployeeResult :JSONException");
				e.printStackTrace();
			}
			DatabaseHelper.getInstance(context).insert(tablename, value);
		}

		DatabaseHelper.getInstance(context).getMyWriteableDatabase()
				.setTransactionSuccessful();
		DatabaseHelper.getInstance(context).getMyWriteableDatabase()
				.endTransaction();
	}

	/**
	 * Adds only notes whose note_id is not stored yet and marks each with is_checked 1. Existing
	 * notes are neither updated nor removed.
	 */
	private void writeEventNotesToDatabase(Context context, String tablename,
			String event_id) {
		DatabaseHelper.getInstance(context).getMyWriteableDatabase()
				.beginTransaction();

		ContentValues value;
		for (int i = 0; i < mJsonarray.length(); i++) {
			try {
				mJsonobject = mJsonarray.getJSONObject(i);
				mNote_id = mJsonobject.getString("note_id");
				mEmployee_pky = mJsonobject.getString("employee_pky");
				mKeyword_id = mJsonobject.getString("keyword_id");
				mContent = mJsonobject.getString(TAG_CONTENT);
				mTime = mJsonobject.getString(TAG_TIME);

			} catch (JSONException e) {
				Log.e(TAG, "parseEmployeeResult :JSONException");
				e.printStackTrace();
			}
			Cursor cursor = DatabaseHelper.getInstance(context).getAll(
					"event_notes",
					DatabaseUtils.sqlEscapeString(String.valueOf(mNote_id))
							+ " = note_id");

			if (cursor.getCount() <= 0) {
				value = new ContentValues();
				value.put(TAG_EVENT_ID, event_id);
				value.put("note_id", mNote_id);
				value.put("employee_pky", mEmployee_pky);
				value.put("keyword_id", mKeyword_id);
				value.put(TAG_CONTENT, mContent);
				value.put("is_checked", 1);
				value.put(TAG_TIME, mTime);
				DatabaseHelper.getInstance(context).insert(tablename, value);
			}
			cursor.close();
		}

		DatabaseHelper.getInstance(context).getMyWriteableDatabase()
				.setTransactionSuccessful();
		DatabaseHelper.getInstance(context).getMyWriteableDatabase()
				.endTransaction();
	}

	/**
	 * Upserts search results: for each event it deletes the row with the same event_id, then
	 * inserts the new one. The from and to times, in "yyyy-MM-dd HH:mm:ss", are stored as epoch
	 * milliseconds.
	 */
	public void writeSearchResultToDatabase(Context context, String tablename,
			JSONArray jarray) {
		ContentValues value;
		SimpleDateFormat parseFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		DatabaseHelper.getInstance(context).getMyWriteableDatabase()
				.beginTransaction();

		for (int i = 0; i < jarray.length(); i++) {
			value = null;
			String where = "";
			try {
				JSONObject jobj = jarray.getJSONObject(i);
				value = new ContentValues();
				value.put(TAG_EVENT_ID,
						jobj.getString(TAG_EVENT_ID));
				value.put(TAG_TITLE, jobj.getString(TAG_TITLE));
				value.put(TAG_STATUS, jobj.getString(TAG_EVENTTICKET_STATUS));
				value.put("urgent", jobj.getString("urgent"));
				try {
					value.put("start_time", parseFormat.parse(
							jobj.getString(TAG_FROM)).getTime());
					value.put("end_time", parseFormat.parse(
							jobj.getString(TAG_TO)).getTime());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				value.put(TAG_TYPE, jobj.getString(TAG_TYPE));
				value.put(TAG_DESCRIPTION,
						jobj.getString(TAG_DESCRIPTION));
				value.put("employee_pky",
						jobj.getString("employee_pky"));
				value.put(TAG_LONGITUDE,
						jobj.getString(TAG_LONGITUDE));
				value.put(TAG_LATITUDE,
						jobj.getString(TAG_LATITUDE));
				value.put("keyword_id",
						jobj.getString("keyword_id"));

				value.put("attachment",
						jobj.getString("attachment"));
				where = DatabaseUtils.sqlEscapeString(jobj.getString(TAG_EVENT_ID))
						+ " = " + TAG_EVENT_ID;
			} catch (JSONException e) {
				Log.e(TAG, "ParseSearchResult :JSONException");
				e.printStackTrace();
			}
			DatabaseHelper.getInstance(context).delete(tablename, where);
			DatabaseHelper.getInstance(context).insert(tablename, value);
		}

		DatabaseHelper.getInstance(context).getMyWriteableDatabase()
				.setTransactionSuccessful();
		DatabaseHelper.getInstance(context).getMyWriteableDatabase()
				.endTransaction();
	}

	/**
	 * Inserts every event in mJsonarray into the ticket table. Unless a single event was
	 * requested, it first deletes stored tickets whose end_time is at or after the requested time,
	 * so the new page replaces them.
	 */
	private void writeEventTicketToDatabase(Context context, String tablename,
			String time, String employee_pky, boolean isParseSingleEvent) {
		ContentValues value;
		SimpleDateFormat timeFormat = new SimpleDateFormat(sDateFormat,
				Locale.getDefault());
		SimpleDateFormat parseFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.getDefault());

		// Unless a single event is requested, drop stored tickets ending at
		// or after the requested time before inserting the fresh ones.
		if (!isParseSingleEvent) {
			long timestamp = 0;
			try {
				// If the timestamp does not parse, it stays 0, and every ticket with a
				// non-negative end_time is deleted.
				timestamp = timeFormat.parse(time).getTime();
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			String where = "'" + timestamp + "' <= "
					+ "end_time";

			DatabaseHelper.getInstance(context)
					.delete(tablename, where);
		}
		
		DatabaseHelper.getInstance(context).getMyWriteableDatabase()
				.beginTransaction();

		for (int i = 0; i < mJsonarray.length(); i++) {
			value = null;
			try {
				mJsonobject = mJsonarray.getJSONObject(i);
				mEvent_id = mJsonobject.getString(TAG_EVENT_ID);
				mTitle = mJsonobject.getString(TAG_TITLE);

				mEvent_type = mJsonobject.getString(TAG_TYPE);
				mDescription = mJsonobject.getString(TAG_DESCRIPTION);
				mEvent_status = mJsonobject.getString(TAG_EVENTTICKET_STATUS);
				mFrom = mJsonobject.getString(TAG_FROM);
				mTo = mJsonobject.getString(TAG_TO);
				mEmployee_pky = mJsonobject.getString("employee_pky");

				mLongitude = mJsonobject.getString(TAG_LONGITUDE);
				mLatitude = mJsonobject.getString(TAG_LATITUDE);

				mKeyword_id = mJsonobject.getString("keyword_id");

				mUrgent = mJsonobject.getString("urgent");
				mUnread = mJsonobject.getString("unread");

				mAttachment = mJsonobject.getString("attachment");

				value = new ContentValues();
				value.put(TAG_EVENT_ID, mEvent_id);
				value.put(TAG_TITLE, mTitle);
				value.put(TAG_STATUS, mEvent_status);
				value.put("unread", mUnread);
				value.put("urgent", mUrgent);
				// A start or end time that does not parse skips the remaining time column, but the
				// other columns are still stored.
				try {
					value.put("start_time",
							parseFormat.parse(mFrom).getTime());
					value.put("end_time",
							parseFormat.parse(mTo).getTime());
				} catch (ParseException e) {
					e.printStackTrace();
				}

				value.put(TAG_TYPE, mEvent_type);
				value.put(TAG_DESCRIPTION, mDescription);
				value.put("employee_pky", mEmployee_pky);
				value.put(TAG_LONGITUDE, mLongitude);
				value.put(TAG_LATITUDE, mLatitude);
				value.put("attachment",
						mAttachment);
				value.put("keyword_id",
						mJsonobject.getString("keyword_id"));
			} catch (JSONException e) {
				Log.e(TAG, "parseEmployeeResult :JSONException");
				e.printStackTrace();
			}
			DatabaseHelper.getInstance(context).insert(tablename, value);
		}

		DatabaseHelper.getInstance(context).getMyWriteableDatabase()
				.setTransactionSuccessful();
		DatabaseHelper.getInstance(context).getMyWriteableDatabase()
				.endTransaction();
	}

	/**
	 * A single ContentValues is reused across rows, and every key is overwritten for each
	 * department.
	 */
	private void writeDepartmentToDatabase(Context context, String tablename) {
		DatabaseHelper.getInstance(context).deleteAll(tablename);

		DatabaseHelper.getInstance(context).getMyWriteableDatabase()
				.beginTransaction();
		ContentValues value = new ContentValues();
		for (int i = 0; i < list_department_id.size(); i++) {
			value.put(TAG_DEPARTMENT_ID, list_department_id.get(i));
			value.put("manager_id", list_department_mid.get(i));
			value.put(TAG_NAME, list_department_name.get(i));
			value.put("manager_pky", list_department_mpky.get(i));
			value.put("share_option",
					list_department_option.get(i));

			DatabaseHelper.getInstance(context).insert(tablename, value);
		}
		DatabaseHelper.getInstance(context).getMyWriteableDatabase()
				.setTransactionSuccessful();
		DatabaseHelper.getInstance(context).getMyWriteableDatabase()
				.endTransaction();
	}

	/**
	 * Rebuilds the status table from the reply's event_status array, taking type_id and name from
	 * each element.
	 */
	private void writeEventStatusToDatabase(Context context, String tablename,
			JSONArray jarray) {
		DatabaseHelper.getInstance(context).deleteAll(tablename);

		DatabaseHelper.getInstance(context).getMyWriteableDatabase()
				.beginTransaction();
		ContentValues value = new ContentValues();
		for (int i = 0; i < jarray.length(); i++) {
			value.put(TAG_TYPE_ID, jarray.optJSONObject(i)
					.optString(TAG_TYPE_ID));
			value.put(TAG_NAME, jarray.optJSONObject(i)
					.optString(TAG_NAME));

			DatabaseHelper.getInstance(context).insert(tablename, value);
		}
		DatabaseHelper.getInstance(context).getMyWriteableDatabase()
				.setTransactionSuccessful();
		DatabaseHelper.getInstance(context).getMyWriteableDatabase()
				.endTransaction();
	}

	/**
	 * Rows come from the config lists, so the three lists must have equal length.
	 */
	private void writeEventTypeToDatabase(Context context, String tablename) {
		DatabaseHelper.getInstance(context).deleteAll(tablename);

		DatabaseHelper.getInstance(context).getMyWriteableDatabase()
				.beginTransaction();
		ContentValues value = new ContentValues();
		for (int i = 0; i < list_event_type.size(); i++) {
			value.put(TAG_TYPE, list_event_type.get(i));
			value.put(TAG_TYPE_ID, list_event_type_id.get(i));
			value.put(TAG_ICON, list_event_icon.get(i));

			DatabaseHelper.getInstance(context).insert(tablename, value);
		}
		DatabaseHelper.getInstance(context).getMyWriteableDatabase()
				.setTransactionSuccessful();
		DatabaseHelper.getInstance(context).getMyWriteableDatabase()
				.endTransaction();
	}

	/**
	 * Rebuilds the leave type table from the two parallel leave lists.
	 */
	private void writeLeaveTypeToDatabase(Context context, String tablename) {
		DatabaseHelper.getInstance(context).deleteAll(tablename);

		DatabaseHelper.getInstance(context).getMyWriteableDatabase()
				.beginTransaction();
		ContentValues value = new ContentValues();
		for (int i = 0; i < list_leave_type.size(); i++) {
			value.put(TAG_TYPE, list_leave_type.get(i));
			value.put(TAG_TYPE_ID, list_leave_type_id.get(i));

			DatabaseHelper.getInstance(context).insert(tablename, value);
		}
		DatabaseHelper.getInstance(context).getMyWriteableDatabase()
				.setTransactionSuccessful();
		DatabaseHelper.getInstance(context).getMyWriteableDatabase()
				.endTransaction();
	}

	/**
	 * Sends an unbind request, then clears mSiteFqdn and stores that empty value under the site_id
	 * preference, so later site URLs have no host.
	 */
	public void unregisterToken(Context context, String registrationId,
			String account, String ssid) {
		registerToken(context, registrationId, account, ssid, false);
		mSiteFqdn = "";
		Utils.setPreference(context, TAG_SITE_ID, mSiteFqdn);
	}

	/**
	 * Searches events one page at a time. It returns the raw reply body on success or the error
	 * code as text, and parseSearchResult only checks for errors.
	 */
	public String getSearch(Context context, JSONObject jobj) {
		mHttpResult = "";

		String api_url = "https://" + mSiteFqdn + "/run/office-hr/api_search_events";

		String[] necessaryParameterList = new String[] {
				TAG_EVENTS_PER_PAGE, TAG_SITE_ID, TAG_SSID, PAGE_INDEX, TAG_HASHCODE };
		mHttpResult = processNetwork(context, jobj, necessaryParameterList,
				api_url);
		int errorCode = processHttpResult(context, mHttpResult, jobj,
				necessaryParameterList, api_url);
		String api_result;
		if (errorCode == 0) {
			api_result = mHttpResult;
		} else {
			api_result = String.valueOf(errorCode);
		}
		return api_result;
	}

	/**
	 * The URL ends in "attachment", so parseAttachmentResult handles the reply. Returns the raw
	 * body or the error code as text.
	 */
	public String getAttachment(Context context, JSONObject jobj) {
		mHttpResult = "";
		mContext = context;
		String api_url = "https://" + mSiteFqdn + "/run/office-hr/api_get_attachment";

		String[] necessaryParameterList = new String[] {
				ServerApis.TAG_SITE_ID,
				ServerApis.TAG_SSID, ServerApis.TAG_EVENT_ID, ServerApis.TAG_HASHCODE };
		mHttpResult = processNetwork(context, jobj, necessaryParameterList,
				api_url);
		int errorCode = processHttpResult(context, mHttpResult, jobj,
				necessaryParameterList, api_url);
		String api_result;
		if (errorCode == 0) {
			api_result = mHttpResult;
		} else {
			api_result = String.valueOf(errorCode);
		}
		return api_result;
	}

	/**
	 * Returns 0 only when the reply is an array, through parseAttachmentResult.
	 */
	public int deleteAttachment(Context context, JSONObject jobj) {
		String api_url = "https://" + mSiteFqdn
				+ "/run/office-hr/api_delete_attachment";

		String[] necessaryParameterList = new String[] { TAG_SITE_ID, TAG_SSID,
				TAG_EVENT_ID, TAG_HASHCODE };
		return processApi(context, jobj, necessaryParameterList, api_url);
	}

	/**
	 * jobj's ssid is replaced with the current mSsid before signing, so the caller's value is
	 * ignored.
	 */
	public String addAttachment(Context context, JSONObject jobj) {
		mHttpResult = "";
		mContext = context;

		String api_url = "https://" + mSiteFqdn
				+ "/run/office-hr/api_add_attachment";

		try {
			jobj.put(ServerApis.TAG_SSID, mSsid);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		String[] necessaryParameterList = new String[] {
				TAG_SITE_ID, TAG_SSID, TAG_ATTACHMENT_ARRAY, TAG_HASHCODE };
		mHttpResult = processNetwork(context, jobj, necessaryParameterList,
				api_url);
		int errorCode = processHttpResult(context, mHttpResult, jobj,
				necessaryParameterList, api_url);
		String api_result;
		if (errorCode == 0) {
			api_result = mHttpResult;
		} else {
			api_result = String.valueOf(errorCode);
		}
		return api_result;
	}

	/**
	 * Sends the tracking flag for one event. Returns 0 unless the reply object has an error key.
	 */
	public int setTrackEvents(Context context, JSONObject jobj) {
		mHttpResult = "";
		mContext = context;

		String api_url = "https://" + mSiteFqdn
				+ "/run/office-hr/api_set_track_event";
		String[] necessaryParameterList = new String[] {
				"employee_pky", ServerApis.TAG_EVENT_ID,
				ServerApis.TAG_TRACKING, ServerApis.TAG_SITE_ID, ServerApis.TAG_SSID,
				ServerApis.TAG_HASHCODE };
		mHttpResult = processNetwork(context, jobj, necessaryParameterList,
				api_url);
		return processHttpResult(context, mHttpResult, jobj,
				necessaryParameterList, api_url);
	}

	private int parseSetTrackEventsResult(Context context, String httpresult) {
		int errorcode = 0;

		if (Utils.isTestCreateEventSsidError) {
			httpresult = "{" + "\"error\":1," + "\"message\":\""
					+ "Session_id_error" + "\"" + "}";
			Log.w(TAG, "test with fake string " + httpresult);
		}

		getJsonArrayOrObject(httpresult);

		if (mJsonobject.has(ServerApis.TAG_ERROR)) {
			errorcode = setErrorContainer(mJsonobject);
		}
		return errorcode;
	}

	/**
	 * A reply array returns 0 and an object with an error key returns its code. An object without
	 * an error key returns -1, which the String-returning callers pass on as "-1".
	 */
	private int parseAttachmentResult(Context context, String httpresult) {
		int errorcode = -1;

		if (Utils.isTestCreateEventSsidError) {
			httpresult = "{" + "\"error\":1," + "\"message\":\""
					+ "Session_id_error" + "\"" + "}";
			Log.w(TAG, "test with fake string " + httpresult);
		}

		getJsonArrayOrObject(httpresult);

		if (mJsonarray != null && !TextUtils.isEmpty(mJsonarray.toString())) {
			errorcode = 0;
		} else {
			if (mJsonobject.has(ServerApis.TAG_ERROR)) {
				errorcode = setErrorContainer(mJsonobject);
			}
		}

		return errorcode;
	}

	/**
	 * Fetches the tracked events of one employee. parseGetTrackEventResult replaces the
	 * track_events table with them.
	 */
	public int getTrackEvents(Context context, JSONObject jobj) {
		String api_url = "https://" + mSiteFqdn
				+ "/run/office-hr/api_get_track_events";

		String[] necessaryParameterList = new String[] { "employee_pky",
				TAG_SITE_ID, TAG_SSID, TAG_HASHCODE };

		return processApi(context, jobj, necessaryParameterList, api_url);
	}

	/**
	 * Shared path for the int-returning APIs: sign and send, then parse with session recovery.
	 * Setting mContext here means error messages use this caller's context.
	 */
	private int processApi(Context context, JSONObject jobj,
			String[] necessaryParameterList, String api_url) {
		mHttpResult = "";
		mContext = context;
		mHttpResult = processNetwork(context, jobj, necessaryParameterList,
				api_url);
		return processHttpResult(context, mHttpResult, jobj,
				necessaryParameterList, api_url);
	}

	/**
	 * Any parsed array, even an empty one, clears and refills track_events. An object is treated
	 * as an error reply.
	 */
	private int parseGetTrackEventResult(Context context, String httpresult) {
		if (Utils.isTestgetTrackSsidError) {
			httpresult = "{" + "\"error\":1," + "\"message\":\""
					+ "Session_id_error" + "\"" + "}";
			Log.w(TAG, "test with fake string " + httpresult);
		}
		getJsonArrayOrObject(httpresult);
		int errorcode;
		if (mJsonarray != null && !TextUtils.isEmpty((mJsonarray.toString()))) {
			writeTrackToDatabase(context, "track_events",
					mEmployeePky);
			errorcode = 0;
		} else {
			errorcode = setErrorContainer(mJsonobject);
		}
		return errorcode;
	}

	/**
	 * Clears track_events and reinserts every tracked event with times stored as epoch
	 * milliseconds. Unlike the ticket table, it keeps no unread column.
	 */
	private void writeTrackToDatabase(Context context, String tablename,
			String employee_pky) {
		SimpleDateFormat parseFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.getDefault());

		DatabaseHelper.getInstance(context).deleteAll(
				"track_events");

		DatabaseHelper.getInstance(context).getMyWriteableDatabase()
				.beginTransaction();

		ContentValues value;

		for (int i = 0; i < mJsonarray.length(); i++) {
			value = null;
			try {
				mJsonobject = mJsonarray.getJSONObject(i);
				mEvent_id = mJsonobject.getString(TAG_EVENT_ID);
				mTitle = mJsonobject.getString(TAG_TITLE);

				mEvent_type = mJsonobject.getString(TAG_TYPE);
				mDescription = mJsonobject.getString(TAG_DESCRIPTION);
				mEvent_status = mJsonobject.getString(TAG_EVENTTICKET_STATUS);
				mFrom = mJsonobject.getString(TAG_FROM);
				mTo = mJsonobject.getString(TAG_TO);
				mEmployee_pky = mJsonobject.getString("employee_pky");
				mLongitude = mJsonobject.getString(TAG_LONGITUDE);
				mLatitude = mJsonobject.getString(TAG_LATITUDE);
				mKeyword_id = mJsonobject.getString("keyword_id");
				mUrgent = mJsonobject.getString("urgent");
				mAttachment = mJsonobject.getString("attachment");

				value = new ContentValues();
				value.put(TAG_EVENT_ID, mEvent_id);
				value.put(TAG_TITLE, mTitle);
				value.put(TAG_STATUS, mEvent_status);
				value.put("urgent", mUrgent);
				try {
					value.put("start_time",
							parseFormat.parse(mFrom).getTime());
					value.put("end_time",
							parseFormat.parse(mTo).getTime());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				value.put(TAG_TYPE, mEvent_type);
				value.put(TAG_DESCRIPTION, mDescription);
				value.put("employee_pky", mEmployee_pky);
				value.put(TAG_LONGITUDE, mLongitude);
				value.put(TAG_LATITUDE, mLatitude);
				value.put("attachment",
						mAttachment);
				value.put("keyword_id",
						mJsonobject.getString("keyword_id"));
			} catch (JSONException e) {
				Log.e(TAG, "parseEmployeeResult :JSONException");
				e.printStackTrace();
			}
			DatabaseHelper.getInstance(context).insert(tablename, value);
		}

		DatabaseHelper.getInstance(context).getMyWriteableDatabase()
				.setTransactionSuccessful();
		DatabaseHelper.getInstance(context).getMyWriteableDatabase()
				.endTransaction();
	}

}
