package com.lanvizo.smartboss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.amazonaws.demo.s3uploader.Constants;
import com.lanvizo.smartboss.app.component.CheckableImageButton;
import com.lanvizo.smartboss.app.component.ImageCache;
import com.lanvizo.smartboss.app.data.DatabaseHelper;
import com.lanvizo.smartboss.app.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.S3Server;

/** Jobs 10 to 13: add an event, check-in, customers, pictures. */
public class AddEventTest extends AppHarness {

	private SlideListview mList;
	private Intent mAddIntent;

	AddEvent openAddEvent() throws Exception {
		mList = login();
		mList.findViewById(R.id.btn_slide_add).performClick();
		mAddIntent = shadowOf(mList).getNextStartedActivity();
		return Robolectric.buildActivity(AddEvent.class, mAddIntent).setup().get();
	}

	static Spinner spinner(Activity activity, int id) {
		return (Spinner) activity.findViewById(id);
	}

	static void select(Activity activity, int id, int position) {
		spinner(activity, id).setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void setTitle(AddEvent add, String title) {
		((EditText) add.findViewById(R.id.et_event_titile)).setText(title);
	}

	/** Taps save and waits until the form closes with its result. */
	static void saveAndWait(final AddEvent add) throws Exception {
		add.findViewById(R.id.btn_addevent_save).performClick();
		waitFor("the form to close", new Callable<Boolean>() {
			public Boolean call() {
				return add.isFinishing();
			}
		});
	}

	/** The event the server stored last. */
	JSONObject savedEvent(AddEvent add) throws Exception {
		return mServer.event(shadowOf(add).getResultIntent().getStringExtra("event_id"));
	}

	@Test
	public void theFormOffersTheDownloadedChoicesAndSavesTheEvent() throws Exception {
		AddEvent add = openAddEvent();
		assertEquals(3, spinner(add, R.id.spinner_type).getCount());
		assertEquals("拜訪", spinner(add, R.id.spinner_type).getItemAtPosition(0));
		assertEquals(3, spinner(add, R.id.spinner_status).getCount());
		assertEquals(4, spinner(add, R.id.spinner_customer).getCount());
		assertEquals("業務部", spinner(add, R.id.spinner_addevent_department).getSelectedItem());
		assertEquals("王小明", spinner(add, R.id.spinner_addevent_employee).getSelectedItem());
		select(add, R.id.spinner_type, 1);
		assertEquals(2, spinner(add, R.id.spinner_status).getCount());
		assertEquals("籌備中", spinner(add, R.id.spinner_status).getItemAtPosition(0));

		String start = ((Button) add.findViewById(R.id.btn_starttime_time)).getText().toString();
		String end = ((Button) add.findViewById(R.id.btn_endtime_time)).getText().toString();
		assertEquals(0, Integer.parseInt(start.substring(3)) % 10);
		assertEquals((Integer.parseInt(start.substring(0, 2)) + 2) % 24, Integer.parseInt(end.substring(0, 2)));

		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		add.findViewById(R.id.btn_starttime_date).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		add.findViewById(R.id.btn_starttime_time).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(14, 0);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("16:00", ((Button) add.findViewById(R.id.btn_endtime_time)).getText().toString());

		select(add, R.id.spinner_type, 0);
		select(add, R.id.spinner_status, 1);
		select(add, R.id.spinner_customer, 2);
		add.findViewById(R.id.tv_addevent_status).performClick();
		add.findViewById(R.id.tv_event_urgent_status).performClick();
		setTitle(add, "新產品簡報");
		((EditText) add.findViewById(R.id.et_event_remark)).setText("帶樣品");
		saveAndWait(add);

		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		assertTrue(shadowOf(add).getResultIntent().getBooleanExtra("refresh", false));
		JSONObject event = savedEvent(add);
		assertEquals("新產品簡報", event.getString("title"));
		assertEquals("1", event.getString("type"));
		assertEquals("進行中", event.getString("event_status"));
		assertEquals("503", event.getString("keyword_id"));
		assertEquals("1", event.getString("urgent"));
		assertEquals(PKY, event.getString("employee_pky"));
		assertEquals(PKY, event.getString("creator_pky"));
		assertEquals("帶樣品", event.getString("description"));
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		assertEquals(day.format(tomorrow.getTime()) + " 14:00:00", event.getString("from"));
		assertEquals(day.format(tomorrow.getTime()) + " 16:00:00", event.getString("to"));

		shadowOf(mList).receiveResult(mAddIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		waitFor("the list with the new event", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ListTest.page(mList, Utils.ChildLayout.PERSONAL).getAdapter().getCount() == 4;
			}
		});
	}

	@Test
	public void saveChecksTheTitleTheTypesAndTheNetwork() throws Exception {
		AddEvent add = openAddEvent();
		add.findViewById(R.id.btn_addevent_save).performClick();
		assertEquals(add.getString(R.string.add_event_check_title), message(ShadowAlertDialog.getLatestAlertDialog()));

		setTitle(add, "沒有網路");
		ConnectivityManager connectivity = (ConnectivityManager) add.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		add.findViewById(R.id.btn_addevent_save).performClick();
		assertEquals(add.getString(R.string.network_default_message), message(ShadowAlertDialog.getLatestAlertDialog()));

		DatabaseHelper.getInstance(add).deleteAll("event_type");
		AddEvent untyped = Robolectric.buildActivity(AddEvent.class, add.getIntent()).setup().get();
		setTitle(untyped, "沒有類型");
		untyped.findViewById(R.id.btn_addevent_save).performClick();
		assertEquals(add.getString(R.string.add_event_check_type_and_status), message(ShadowAlertDialog.getLatestAlertDialog()));

		// a department with no employees, chosen as on a device, where an empty spinner selects nothing
		DatabaseHelper.getInstance(add).delete("employee", "department_id = '20'");
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		try {
			select(untyped, R.id.spinner_addevent_department, 1);
		} finally {
			System.clearProperty("robolectric.useRealSpinnerSelection");
		}
		assertEquals("工程部", spinner(untyped, R.id.spinner_addevent_department).getSelectedItem());
		assertEquals(0, spinner(untyped, R.id.spinner_addevent_employee).getCount());
	}

	static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	@Test
	public void checkInRanksNearbyCustomersAndMakesItsOwnTitleAndTimes() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// an add-event form left before the device had a fix, then the widget's check-in button
		SlideListview slide = login("meiling@hrportal.example", "mei5678");
		slide.findViewById(R.id.btn_slide_add).performClick();
		Robolectric.buildActivity(AddEvent.class, shadowOf(slide).getNextStartedActivity()).setup().pause().stop().destroy();
		Intent intent = new Intent(app, AddEvent.class).putExtra("action", "addevent")
				.putExtra("from_widget_back_to_slide_listview", "slidelistview")
				.putExtra("widget_action", MyWidgetProvider.WIDGET_ACTION_CHECK);
		final AddEvent add = Robolectric.buildActivity(AddEvent.class, intent).setup().get();
		assertEquals("打卡", spinner(add, R.id.spinner_type).getSelectedItem());
		assertEquals(android.view.View.GONE, add.findViewById(R.id.ll_addevent_title).getVisibility());
		assertEquals(android.view.View.GONE, add.findViewById(R.id.ll_addevent_fourth2eight).getVisibility());

		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(25.0336);
		here.setLongitude(121.5658);
		shadowOf(locationManager).simulateLocation(here);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("信義小舖", spinner(add, R.id.spinner_customer).getItemAtPosition(0));
		assertEquals("台北商行", spinner(add, R.id.spinner_customer).getItemAtPosition(1));

		long before = System.currentTimeMillis() / 1000 * 1000;
		add.findViewById(R.id.btn_addevent_save).performClick();
		Intent list = waitForStart(add);
		assertEquals(SlideListview.class.getName(), list.getComponent().getClassName());
		final String eventId = list.getStringExtra("event_id");
		JSONObject event = mServer.event(eventId);
		assertEquals("陳美玲打卡上班", event.getString("title"));
		assertEquals("1002", event.getString("employee_pky"));
		assertEquals("3", event.getString("type"));
		assertEquals("502", event.getString("keyword_id"));
		assertEquals("25.0336", event.getString("latitude"));
		assertEquals(event.getString("from"), event.getString("to"));
		long from = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(event.getString("from")).getTime();
		assertTrue(from >= before && from <= System.currentTimeMillis());

		final SlideListview opened = Robolectric.buildActivity(SlideListview.class, list).setup().get();
		waitFor("the check-in on her own page", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				for (int i = 0; i < ListTest.page(opened, Utils.ChildLayout.PERSONAL).getCount(); i++) {
					if (eventId.equals(ListTest.eventId(opened, Utils.ChildLayout.PERSONAL, i))) {
						return true;
					}
				}
				return false;
			}
		});
	}

	@Test
	public void theCustomerSearchNarrowsTheListOrAddsANewName() throws Exception {
		AddEvent add = openAddEvent();
		searchCustomer(add, "信義");
		assertEquals(1, spinner(add, R.id.spinner_customer).getCount());
		assertEquals("信義小舖", spinner(add, R.id.spinner_customer).getItemAtPosition(0));

		searchCustomer(add, "大安診所");
		AlertDialog noMatch = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("搜尋無結果", String.valueOf(shadowOf(noMatch).getTitle()));
		noMatch.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, spinner(add, R.id.spinner_customer).getCount());
		assertEquals("大安診所", spinner(add, R.id.spinner_customer).getSelectedItem());

		setTitle(add, "初次拜訪");
		saveAndWait(add);
		// a new customer on the server, beside the seed's 501 to 504
		assertTrue(Integer.parseInt(savedEvent(add).getString("keyword_id")) > 504);
	}

	private static void searchCustomer(AddEvent add, String word) {
		add.findViewById(R.id.btn_addevent_addcustomer).performClick();
		AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) search.findViewById(R.id.et_plus_dialog)).setText(word);
		search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Photos on the device, in its media store. */
	static File[] takePhotos(int count) throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		dir.mkdirs();
		File[] photos = new File[count];
		for (int i = 0; i < count; i++) {
			photos[i] = new File(dir, "photo" + i + ".png");
			FileOutputStream out = new FileOutputStream(photos[i]);
			out.write(S3Server.picture(800, 600, i));
			out.close();
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DISPLAY_NAME, photos[i].getName());
			values.put(MediaStore.Images.Media.DATE_TAKEN, 1000L * i);
			values.put(MediaStore.Images.Media.DATA, photos[i].getAbsolutePath());
			RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		return photos;
	}

	/** Opens the gallery from the form, marks the first photos and goes back with them. */
	static void pickPhotos(AddEvent add, int count) throws Exception {
		add.findViewById(R.id.btn_addevent_gallery).performClick();
		Intent intent = shadowOf(add).getNextStartedActivity();
		PhotoGallery gallery = Robolectric.buildActivity(PhotoGallery.class, intent).setup().get();
		GridView grid = (GridView) gallery.findViewById(R.id.sdcard);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < count; i++) {
			((ViewGroup) grid.getChildAt(i)).getChildAt(0).performClick();
		}
		gallery.findViewById(R.id.btn_addpicture_cancel).performClick();
		shadowOf(add).receiveResult(intent, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
	}

	@Test
	public void picturesArePickedPreviewedAndUploadedInTwoSizes() throws Exception {
		takePhotos(4);
		AddEvent add = openAddEvent();
		add.findViewById(R.id.btn_addevent_gallery).performClick();
		Intent intent = shadowOf(add).getNextStartedActivity();
		final PhotoGallery gallery = Robolectric.buildActivity(PhotoGallery.class, intent).setup().get();
		final GridView grid = (GridView) gallery.findViewById(R.id.sdcard);
		waitFor("the thumbnails in the memory cache", new Callable<Boolean>() {
			public Boolean call() {
				return grid.getChildCount() == 4 && ImageCache.getInstance().getBitmapFromMemCache(idOf(grid, 0)) != null;
			}
		});
		assertNotNull(ImageCache.getInstance().getBitmapFromDiskCache(idOf(grid, 0)));
		for (int i = 0; i < 4; i++) {
			((ViewGroup) grid.getChildAt(i)).getChildAt(0).performClick();
		}
		int marked = 0;
		for (int i = 0; i < 4; i++) {
			marked += ((CheckableImageButton) ((ViewGroup) grid.getChildAt(i)).getChildAt(1)).isChecked() ? 1 : 0;
		}
		assertEquals(3, marked);

		// the camera adds its photo to the media store
		gallery.findViewById(R.id.btn_addpicture_camera).performClick();
		Intent capture = shadowOf(gallery).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		File shot = new File(((android.net.Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shot.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(shot);
		out.write(S3Server.picture(800, 600, 1));
		out.close();
		shadowOf(gallery).receiveResult(capture, Activity.RESULT_OK, null);
		android.database.Cursor images = gallery.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				null, null, null, null);
		assertEquals(5, images.getCount());
		images.close();

		gallery.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(add).receiveResult(intent, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
		LinearLayout strip = (LinearLayout) add.findViewById(R.id.ll_preview_picture);
		assertEquals(7, strip.getChildCount());

		// the preview drops one
		strip.getChildAt(1).performClick();
		Intent previewIntent = shadowOf(add).getNextStartedActivity();
		PreviewPicture preview = Robolectric.buildActivity(PreviewPicture.class, previewIntent).setup().get();
		preview.findViewById(R.id.btn_delete_picture).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ((HashMap<?, ?>) shadowOf(preview).getResultIntent().getSerializableExtra("map")).size());
		shadowOf(add).receiveResult(previewIntent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
		assertEquals(5, strip.getChildCount());

		setTitle(add, "現場照片");
		saveAndWait(add);
		JSONObject event = savedEvent(add);
		assertEquals("1", event.getString("attachment"));
		JSONArray pictures = event.getJSONArray("pictures");
		assertEquals(2, pictures.length());
		for (int i = 0; i < pictures.length(); i++) {
			String name = "site1/" + Utils.MD5(pictures.getJSONObject(i).getString("stamp")
					+ pictures.getJSONObject(i).getString("attachmentPky"));
			assertNotNull(S3Server.get(Constants.getPictureBucket(), name + "_l.png"));
			assertNotNull(S3Server.get(Constants.getPictureBucket(), name + "_s.png"));
		}
	}

	static String idOf(GridView grid, int position) {
		android.database.Cursor cursor = (android.database.Cursor) grid.getAdapter().getItem(position);
		return cursor.getString(0);
	}

	/**
	 * Saves an event with a picture while S3 can't be reached, or after the photo's file is gone,
	 * answers the retry dialog, waits.
	 */
	AddEvent failUploadThenAnswer(int button, boolean photoGone) throws Exception {
		File photo = takePhotos(1)[0];
		AddEvent add = openAddEvent();
		pickPhotos(add, 1);
		setTitle(add, "現場照片");
		if (photoGone) {
			photo.delete();
		} else {
			S3Server.stop();
		}
		try {
			add.findViewById(R.id.btn_addevent_save).performClick();
			waitForTitle("上傳圖片失敗");
		} finally {
			if (!photoGone) {
				S3Server.start();
			}
		}
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		waitForFinish(add);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		return add;
	}

	@Test
	public void aFailedUploadOffersARetryAndYesUploadsAgain() throws Exception {
		AddEvent add = failUploadThenAnswer(DialogInterface.BUTTON_POSITIVE, false);
		JSONArray pictures = savedEvent(add).getJSONArray("pictures");
		assertEquals(1, pictures.length());
		assertNotNull(S3Server.get(Constants.getPictureBucket(), "site1/" + Utils.MD5(pictures.getJSONObject(0)
				.getString("stamp") + pictures.getJSONObject(0).getString("attachmentPky")) + "_s.png"));
	}

	@Test
	public void aFailedUploadAndNoDropsTheAttachments() throws Exception {
		AddEvent add = failUploadThenAnswer(DialogInterface.BUTTON_NEGATIVE, false);
		assertEquals("0", savedEvent(add).getString("attachment"));
		assertEquals(0, savedEvent(add).getJSONArray("pictures").length());
	}

	@Test
	public void aPhotoGoneBeforeTheSaveOffersTheRetryAndTheAppGoesOn() throws Exception {
		AddEvent add = failUploadThenAnswer(DialogInterface.BUTTON_NEGATIVE, true);
		assertEquals("0", savedEvent(add).getString("attachment"));
	}

	static void waitForTitle(final String title) throws Exception {
		waitFor("the dialog " + title, new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
			}
		});
	}

	static void waitForFinish(final Activity activity) throws Exception {
		waitFor("the screen to close", new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}
}
