package com.lanvizo.smartboss.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import com.lanvizo.smartboss.app.api.ServerApis;
import com.lanvizo.smartboss.app.component.GPS;
import com.lanvizo.smartboss.app.data.DatabaseHelper;
import com.lanvizo.smartboss.app.service.TrackEventService;
import com.lanvizo.smartboss.app.utils.CommonUtilities;
import com.lanvizo.smartboss.app.utils.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.OfficeServer;

/**
 * Runs the app under Robolectric against the stand-ins in stubs/, each test as a fresh process
 * would: the app's static state is cleared and the office server is back to its seed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

	static final String EMAIL = "ming@hrportal.example";
	static final String PASSWORD = "ming1234";
	static final String PKY = "1001";

	protected OfficeServer mServer;

	@Before
	public void startFresh() throws Exception {
		// Sets every non-final reference static in these classes to null, so each test starts from
		// the state of a new process. Primitive statics are skipped because Field.set(null, null)
		// on one throws IllegalArgumentException, so they are reset by hand below.
		clearStatics(DatabaseHelper.class, Detailview.class, MyWidgetProvider.class, GPS.class);
		deleteAll(new File("sdcard"));
		// The chained assignment leaves all four fields as empty strings, not null.
		ServerApis.mSsid = ServerApis.mSalt = ServerApis.mSite_id = ServerApis.mSiteFqdn = "";
		ServerApis.mEmployeePky = ServerApis.mCheckBox = ServerApis.mErrorMessage = "";
		// Primitive statics, which clearStatics does not reach.
		Utils.isUserGuideShown = Utils.isSlideListviewRunningBefore = false;
		Utils.mTrackEvent.clear();
		Utils.CurrentViewPagerItem = 1;
		CommonUtilities.mGcmMessage = null;
		TrackEventService.mTask = null;
		mServer = OfficeServer.start();
	}

	/**
	 * Lets the test's background tasks, and the tasks they start, finish on the serial executor
	 * that AsyncTask runs them on, so that none of them reaches into the next test.
	 */
	@After
	public void finishTasks() throws Exception {
		// Each round queues a marker behind every task already on the serial executor, and the
		// marker runs only after they finish. A task started from a finished one lands behind that
		// marker, so three rounds drain three generations of tasks.
		for (int round = 0; round < 3; round++) {
			final CountDownLatch done = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
				public void run() {
					done.countDown();
				}
			});
			// Idling the main looper here runs the onPostExecute callbacks of the finished tasks,
			// and these may queue the next generation.
			waitFor("the background tasks", new Callable<Boolean>() {
				public Boolean call() {
					return done.getCount() == 0;
				}
			});
		}
	}

	private static void clearStatics(Class<?>... classes) throws Exception {
		for (Class<?> c : classes) {
			for (Field field : c.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
	}

	private static void deleteAll(File file) {
		File[] children = file.listFiles();
		// listFiles gives null for a plain file or a missing path, so the loop does nothing.
		// Children go first because File.delete fails on a non-empty directory.
		for (int i = 0; children != null && i < children.length; i++) {
			deleteAll(children[i]);
		}
		file.delete();
	}

	/**
	 * Runs the main looper, its clock moving on, until the condition holds; background tasks run on
	 * their own threads.
	 */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// A real-time limit of 30 seconds. fail throws, which ends the loop.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Each pass moves the looper clock on by 50 ms, so delayed messages fire without real
			// waiting. The sleep below gives the background threads time to run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Runs the main looper until a dialog with that message shows. */
	static void waitForDialog(final String message) throws Exception {
		waitFor("the dialog " + message, new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog.isShowing()
						&& String.valueOf(shadowOf(dialog).getMessage()).equals(message);
			}
		});
	}

	/** The activity that the given one started last, or null. */
	static Intent started(Activity activity) {
		// Only peeks, so the intent stays queued for waitForStart to take.
		return shadowOf(activity).peekNextStartedActivity();
	}

	/** Waits until the activity starts another one, and returns its intent. */
	static Intent waitForStart(final Activity activity) throws Exception {
		waitFor("a new screen from " + activity.getClass().getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				return started(activity) != null;
			}
		});
		// Takes the intent off the queue, so the next wait sees only a later start.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Runs the services the app started, as the device would. */
	static void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// Only these two services are run. Any other intent is taken off the queue and
			// dropped.
			if (intent.getComponent().getClassName().equals(GCMIntentService.class.getName())) {
				Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
			} else if (intent.getComponent().getClassName().equals(TrackEventService.class.getName())) {
				// Flags 0 and start id 1, as for a first start.
				Robolectric.buildService(TrackEventService.class, intent).create().startCommand(0, 1);
			}
		}
	}

	/** Fills MainActivity's form and taps the login button. */
	static void submitLogin(MainActivity main, String email, String password) {
		((EditText) main.findViewById(R.id.et_login_email_address)).setText(email);
		((EditText) main.findViewById(R.id.et_login_password)).setText(password);
		main.findViewById(R.id.btn_login).performClick();
	}

	/** Logs in through the form with the seed account and opens the list it starts. */
	SlideListview login() throws Exception {
		return login(EMAIL, PASSWORD);
	}

	/** Logs in through the form with that account and opens the list it starts. */
	SlideListview login(String email, String password) throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		submitLogin(main, email, password);
		// The list is built from the intent that the login actually started, with its extras.
		return Robolectric.buildActivity(SlideListview.class, waitForStart(main)).setup().get();
	}

	/** Logs in and taps the row of the page, as the user opens a detail. */
	Detailview openDetail(int whichPage, int position) throws Exception {
		SlideListview list = login();
		ListTest.page(list, whichPage).performItemClick(null, position, position);
		// The intent that the row tap queued on the list.
		return Robolectric.buildActivity(Detailview.class, shadowOf(list).getNextStartedActivity()).setup().get();
	}

	/** What the device reports as the screen on top, as Utils.logout asks it. */
	static void setTopActivity(Class<?> activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), activity);
		ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.ACTIVITY_SERVICE);
		// Replaces the running tasks with this one task.
		shadowOf(manager).setTasks(Collections.singletonList(task));
	}
}
