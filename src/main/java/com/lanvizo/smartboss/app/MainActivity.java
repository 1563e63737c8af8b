/*
 * Runs the login screen and the first data download. onCreate resets shared static state, then
 * either starts ApiTask at once when an earlier login and the keep-login box are both stored, or
 * shows the login form. ApiTask logs in with the form values through ServerApis, or skips the
 * login call on auto-login. It then calls getServerData, which chains several ServerApis downloads
 * and stops at the first non-zero error code. onPostExecute opens SlideListview with request code
 * 1 on success, and onActivityResult finishes this activity when that screen returns.
 */
package com.lanvizo.smartboss.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lanvizo.smartboss.app.api.ServerApis;
import com.lanvizo.smartboss.app.data.DatabaseHelper;
import com.lanvizo.smartboss.app.utils.CommonUtilities;
import com.lanvizo.smartboss.app.utils.Utils;
import com.google.android.gcm.GCMRegistrar;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	/**
	 * When true and keep-login is unchecked, the form is prefilled with fixed sample values
	 * instead of the stored account.
	 */
	private boolean isTest = false;
	private EditText mEtEmailAddress, mEtPassword;
	private ImageButton mIBtnLogin,mIBtnRegister;
	private CheckBox mCheckBox;

	/**
	 * Set in onCreate when the stored login is reused. ApiTask reads it to skip the progress
	 * dialog and the login call, and onPostExecute clears it when that attempt fails.
	 */
	private boolean isAutoLogin = false;
	private AlertDialog mAlertDialog;
	/**
	 * A new ApiTask is made for every attempt, because an AsyncTask instance can execute only
	 * once.
	 */
	private ApiTask mLogin;
	/**
	 * Shared between the UI thread and ApiTask: doInBackground sets it and onPostExecute clears
	 * it.
	 */
	private boolean isRunning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Utils.readPreference(MainActivity.this);

		// For slider list view, clean mGcmMessage
		// Put Current viewpager item =1
		CommonUtilities.mGcmMessage = null;
		Utils.CurrentViewPagerItem = Utils.ChildLayout.PERSONAL;
		Utils.isDisplayNotification = Utils.getBooleanPreference(
				MainActivity.this, "show_notification");

		Log.i("Utils", "start login page");

		/* Create alert dialog if network disconnect */
		mAlertDialog = new AlertDialog.Builder(MainActivity.this)
				.setMessage(
						getResources().getString(R.string.no_network_ability))
				.setCancelable(true)
				.setPositiveButton(
						getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The auto-login path never sets a layout, so confirming builds
								// the form here and refills it the same way as the manual branch
								// of onCreate.
								setContentView(R.layout.activity_main);
								findView();
								if (Utils.isAutoLoginChecked(MainActivity.this)) {
									mEtEmailAddress.setText(Utils
											.getPreference(MainActivity.this,
													"account"));
									mEtPassword.setText(Utils.getPreference(
											MainActivity.this,
											"password"));
								} else if (isTest) {
									mEtEmailAddress
											.setText("test.user@mail.example");
									mEtPassword.setText("TEST_PASSWORD");
								}

							}
						}).create();

		// Auto-login needs both an earlier login and the keep-login box; either one alone shows
		// the form.
		if (Utils.isLoginBefore(MainActivity.this)
				&& Utils.isAutoLoginChecked(MainActivity.this)) {
			isAutoLogin = true;
			// isRunning is set inside doInBackground, so a second task started before the first
			// reaches the background thread is not caught by this check.
			if (isTaskRunning()) { // There is a running task, let them run.
			} else {
				mLogin = new ApiTask(MainActivity.this);
				mLogin.execute("");
			}
		} else {
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			setContentView(R.layout.activity_main);
			findView();

			if (Utils.isAutoLoginChecked(MainActivity.this)) {
				mEtEmailAddress.setText(Utils.getPreference(
						MainActivity.this, "account"));
				mEtPassword.setText(Utils.getPreference(MainActivity.this,
						"password"));
			} else if (isTest) {
				mEtEmailAddress.setText("test.user@mail.example");
				mEtPassword.setText("TEST_PASSWORD");
			}
			
		}

	}

	private boolean isTaskRunning() {
		return isRunning;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Must follow every setContentView(activity_main), because the fields and listeners are bound
	 * to the views of the layout just inflated. It is reached from onCreate, from the network
	 * dialog and from a failed login.
	 */
	private void findView() {
		mEtEmailAddress = (EditText) findViewById(R.id.et_login_email_address);
		mEtPassword = (EditText) findViewById(R.id.et_login_password);
		mIBtnLogin = (ImageButton) findViewById(R.id.btn_login);
		mIBtnRegister = (ImageButton) findViewById(R.id.btn_login_register);
		mCheckBox = (CheckBox) findViewById(R.id.cb_login_keeplogin);

		mIBtnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isEmptyEmailorPassword()) {
					Toast.makeText(MainActivity.this,
							"column empty,please check again...",
							Toast.LENGTH_LONG).show();
				} else {
					if (isTaskRunning()) { // There is a running task, let the
											// finish.
					} else {
						mLogin = new ApiTask(MainActivity.this);
						mLogin.execute("");
					}
				}
			}
		});
		// The stored state is applied before the listener is attached, so this setChecked does not
		// write the preference back.
		mCheckBox.setChecked(Utils.isAutoLoginChecked(MainActivity.this));
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					// The status is stored as the string "true" when checked and as an empty
					// string when unchecked.
					Utils.setCheckBoxStatus(MainActivity.this, "true");
					Log.d("chk", "This checkbox is: checked");
				} else {
					Utils.setCheckBoxStatus(MainActivity.this, "");
					Log.d("chk", "This checkbox is: unchecked");
				}
			}
		});
		mIBtnRegister.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse("http://www.product.example"));
				startActivity(myIntent);	
			}
			});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 comes only from startSlideListActivity, so when the list screen returns,
		// the login screen closes instead of showing again.
		switch (requestCode) {
		case 1:
			finish();
			break;
		}
	}

	/**
	 * True when either field is blank. Only the login button checks this, and the auto-login path
	 * never calls it.
	 */
	protected boolean isEmptyEmailorPassword() {
		return (TextUtils.isEmpty(mEtEmailAddress.getEditableText().toString()) || TextUtils
				.isEmpty(mEtPassword.getEditableText().toString()));
	}

	/**
	 * Downloads the data the list screen needs, one call after another: employee, config,
	 * department, keyword, track events and events. Each call runs only while every earlier one
	 * returned 0, and the first non-zero code is returned. For example, if getDepartment returns
	 * 3, the keyword, track-event and event calls are skipped and 3 is returned. The last download
	 * date is saved only when every step succeeds.
	 */
	public static int getServerData(Context context, String event_id) {
		String site_id = ServerApis.mSite_id;
		String ssid = ServerApis.mSsid;
		String employee_pky = ServerApis.mEmployeePky;
		// Builds the start of today as an ISO 8601 date, a fixed T00:00:00 time and the zone
		// suffix; it is sent only with the event request.
		String timestamp = Utils.getTodaysDateInISO8601() + "T00:00:00"
				+ Utils.getTimeZone();
		JSONObject employeeJobj = new JSONObject();
		/* Get site fqdn and employee pky */

		Cursor cursor = DatabaseHelper.getInstance(context).getAll(
				"company", null);
		// Only the first company row is read. Its employee_pky replaces the value taken from
		// ServerApis above and is written back to ServerApis and to the preferences.
		if (cursor != null && (cursor.getCount() > 0)) {
			cursor.moveToFirst();
			String site_fqdn = cursor.getString(cursor
					.getColumnIndex("fqdn"));
			employee_pky = cursor.getString(cursor
					.getColumnIndex("employee_pky"));
			ServerApis.mEmployeePky = employee_pky;
			ServerApis.mSiteFqdn = site_fqdn;
			Utils.setPreference(context, "site_fqdn",
					ServerApis.mSiteFqdn);
			Utils.setPreference(context, "employee_pky",
					employee_pky);

		}
		cursor.close();
		try {
			employeeJobj.putOpt("site_id", site_id);
			employeeJobj.putOpt("ssid", ssid);
		} catch (JSONException e) {
			Log.e("Utils", "getServerData  getEmployee : JSONException");
			e.printStackTrace();

		}
		int errorcode = ServerApis.getInstance().getEmployee(context, employeeJobj);
		if (errorcode == 0) {
			// Selects the employee row whose employee_pky equals the quoted value, and stores the
			// department_id of its first row as a preference.
			String where = "'" + employee_pky + "' = employee_pky";
			cursor = DatabaseHelper.getInstance(context).getAll(
					"employee", where);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			String department_id = cursor.getString(cursor
					.getColumnIndex("department_id"));
			cursor.close();
			Utils.setPreference(context,
					"department_id", department_id);
		}

		JSONObject jobj = new JSONObject();
		// Read again after getEmployee, so the later requests carry the current ServerApis.mSsid
		// and not the value captured at the top.
		ssid = ServerApis.mSsid;

		try {
			jobj.put("site_id", site_id);
			jobj.put("ssid", ssid);
		} catch (JSONException e) {
			Log.w("Utils", "Monitor getLeaves : JSONException");
			e.printStackTrace();
		}
		if (errorcode == 0) {
			errorcode = ServerApis.getInstance()
					.getConfig(context, jobj);
		}
		if (errorcode == 0) {
			errorcode = ServerApis.getInstance()
					.getDepartment(context, jobj);
		}

		if (errorcode == 0) {
			errorcode = ServerApis.getInstance().getKeyword(context,
					jobj);
		}

		if (errorcode == 0) {
			try {
				// employee_pky is added only for the track-event request and removed afterwards,
				// so jobj again holds only site_id and ssid.
				jobj.put("employee_pky", employee_pky);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			errorcode = ServerApis.getInstance().getTrackEvents(
					context, jobj);
			jobj.remove("employee_pky");
		}
		if (errorcode == 0) {
			JSONObject eventJobj = new JSONObject();

			try {
				eventJobj.putOpt("site_id", site_id);
				eventJobj.putOpt("employee_pky", employee_pky);
				// The event request always sends department_id "-1". It adds event_id only when
				// one is given, and the login flow passes an empty string.
				eventJobj.putOpt("department_id", "-1");
				eventJobj.putOpt("ssid", ssid);
				eventJobj.put("timestamp", timestamp);

				if (!TextUtils.isEmpty(event_id)) {
					eventJobj.putOpt("event_id", event_id);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			errorcode = ServerApis.getInstance().getEvent(
					context, eventJobj);
		}
		// success
		if (errorcode == 0) {
			// The auto-login path compares this date with today to decide whether to download
			// again.
			Utils.setLastDownloadDate(context, Utils.getTodaysDate());
		}
		return errorcode;
	}

	/**
	 * Start slider list view.
	 */
	private void startSlideListActivity() {
		// Refreshes the home-screen widget before the list opens. The list is started for result
		// with code 1, and the pending transition is set to 0, 0 so the switch shows no animation.
		Utils.updateWidget(MainActivity.this);
		Intent intent = new Intent();
		// Set intent from main activity to slide list view.
		intent.setClass(MainActivity.this, SlideListview.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(intent, 1);

		this.overridePendingTransition(0, 0);
	}

	/**
	 * Runs one login or auto-login attempt. mServerConnectResult starts at -1, is set in
	 * doInBackground and is read in onPostExecute, which returns null as its result.
	 */
	private class ApiTask extends AsyncTask<String, String, String> {
		private Context mContext;
		private ProgressDialog mProgressDialog;
		private int mServerConnectResult = -1;

		public ApiTask(Context context) {
			mContext = context;
			// Built on the UI thread when the task is created, and shown only by onPreExecute for
			// a manual login.
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage("Login...");
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(true);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// When the task is cancelled, isRunning is never cleared, so no further login can start
			// from this screen.
			if (isCancelled()) {
				Log.i("Utils", "got canceled");
			} else {
				if (mServerConnectResult == 0) {
					// Register GCM registerID
					final String regId = GCMRegistrar.getRegistrationId(mContext);
					// An empty registration id means the device is not yet registered, so
					// registration is requested. Otherwise only the server-side registration state
					// is logged.
					if (regId.equals("")) {
						GCMRegistrar.register(mContext, "YOUR_GCM_SENDER_ID");
					} else {
						// Device is already registered on GCM, check server.
						if (GCMRegistrar.isRegisteredOnServer(mContext)) {
							// Skips registration.
							Log.d("Utils", "already registered");
						} else {
							Log.d("Utils", "not registered");
						}
					}
					// Also set on the auto-login path that skipped the download because today's
					// data was already fetched.
					Utils.setLastDownloadDate(mContext, Utils.getTodaysDate());

					startSlideListActivity();
				} else if (mServerConnectResult == ServerApis.ERRORCODE_SESSION_ID_ERROR) {
					mAlertDialog.show();

				} else {

					Toast toast = Toast.makeText(mContext,
							ServerApis.mErrorMessage, Toast.LENGTH_LONG);
					toast.show();

					// Code 4, or any failure of an auto-login, which has no layout yet, drops
					// auto-login and shows the form with the saved account and an empty password.
					if (mServerConnectResult == ServerApis.ERRORCODE_LOGIN_ERROR_ACCOUNT_ALLOW || isAutoLogin) {
						isAutoLogin = false;
						setContentView(R.layout.activity_main);
						findView();
						mEtEmailAddress.setText(Utils.getPreference(mContext,
								"account"));
						mEtPassword.setText("");

					}
				}
				// Reached only when the task was not cancelled.
				isRunning = false;
				Log.e("Utils", "error is " + mServerConnectResult);
				super.onPostExecute(result);
			}
		}

		@Override
		protected void onPreExecute() {
			// Auto-login has no form on screen, so it shows no progress dialog.
			if (!isAutoLogin) {
				mProgressDialog.show();
			}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Set on the background thread, so the flag becomes true only once the task actually
			// starts running.
			isRunning = true;
			
			if (!isAutoLogin) {
				// Lowercasing with Locale.ENGLISH keeps the result the same whatever the device
				// language, for example under Turkish dotted and dotless i rules.
				ServerApis.mEmailAddress = mEtEmailAddress.getEditableText()
						.toString().toLowerCase(Locale.ENGLISH);

				JSONObject jobj = new JSONObject();
				try {
					jobj.put("ssid", ServerApis.mSsid);
					jobj.put("email", ServerApis.mEmailAddress);
					jobj.put("password", mEtPassword
							.getEditableText().toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}

				mServerConnectResult = ServerApis.getInstance().login(
						MainActivity.this, jobj);

				// Credentials are saved only when keep-login is checked and the login returned 0.
				// The account is stored lowercased, and the password as typed.
				if (Utils.isAutoLoginChecked(mContext)) {
					if (mServerConnectResult == 0) {
						Utils.setPreference(
								mContext,
								"password",
								mEtPassword.getEditableText()
										.toString());
						Utils.setPreference(
								mContext,
								"account",
								mEtEmailAddress.getEditableText()
										.toString().toLowerCase(Locale.ENGLISH));
					}
				}

				// Login success, download server data
				if (mServerConnectResult == 0) {
					// Runs only after a successful login, and its code replaces the login result.
					mServerConnectResult = getServerData(MainActivity.this, "");
				}
			} else {
				// Auto-login skips the login call. It downloads only when the last download date
				// is not today; otherwise it reports 0, so a second start on the same day goes
				// straight to the list.
				if (!Utils.getLastDownloadDate(mContext).contentEquals(
						Utils.getTodaysDate())) {
					mServerConnectResult = getServerData(MainActivity.this, "");
				} else {
					mServerConnectResult = 0;
				}
			}
			return null;
		}

	}
}
