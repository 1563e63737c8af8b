/*
 * These tests drive MainActivity's login form through the AppHarness helpers against the harness's
 * mServer, then check toasts, the started intent, row counts in the app's database and the
 * ServerApis static session fields. The database from DatabaseHelper.getInstance, the preferences
 * and the ServerApis statics are shared by the whole process. Steps later in a test therefore see
 * what earlier logins stored. The keep-me-logged-in and session tests build several MainActivity
 * instances one after another, and each one reads what the previous login left behind.
 */
package com.lanvizo.smartboss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.gcm.GCMRegistrar;
import com.lanvizo.smartboss.app.api.ServerApis;
import com.lanvizo.smartboss.app.data.DatabaseHelper;
import com.lanvizo.smartboss.app.utils.Utils;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 4: log in, keep me logged in, register, session expiry. */
public class LoginTest extends AppHarness {

	/**
	 * Counts all rows of a table, fetched by getAll with a null second argument, in the
	 * application's database.
	 */
	private static int rows(String table) {
		return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getAll(table, null).getCount();
	}

	@Test
	public void emptyFieldGivesToastAndSendsNothing() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With an empty password the form must refuse before doing anything else: the expected
		// toast appears and started returns null, so no screen was opened.
		submitLogin(main, EMAIL, "");
		assertEquals("column empty,please check again...", ShadowToast.getTextOfLatestToast());
		assertNull(started(main));
	}

	@Test
	public void loginDownloadsTheDataAndOpensTheList() throws Exception {
		login();
		// These counts are the rows the login download writes for the server's current data, so
		// changing that data changes them.
		assertEquals(4, rows("employee"));
		assertEquals(2, rows("department"));
		assertEquals(3, rows("event_type"));
		assertEquals(7, rows("event_status"));
		assertEquals(4, rows("keyword"));
		assertEquals(2, rows("track_events"));
		// today, tomorrow and in five days, of the user and of colleagues; last week's are left out
		assertEquals(6, rows("event_ticket"));
		// After login the employee key and the site host live in static ServerApis fields, and the
		// company name lives in preferences.
		assertEquals(PKY, ServerApis.mEmployeePky);
		assertEquals("site1.hrportal.example", ServerApis.mSiteFqdn);
		assertEquals("蘭維佐科技", Utils.getPreference(RuntimeEnvironment.getApplication(), "company_name"));
	}

	@Test
	public void wrongPasswordShowsTheServerMessageAndKeepsTheForm() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		submitLogin(main, EMAIL, "wrong-password");
		// The server's refusal arrives asynchronously, so the test polls until any toast exists
		// before comparing its text with errorcode_011.
		waitFor("the toast", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals(main.getString(R.string.errorcode_011), ShadowToast.getTextOfLatestToast());
		assertNull(started(main));
		// Still finding the login button shows that the form stayed on screen.
		assertNotNull(main.findViewById(R.id.btn_login));
	}

	@Test
	public void keepMeLoggedInLogsInWithoutTheFormUntilUnticked() throws Exception {
		final MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		((CheckBox) first.findViewById(R.id.cb_login_keeplogin)).setChecked(true);
		submitLogin(first, EMAIL, PASSWORD);
		waitForStart(first);

		// A second launch must show no form and start SlideListview on its own.
		final MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull("no form", second.findViewById(R.id.btn_login));
		assertEquals(SlideListview.class.getName(), waitForStart(second).getComponent().getClassName());

		// the next day, with no answer from the office: the form, with the stored account
		Utils.setLastDownloadDate(first, "");
		// Clearing the last download date makes the next launch download again, and moving the
		// stored company fqdn to another host makes that download get no answer.
		ContentValues offline = new ContentValues();
		offline.put("fqdn", "offline.hrportal.example");
		DatabaseHelper.getInstance(first).update("company", offline, null);
		// The form is shown only after the failed download, so the test waits for btn_login to
		// appear.
		final MainActivity noAnswer = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("the form", new Callable<Boolean>() {
			public Boolean call() {
				return noAnswer.findViewById(R.id.btn_login) != null;
			}
		});
		assertEquals(EMAIL, ((EditText) noAnswer.findViewById(R.id.et_login_email_address)).getText().toString());
		assertEquals(noAnswer.getString(R.string.no_network_ability), ShadowToast.getTextOfLatestToast());

		// the form of a logged-out user, with the box unticked before logging in
		ServerApis.resetData(first);
		final MainActivity third = Robolectric.buildActivity(MainActivity.class).setup().get();
		CheckBox box = (CheckBox) third.findViewById(R.id.cb_login_keeplogin);
		assertTrue(box.isChecked());
		box.setChecked(false);
		submitLogin(third, EMAIL, PASSWORD);
		waitForStart(third);
		MainActivity fourth = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull("the form", fourth.findViewById(R.id.btn_login));
	}

	@Test
	public void registerOpensTheWebPage() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The register button must start an ACTION_VIEW intent for the product's web page.
		main.findViewById(R.id.btn_login_register).performClick();
		Intent intent = started(main);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.product.example", intent.getDataString());
	}

	@Test
	public void anEndedSessionLogsInAgainAndRetriesTheCall() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((CheckBox) main.findViewById(R.id.cb_login_keeplogin)).setChecked(true);
		submitLogin(main, EMAIL, PASSWORD);
		Intent listIntent = waitForStart(main);
		// The session id is kept so the test can prove that getServerData replaced it after
		// endSessions.
		String ssid = ServerApis.mSsid;
		mServer.endSessions();
		// With the session ended, getServerData called with an empty argument must log in again by
		// itself and still return 0.
		assertEquals(0, MainActivity.getServerData(main, ""));
		assertNotEquals(ssid, ServerApis.mSsid);
		// the push registration that the login started, sent on an ended session
		mServer.endSessions();
		// The push registration runs only after the session ended a second time, so a true entry
		// for the device's token shows that the call was retried.
		runStartedServices();
		assertTrue(mServer.tokens().get(GCMRegistrar.getRegistrationId(main)));

		// a stored password that no longer matches: three tries, then code 6 and the app's dialog
		mServer.setPassword(PKY, "changed");
		mServer.endSessions();
		// The list is rebuilt from the intent the first login started, so its refresh runs with
		// the stored, now wrong, password.
		SlideListview list = Robolectric.buildActivity(SlideListview.class, listIntent).setup().get();
		shadowOf(list).clickMenuItem(R.string.menu_refresh);
		waitForDialog(list.getString(R.string.no_network_ability));
	}
}
