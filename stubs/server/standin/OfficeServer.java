/*
 * Stand-in for the office server, which can't be had here: answers every call of
 * shared/SERVER.md over HTTPS on port 443, for accounts.hrportal.example (the login) and the
 * company's site host, from its own data. It is seeded from stubs/seed.json and keeps what the app
 * sends (events, notes, tracking, attachments, device tokens) for the life of the process.
 * Tests and the start run it in-process; the hosts file in stubs/ names these hosts.
 */
package standin;

import com.amazonaws.demo.s3uploader.Constants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfficeServer implements HttpHandler {

	public static final String ACCOUNTS_HOST = "accounts.hrportal.example";
	private static final String PATH = "/run/office-hr/";
	private static final long MINUTE = 60 * 1000L;
	private static final long DAY = 24 * 60 * MINUTE;
	private static final String EVENT_TIME = "yyyy-MM-dd HH:mm:ss";
	private static final String ISO_TIME = "yyyy-MM-dd'T'HH:mm:ssZ";

	private static OfficeServer sInstance;

	private JSONObject mCompany;
	private Map<String, JSONObject> mEmployees;
	private JSONArray mDepartments, mLeaveTypes, mEventTypes, mCustomers;
	private Map<String, Event> mEvents;
	private Map<String, String> mSessions;
	private Map<String, Set<String>> mTracked;
	private Map<String, Set<String>> mSeenNotes;
	private Map<String, Boolean> mTokens;
	private int mCounter;

	/** One event as the server keeps it. */
	private static class Event {
		JSONObject data;
		long start, end;
		List<JSONObject> notes = new ArrayList<JSONObject>();
		List<JSONObject> pictures = new ArrayList<JSONObject>();
	}

	/**
	 * Starts the server once per process, with the S3 stand-in; later calls reload the seed.
	 */
	public static synchronized OfficeServer start() throws Exception {
		if (sInstance == null) {
			S3Server.start();
			OfficeServer office = new OfficeServer();
			HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			server.createContext(PATH, office);
			server.start();
			sInstance = office;
		}
		sInstance.reset();
		return sInstance;
	}

	/** The stand-ins' key pair, kept in stubs/server.p12. */
	static SSLContext sslContext() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(new File("stubs/server.p12"));
		keyStore.load(in, "changeit".toCharArray());
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	/** Back to the seed: every session, change and token is dropped. */
	public synchronized void reset() throws Exception {
		InputStream in = new FileInputStream(new File("stubs/seed.json"));
		JSONObject seed = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
		in.close();
		mCompany = seed.getJSONObject("company");
		mDepartments = seed.getJSONArray("departments");
		mLeaveTypes = seed.getJSONArray("leave_types");
		mEventTypes = seed.getJSONArray("event_types");
		mCustomers = seed.getJSONArray("customers");
		mEmployees = new LinkedHashMap<String, JSONObject>();
		JSONArray employees = seed.getJSONArray("employees");
		for (int i = 0; i < employees.length(); i++) {
			mEmployees.put(employees.getJSONObject(i).getString("employee_pky"), employees.getJSONObject(i));
		}
		mEvents = new LinkedHashMap<String, Event>();
		mSessions = new HashMap<String, String>();
		mTracked = new HashMap<String, Set<String>>();
		mSeenNotes = new HashMap<String, Set<String>>();
		mTokens = new LinkedHashMap<String, Boolean>();
		mCounter = 1;
		S3Server.clear();

		long now = System.currentTimeMillis() / MINUTE * MINUTE;
		JSONArray events = seed.getJSONArray("events");
		for (int i = 0; i < events.length(); i++) {
			JSONObject s = events.getJSONObject(i);
			Event event = new Event();
			event.start = now + s.getInt("day") * DAY + s.getInt("minute") * MINUTE;
			event.end = event.start + s.getInt("minutes") * MINUTE;
			event.data = new JSONObject().put("event_id", s.getString("event_id")).put("title", s.getString("title"))
					.put("type", s.getString("type")).put("description", s.getString("description"))
					.put("event_status", s.getString("status")).put("employee_pky", s.getString("employee_pky"))
					.put("keyword_id", s.getString("keyword_id")).put("urgent", s.getString("urgent"))
					.put("longitude", "0").put("latitude", "0").put("attachment", "0");
			mEvents.put(s.getString("event_id"), event);
			JSONArray trackers = s.optJSONArray("tracked_by");
			for (int j = 0; trackers != null && j < trackers.length(); j++) {
				tracked(trackers.getString(j)).add(s.getString("event_id"));
			}
			JSONArray notes = s.optJSONArray("notes");
			for (int j = 0; notes != null && j < notes.length(); j++) {
				addNote(event, notes.getJSONObject(j).getString("employee_pky"), notes.getJSONObject(j).getString("content"));
			}
			JSONArray pictures = s.optJSONArray("pictures");
			for (int j = 0; pictures != null && j < pictures.length(); j++) {
				JSONObject picture = addPicture(event, pictures.getString(j), now);
				String name = pictureName(picture);
				S3Server.put(Constants.getPictureBucket(), name + "_s." + pictures.getString(j), S3Server.picture(120, 90, j));
				S3Server.put(Constants.getPictureBucket(), name + "_l." + pictures.getString(j), S3Server.picture(640, 480, j));
			}
		}
	}

	/** Ends every session: the next call of any app gets Session_id_error. */
	public synchronized void endSessions() {
		mSessions.clear();
	}

	public synchronized void setPassword(String employeePky, String password) throws JSONException {
		mEmployees.get(employeePky).put("password", password);
	}

	/** The event as the server keeps it (with its notes and pictures), or null. */
	public synchronized JSONObject event(String eventId) throws JSONException {
		Event event = mEvents.get(eventId);
		if (event == null) {
			return null;
		}
		return new JSONObject(event.data.toString()).put("from", format(EVENT_TIME, event.start))
				.put("to", format(EVENT_TIME, event.end)).put("notes", new JSONArray(event.notes))
				.put("pictures", new JSONArray(event.pictures));
	}

	/** The ids of the events this employee tracks. */
	public synchronized Set<String> trackedBy(String employeePky) {
		return new LinkedHashSet<String>(tracked(employeePky));
	}

	/** Each device token the app sent, and whether it is bound (unbind 0) or not. */
	public synchronized Map<String, Boolean> tokens() {
		return new LinkedHashMap<String, Boolean>(mTokens);
	}

	/** Stores a colleague's note as api_create_note does. */
	public synchronized void addNote(String eventId, String employeePky, String content) throws JSONException {
		addNote(mEvents.get(eventId), employeePky, content);
	}

	/** Stores an event as api_create_event does, for a colleague's new work. */
	public synchronized String addEvent(String employeePky, String title, long start, long end) throws JSONException {
		Event event = new Event();
		event.start = start;
		event.end = end;
		String id = "E" + (1000 + mCounter++);
		event.data = new JSONObject().put("event_id", id).put("title", title).put("type", "2")
				.put("description", "").put("event_status", "籌備中").put("employee_pky", employeePky)
				.put("keyword_id", "").put("urgent", "0").put("longitude", "0").put("latitude", "0")
				.put("attachment", "0");
		mEvents.put(id, event);
		return id;
	}

	/** The S3 key prefix and name of a picture, as the app derives them. */
	String pictureName(JSONObject picture) throws JSONException {
		String fqdn = mCompany.getString("fqdn");
		return fqdn.substring(0, fqdn.indexOf('.')) + "/" + md5(picture.getString("stamp") + picture.getString("attachmentPky"));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String api = exchange.getRequestURI().getPath().substring(PATH.length());
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		Object answer;
		try {
			synchronized (this) {
				answer = answer(api, host, form);
			}
		} catch (Exception e) {
			e.printStackTrace();
			answer = null;
		}
		byte[] body = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private Object answer(String api, String host, Map<String, String> f) throws Exception {
		if (api.equals("api_app_login")) {
			return host.equals(ACCOUNTS_HOST) ? login(f) : null;
		}
		if (!host.equals(mCompany.getString("fqdn"))) {
			return null;
		}
		String user = mSessions.get(f.get("ssid"));
		if (user == null) {
			return new JSONObject().put("error", 1).put("message", "Session_id_error");
		}
		if (api.equals("api_register_token")) {
			mTokens.put(f.get("device_token"), "0".equals(f.get("unbind")));
			return new JSONObject().put("message", "ok").put("status", 1);
		}
		if (!mCompany.getString("site_id").equals(f.get("site_id"))) {
			return error(1, 4, "Site_id_error");
		}
		if (api.equals("api_get_employee")) {
			JSONArray answer = new JSONArray();
			for (JSONObject e : mEmployees.values()) {
				answer.put(new JSONObject().put("employee_pky", e.get("employee_pky")).put("name", e.get("name"))
						.put("email", e.get("email")).put("phone", e.get("phone")).put("picture_url", "")
						.put("department_id", e.get("department_id")).put("card_id", e.get("card_id")));
			}
			return answer;
		} else if (api.equals("api_get_config")) {
			JSONArray types = new JSONArray();
			JSONArray statuses = new JSONArray();
			for (int i = 0; i < mEventTypes.length(); i++) {
				JSONObject type = mEventTypes.getJSONObject(i);
				types.put(new JSONObject().put("event_id", type.get("event_id")).put("name", type.get("name")).put("icon", type.get("icon")));
				for (int j = 0; j < type.getJSONArray("statuses").length(); j++) {
					statuses.put(new JSONObject().put("type_id", type.get("event_id")).put("name", type.getJSONArray("statuses").get(j)));
				}
			}
			return new JSONObject().put("company_info", new JSONObject().put("name", mCompany.get("name")).put("logo_url", mCompany.get("logo_url")))
					.put("leave_type", mLeaveTypes).put("event_type", types).put("event_status", statuses);
		} else if (api.equals("api_get_department")) {
			return new JSONObject().put("departments", mDepartments);
		} else if (api.equals("api_get_keyword")) {
			return mCustomers;
		} else if (api.equals("api_get_track_events")) {
			JSONArray answer = new JSONArray();
			for (String id : tracked(f.get("employee_pky"))) {
				answer.put(json(mEvents.get(id), null));
			}
			return answer;
		} else if (api.equals("api_get_events")) {
			return getEvents(f, user);
		} else if (api.equals("api_create_event")) {
			return createEvent(f);
		} else if (api.equals("api_create_note")) {
			Event event = mEvents.get(f.get("event_id"));
			if (event == null) {
				return error(11, 3, "Event_not_found");
			}
			if (empty(f.get("content"))) {
				return error(11, 8, "Content_empty");
			}
			JSONObject note = addNote(event, f.get("employee_pky"), f.get("content"));
			seenNotes(f.get("employee_pky")).add(note.getString("note_id"));
			return new JSONObject().put("time", format(ISO_TIME, System.currentTimeMillis())).put("status", "1")
					.put("event_id", f.get("event_id"));
		} else if (api.equals("api_get_notes")) {
			Event event = mEvents.get(f.get("event_id"));
			if (event == null) {
				return error(11, 3, "Event_not_found");
			}
			for (JSONObject note : event.notes) {
				seenNotes(f.get("employee_pky")).add(note.getString("note_id"));
			}
			return new JSONArray(event.notes.toString());
		} else if (api.equals("api_search_events")) {
			return search(f);
		} else if (api.equals("api_set_track_event")) {
			for (String id : f.get("event_id").split(",")) {
				if ("1".equals(f.get("tracking"))) {
					tracked(f.get("employee_pky")).add(id);
				} else {
					tracked(f.get("employee_pky")).remove(id);
				}
			}
			return new JSONObject();
		} else if (api.equals("api_get_attachment")) {
			Event event = mEvents.get(f.get("event_id"));
			JSONArray answer = new JSONArray();
			for (int i = 0; event != null && i < event.pictures.size(); i++) {
				JSONObject picture = event.pictures.get(i);
				answer.put(new JSONObject().put("attachmentPky", picture.get("attachmentPky"))
						.put("extName", picture.get("extName")).put("uploadTime", picture.get("uploadTime")));
			}
			return answer;
		} else if (api.equals("api_add_attachment")) {
			JSONArray attachments = new JSONArray(f.get("attachment_array"));
			JSONArray answer = new JSONArray();
			long now = System.currentTimeMillis();
			for (int i = 0; i < attachments.length(); i++) {
				Event event = mEvents.get(attachments.getJSONObject(i).getString("eventId"));
				if (event == null) {
					return error(11, 3, "Event_not_found");
				}
				JSONObject picture = addPicture(event, attachments.getJSONObject(i).getString("extName"), now);
				answer.put(new JSONObject().put("attachmentPky", picture.get("attachmentPky"))
						.put("uploadTime", format(ISO_TIME, now / 1000 * 1000)));
			}
			return answer;
		} else if (api.equals("api_delete_attachment")) {
			Event event = mEvents.get(f.get("event_id"));
			if (event == null) {
				return error(11, 3, "Event_not_found");
			}
			event.pictures.clear();
			event.data.put("attachment", "0");
			return new JSONArray();
		}
		return null;
	}

	private JSONObject login(Map<String, String> f) throws JSONException {
		String password = new StringBuilder(String.valueOf(f.get("password"))).reverse().toString();
		for (JSONObject employee : mEmployees.values()) {
			if (!empty(f.get("email")) && employee.getString("email").equals(f.get("email"))
					&& employee.getString("password").equals(password)) {
				String ssid = UUID.randomUUID().toString().replace("-", "");
				mSessions.put(ssid, employee.getString("employee_pky"));
				JSONObject company = new JSONObject().put("name", mCompany.get("name")).put("fqdn", mCompany.get("fqdn"))
						.put("site_id", mCompany.get("site_id")).put("employee_pky", employee.get("employee_pky"));
				return new JSONObject().put("ssid", ssid).put("salt", UUID.randomUUID().toString().substring(0, 16))
						.put("company_num", 1).put("companies", new JSONArray().put(company));
			}
		}
		return error(1, 1, "Login_error");
	}

	/** Events from the timestamp over the next days, or the one event asked for. */
	private JSONArray getEvents(Map<String, String> f, String user) throws Exception {
		JSONArray answer = new JSONArray();
		if (f.containsKey("event_id")) {
			Event event = mEvents.get(f.get("event_id"));
			if (event != null) {
				answer.put(json(event, user));
			}
			return answer;
		}
		long from = new SimpleDateFormat(ISO_TIME, Locale.US).parse(f.get("timestamp")).getTime();
		long to = from + Integer.parseInt(f.get("days")) * DAY;
		for (Event event : mEvents.values()) {
			if (event.end >= from && event.start < to) {
				answer.put(json(event, user));
			}
		}
		return answer;
	}

	private JSONObject createEvent(Map<String, String> f) throws JSONException {
		if (!mEmployees.containsKey(f.get("employee_pky"))) {
			return error(11, 4, "Employee_not_found");
		}
		JSONObject type = null;
		for (int i = 0; i < mEventTypes.length(); i++) {
			if (mEventTypes.getJSONObject(i).getString("event_id").equals(f.get("type"))) {
				type = mEventTypes.getJSONObject(i);
			}
		}
		if (type == null) {
			return error(11, 5, "Type_not_found");
		}
		if (!type.getJSONArray("statuses").toString().contains("\"" + f.get("status") + "\"")) {
			return error(11, 6, "Status_not_found");
		}
		Event event = new Event();
		try {
			event.start = new SimpleDateFormat(ISO_TIME, Locale.US).parse(f.get("from")).getTime();
			event.end = new SimpleDateFormat(ISO_TIME, Locale.US).parse(f.get("to")).getTime();
		} catch (ParseException e) {
			return error(11, 7, "Time_error");
		}
		String keywordId = "";
		if (!empty(f.get("keyword"))) {
			for (int i = 0; i < mCustomers.length(); i++) {
				if (mCustomers.getJSONObject(i).getString("name").equals(f.get("keyword"))) {
					keywordId = mCustomers.getJSONObject(i).getString("keyword_id");
				}
			}
			if (keywordId.length() == 0) {
				keywordId = String.valueOf(600 + mCounter++);
				mCustomers.put(new JSONObject().put("keyword_id", keywordId).put("name", f.get("keyword"))
						.put("displayOrder", String.valueOf(mCustomers.length() + 1)).put("address", "")
						.put("longitude", "0").put("latitude", "0").put("phone", "").put("contactName", "").put("note", ""));
			}
		}
		String id = "E" + (1000 + mCounter++);
		event.data = new JSONObject().put("event_id", id).put("title", String.valueOf(f.get("title")))
				.put("type", f.get("type")).put("description", String.valueOf(f.get("description")))
				.put("event_status", f.get("status")).put("employee_pky", f.get("employee_pky"))
				.put("creator_pky", f.get("creator_pky")).put("keyword_id", keywordId)
				.put("urgent", "1".equals(f.get("urgent")) ? "1" : "0")
				.put("longitude", String.valueOf(f.get("longitude"))).put("latitude", String.valueOf(f.get("latitude")))
				.put("attachment", "0");
		mEvents.put(id, event);
		return new JSONObject().put("time", format(ISO_TIME, System.currentTimeMillis())).put("status", f.get("status"))
				.put("leave_id", id).put("event_id", id).put("event_pky", String.valueOf(mCounter++));
	}

	/** Applies each filter the search form sent, then pages the result. */
	private JSONObject search(Map<String, String> f) throws JSONException {
		List<Event> found = new ArrayList<Event>();
		long now = System.currentTimeMillis();
		for (Event event : mEvents.values()) {
			JSONObject data = event.data;
			String employee = data.getString("employee_pky");
			String department = mEmployees.containsKey(employee) ? mEmployees.get(employee).getString("department_id") : "";
			String word = f.get("description");
			if (chosen(f.get("type")) && !f.get("type").equals(data.getString("type"))
					|| chosen(f.get("keyword")) && !f.get("keyword").equals(data.getString("keyword_id"))
					|| chosen(f.get("employee_pky")) && !f.get("employee_pky").equals(employee)
					|| chosen(f.get("department_id")) && !f.get("department_id").equals(department)
					|| chosen(f.get("status")) && !f.get("status").equals(data.getString("event_status"))
					|| !empty(f.get("urgent")) && !f.get("urgent").equals(data.getString("urgent"))
					|| !empty(word) && !data.getString("title").contains(word) && !data.getString("description").contains(word)) {
				continue;
			}
			if (chosen(f.get("days"))) {
				if (Math.abs(event.start - now) > Integer.parseInt(f.get("days")) * DAY) {
					continue;
				}
			} else if (isTime(f.get("from")) && event.start < Long.parseLong(f.get("from"))
					|| isTime(f.get("to")) && event.start > Long.parseLong(f.get("to"))) {
				continue;
			}
			found.add(event);
		}
		int perPage = Integer.parseInt(f.get("events_per_page"));
		int page = Integer.parseInt(f.get("page_index"));
		JSONArray events = new JSONArray();
		for (int i = (page - 1) * perPage; i < Math.min(found.size(), page * perPage); i++) {
			events.put(json(found.get(i), null));
		}
		return new JSONObject().put("events", events).put("total_events", found.size())
				.put("total_pages", (found.size() + perPage - 1) / perPage);
	}

	private JSONObject json(Event event, String user) throws JSONException {
		JSONObject json = new JSONObject(event.data.toString()).put("from", format(EVENT_TIME, event.start))
				.put("to", format(EVENT_TIME, event.end));
		json.remove("creator_pky");
		if (user != null) {
			int unread = 0;
			for (JSONObject note : event.notes) {
				if (!seenNotes(user).contains(note.getString("note_id"))) {
					unread++;
				}
			}
			json.put("unread", String.valueOf(unread));
		}
		return json;
	}

	private JSONObject addNote(Event event, String employeePky, String content) throws JSONException {
		JSONObject note = new JSONObject().put("note_id", "N" + mCounter++).put("employee_pky", employeePky)
				.put("keyword_id", event.data.getString("keyword_id")).put("content", content)
				.put("time", format("yyyy-MM-dd HH:mm", System.currentTimeMillis()));
		event.notes.add(note);
		return note;
	}

	private JSONObject addPicture(Event event, String extName, long time) throws JSONException {
		long second = time / 1000 * 1000;
		JSONObject picture = new JSONObject().put("attachmentPky", String.valueOf(mCounter++)).put("extName", extName)
				.put("uploadTime", format(EVENT_TIME, second)).put("stamp", format("yyyyMMddHHmmss", second));
		event.pictures.add(picture);
		event.data.put("attachment", "1");
		return picture;
	}

	private Set<String> tracked(String employeePky) {
		if (!mTracked.containsKey(employeePky)) {
			mTracked.put(employeePky, new LinkedHashSet<String>());
		}
		return mTracked.get(employeePky);
	}

	private Set<String> seenNotes(String employeePky) {
		if (!mSeenNotes.containsKey(employeePky)) {
			mSeenNotes.put(employeePky, new LinkedHashSet<String>());
		}
		return mSeenNotes.get(employeePky);
	}

	private static JSONObject error(int error, int detail, String message) throws JSONException {
		return new JSONObject().put("error", error).put("error_detail", detail).put("message", message);
	}

	/** A filter that is set and not "all". */
	private static boolean chosen(String value) {
		return !empty(value) && !value.equals("0") && !value.equals("所有");
	}

	private static boolean isTime(String value) {
		return !empty(value) && value.matches("\\d+");
	}

	private static boolean empty(String value) {
		return value == null || value.length() == 0;
	}

	private static String format(String pattern, long time) {
		return new SimpleDateFormat(pattern, Locale.US).format(new java.util.Date(time));
	}

	static String md5(String text) {
		return S3Server.md5(text.getBytes());
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
