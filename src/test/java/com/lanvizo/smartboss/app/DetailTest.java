/*
 * Tests the event detail screen end to end: each test logs in with the seed account through
 * AppHarness, opens a Detailview from a list row or a built intent, and waits on the main looper
 * until background loading fills the notes and attachments layouts. Assertions then read the
 * views, the intents the screen started and the records held by mServer. Changes to the server,
 * such as addNote, are made before the refresh or the new detail that must fetch them. Because
 * both layouts interleave items with separators, the helpers count and index children in steps of
 * two.
 */
package com.lanvizo.smartboss.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvizo.smartboss.app.utils.Utils;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.S3Server;

/** Jobs 7, 8 and 9: the event detail, leaving a note, an event's pictures. */
public class DetailTest extends AppHarness {

	/**
	 * Waits for an exact child count of notes times two, so three notes means six children. Too
	 * many notes keeps the wait going until it times out, just as too few does.
	 */
	static void waitForNotes(final Detailview detail, final int notes) throws Exception {
		waitFor(notes + " notes", new Callable<Boolean>() {
			public Boolean call() {
				// each note is followed by a divider
				return ((LinearLayout) detail.findViewById(R.id.ll_detail_coleague_comment)).getChildCount() == notes * 2;
			}
		});
	}

	/**
	 * Four children means two pictures, each with its trailing space. The layout is returned so
	 * that callers can take a thumbnail at an even index.
	 */
	static LinearLayout waitForPictures(Detailview detail) throws Exception {
		final LinearLayout pictures = (LinearLayout) detail.findViewById(R.id.ll_detail_attachment);
		waitFor("the thumbnails", new Callable<Boolean>() {
			public Boolean call() {
				// each picture is followed by a space
				return pictures.getChildCount() == 4;
			}
		});
		return pictures;
	}

	/**
	 * Doubles the index to skip the dividers, so note 2 is child 4.
	 */
	static View note(Detailview detail, int index) {
		return ((LinearLayout) detail.findViewById(R.id.ll_detail_coleague_comment)).getChildAt(index * 2);
	}

	@Test
	public void theDetailShowsTheEventItsOwnerAndItsNotes() throws Exception {
		// Row 0 of the personal page is event E101, the same event that addNote targets further
		// down.
		final Detailview detail = openDetail(Utils.ChildLayout.PERSONAL, 0);
		assertEquals("拜訪", ListTest.text(detail.getWindow().getDecorView(), R.id.tv_detail_type));
		assertEquals("進行中", ListTest.text(detail.getWindow().getDecorView(), R.id.tv_detail_status));
		assertEquals("拜訪台北商行", ListTest.text(detail.getWindow().getDecorView(), R.id.tv_detail_target));
		assertEquals("台北商行", ListTest.text(detail.getWindow().getDecorView(), R.id.tv_detail_customer));
		assertEquals("王小明", ListTest.text(detail.getWindow().getDecorView(), R.id.tv_detail_name));

		waitForNotes(detail, 2);
		assertEquals("資料已備妥", ListTest.text(note(detail, 0), R.id.tv_note_message));
		assertEquals("陳美玲", ListTest.text(note(detail, 0), R.id.tv_note_name));
		assertEquals(View.VISIBLE, note(detail, 0).findViewById(R.id.iv_detail_note_newmsg).getVisibility());

		// Each button's intent is taken off the started-activity queue before the next button is
		// pressed, so the intent read after the email button is the mail one and not the dial one.
		detail.findViewById(R.id.btn_detail_call).performClick();
		Intent dial = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0912345678", dial.getDataString());
		detail.findViewById(R.id.btn_detail_email).performClick();
		Intent mail = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { EMAIL }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// with the pictures in, the content is taller than the screen: new notes raise the banner
		waitForPictures(detail);
		mServer.addNote("E101", "1003", "客戶改到下午");
		shadowOf(detail).clickMenuItem(R.string.menu_refresh);
		waitForNotes(detail, 3);
		TextView banner = (TextView) detail.findViewById(R.id.tv_detial_newmsg);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("有3則新留言", banner.getText().toString());
		assertEquals("客戶改到下午", ListTest.text(note(detail, 2), R.id.tv_note_message));
		assertEquals(View.VISIBLE, note(detail, 2).findViewById(R.id.iv_detail_note_newmsg).getVisibility());

		// Exit only finishes the detail, and the null check shows that it starts no list screen to
		// return to.
		detail.findViewById(R.id.btn_detail_exit).performClick();
		assertTrue(detail.isFinishing());
		assertNull("the list is still there", shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void aDetailOpenedBeforeTheClosedOneIsDestroyedGetsItsNotes() throws Exception {
		// Both detail instances are built from one list intent, so they show the same event, E101.
		SlideListview list = login();
		ListTest.page(list, Utils.ChildLayout.PERSONAL).performItemClick(null, 0, 0);
		Intent intent = shadowOf(list).getNextStartedActivity();
		ActivityController<Detailview> closed = Robolectric.buildActivity(Detailview.class, intent).setup();
		waitForNotes(closed.get(), 2);
		closed.get().findViewById(R.id.btn_detail_exit).performClick();
		// The note is added after the first instance is closed, so only the second instance can
		// show a third note.
		mServer.addNote("E101", "1003", "客戶改到下午");
		// The second instance is set up while the first still exists, and the first is destroyed
		// only afterwards. The second must still reach three notes even though the older instance
		// goes through teardown while it is loading.
		Detailview again = Robolectric.buildActivity(Detailview.class, intent).setup().get();
		closed.pause().stop().destroy();
		waitForNotes(again, 3);
	}

	@Test
	public void anOwnerWithoutPhoneOrMailGivesNothingToCall() throws Exception {
		// Row 2 of the colleague page has an owner with neither phone nor mail. One null check
		// covers both buttons, because neither button queues an intent.
		Detailview detail = openDetail(Utils.ChildLayout.COLLEAGUE, 2);
		assertEquals("客戶教育訓練", ListTest.text(detail.getWindow().getDecorView(), R.id.tv_detail_target));
		detail.findViewById(R.id.btn_detail_call).performClick();
		detail.findViewById(R.id.btn_detail_email).performClick();
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void aNoteIsStoredAndTheDetailComesBackWithIt() throws Exception {
		// Row 1 of the personal page is E102, which starts with no notes, so the stored note is at
		// index 0.
		Detailview detail = openDetail(Utils.ChildLayout.PERSONAL, 1);
		detail.findViewById(R.id.btn_detail_message).performClick();
		AlertDialog quick = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(quick.isShowing());
		quick.findViewById(R.id.tv_qm_leave_message).performClick();
		Message message = Robolectric.buildActivity(Message.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		((EditText) message.findViewById(R.id.et_message_note)).setText("明天見");
		message.findViewById(R.id.btn_message_send).performClick();

		// After sending, Message starts a fresh Detailview, and that one must show the new note
		// under the logged-in employee's name.
		Detailview again = Robolectric.buildActivity(Detailview.class, waitForStart(message)).setup().get();
		waitForNotes(again, 1);
		assertEquals("明天見", ListTest.text(note(again, 0), R.id.tv_note_message));
		assertEquals("王小明", ListTest.text(note(again, 0), R.id.tv_note_name));
		JSONArray notes = mServer.event("E102").getJSONArray("notes");
		assertEquals("明天見", notes.getJSONObject(0).getString("content"));
		assertEquals(PKY, notes.getJSONObject(0).getString("employee_pky"));

		// The read option of the quick dialog posts a second note to the server, and the test
		// waits for the screen it starts before checking index 1.
		again.findViewById(R.id.btn_detail_message).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_qm_read).performClick();
		waitForStart(again);
		assertEquals("已讀", mServer.event("E102").getJSONArray("notes").getJSONObject(1).getString("content"));
	}

	@Test
	public void anEmptyNoteIsRefusedWithTheServersMessage() throws Exception {
		Detailview detail = openDetail(Utils.ChildLayout.PERSONAL, 1);
		// The Message screen is built directly, with the Event extra copied from the detail's
		// intent, which skips the quick dialog. Pressing send with the field untouched submits an
		// empty note.
		final Message message = Robolectric.buildActivity(Message.class,
				new Intent().putExtra("Event", detail.getIntent().getSerializableExtra("Event"))).setup().get();
		message.findViewById(R.id.btn_message_send).performClick();
		waitFor("the toast", new Callable<Boolean>() {
			public Boolean call() {
				// The toast must match the app's errorcode_118 string, and the server must still
				// hold zero notes for E102.
				return message.getString(R.string.errorcode_118).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(0, mServer.event("E102").getJSONArray("notes").length());
	}

	@Test
	public void thePicturesShowAndATapOpensTheLargeOne() throws Exception {
		final Detailview detail = openDetail(Utils.ChildLayout.PERSONAL, 0);
		LinearLayout pictures = waitForPictures(detail);
		ImageView thumbnail = (ImageView) pictures.getChildAt(0);
		// The thumbnail is the first child, and its bitmap must be 120 pixels wide.
		assertEquals(120, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());

		thumbnail.performClick();
		Intent intent = shadowOf(detail).getNextStartedActivity();
		// Tapping a thumbnail asks for the file whose name ends in _l.png. The preview then loads
		// that file and is waited on until its bitmap is wider than 64 pixels.
		assertTrue(intent.getStringExtra("name").endsWith("_l.png"));
		PreviewPicture preview = Robolectric.buildActivity(PreviewPicture.class, intent).setup().get();
		final ImageView large = (ImageView) preview.findViewById(R.id.preview_image);
		waitFor("the large picture", new Callable<Boolean>() {
			public Boolean call() {
				return ((BitmapDrawable) large.getDrawable()).getBitmap().getWidth() > 64;
			}
		});
	}

	@Test
	public void aThumbnailThatCantBeFetchedOffersARetry() throws Exception {
		// S3Server is emptied before the detail opens, so the thumbnail fetch fails and the app
		// shows a dialog with that title.
		S3Server.clear();
		openDetail(Utils.ChildLayout.PERSONAL, 0);
		waitFor("the retry dialog", new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog.isShowing() && "附件下載失敗".equals(shadowOf(dialog).getTitle().toString());
			}
		});
	}
}
