/*
 * Lets the user write a note about one event, which arrives as the serializable "Event" extra. The
 * send button passes the typed text to a LeaveMessageTask for that event. The back button and the
 * back key both return to the detail view through Utils.backToDetailView. dispatchTouchEvent
 * watches every touch, and a tap without vertical movement above the bottom strip shows or hides
 * the exit bar.
 */
package com.lanvizo.smartboss.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.lanvizo.smartboss.app.component.LeaveMessageTask;
import com.lanvizo.smartboss.app.utils.Utils;

import java.io.Serializable;

public class Message extends Activity {
	private EditText mNoteContent;
	private ImageButton mSend, mBackEvent;
	private Serializable mSerialEvent;
	private LinearLayout mLl_detail_exitbar;
	/**
	 * These hold the Y positions of the last down event and the last up event, which are compared
	 * to tell a tap from a drag.
	 */
	private float pointDown, pointUp;
	// screen height
	private int mScreenHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message);
		Utils.checkPreference(this);
		// get screen height
		Display display = getWindowManager().getDefaultDisplay();
		mScreenHeight = display.getHeight();
		mLl_detail_exitbar = (LinearLayout) findViewById(R.id.ll_detail_exitbar);
		mNoteContent = (EditText) findViewById(R.id.et_message_note);
		mSend = (ImageButton) findViewById(R.id.btn_message_send);
		// Assumes the starting intent carries extras; the same event object is passed on when
		// sending and when going back.
		mSerialEvent = getIntent().getExtras().getSerializable("Event");
		mBackEvent = (ImageButton) findViewById(R.id.btn_message_back);

		Detailview.setEventview(this);
		Detailview.setNotesView(this);
		mBackEvent.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Back to detail view
				Utils.backToDetailView(false, Message.this, mSerialEvent);
			}
		});

		mSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new LeaveMessageTask(Message.this, mSerialEvent).execute(mNoteContent.getEditableText().toString());
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key opens the detail view and is still passed on to super, which also handles
		// it.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {// back key returns
															// to detail view
			Utils.backToDetailView(false, Message.this, mSerialEvent);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			pointUp = ev.getY();
			// A tap above the bottom of the screen toggles the exit bar
			if (pointUp <= (mScreenHeight * 14) / 15) {
				// Only an exact match counts, so any vertical drag between down and up leaves the
				// bar unchanged.
				if (pointUp == pointDown) {
					if (mLl_detail_exitbar.getVisibility() == View.INVISIBLE) {
						mLl_detail_exitbar.setVisibility(View.VISIBLE);
					} else {
						mLl_detail_exitbar.setVisibility(View.INVISIBLE);
					}
				}
			}

		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			pointDown = ev.getY();
		}
		// Every event still goes to super, so the views on screen receive it too.
		return super.dispatchTouchEvent(ev);
	}
	
}
