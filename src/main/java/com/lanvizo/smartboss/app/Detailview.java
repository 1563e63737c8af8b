/*
 * Shows one event's details and its notes, reads them from the local database, and refreshes them
 * from the server in background tasks. onCreate takes the event from the intent (or a shared Utils
 * field), builds the layout, then follows one of three paths: a notification extra looks the event
 * up via getGCMAction, a refresh extra starts a notes download, or cached data is drawn at once
 * and a download follows. Drawing uses loadNotes to fill the static note vectors from the
 * event_notes table, then setEventview and setNotesView to fill the static views. GetEventTask
 * fetches a missing event and then its notes, while GetNotes fetches notes only; on success each
 * redraws through the same three steps. When the screen is destroyed, every loaded note is written
 * back with is_checked 0.
 */
package com.lanvizo.smartboss.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvizo.smartboss.app.api.ServerApis;
import com.lanvizo.smartboss.app.component.CheckableImageButton;
import com.lanvizo.smartboss.app.component.Event;
import com.lanvizo.smartboss.app.component.GetAttachment;
import com.lanvizo.smartboss.app.component.LeaveMessageTask;
import com.lanvizo.smartboss.app.component.ObservableScrollView;
import com.lanvizo.smartboss.app.component.ProcessListener;
import com.lanvizo.smartboss.app.component.ScrollViewListener;
import com.lanvizo.smartboss.app.component.TrackEventOnClickListener;
import com.lanvizo.smartboss.app.data.DatabaseHelper;
import com.lanvizo.smartboss.app.utils.CommonUtilities;
import com.lanvizo.smartboss.app.utils.Utils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class Detailview extends Activity {

  private static final String TAG = "detail";
  
  /**
   * The event, the note vectors and the detail views are static, so they outlive a single activity
   * instance and are shared by the static setEventview and setNotesView; they are cleared only
   * through releaseObject, which runs only after a back navigation, and only by mCurrent.
   */
  private static Event mEvent; 

  /** The detail screen created last, which owns the static data and the notes download. */
  private static Detailview mCurrent;
 
  private CheckableImageButton mBtnTrackEvent;
  private ImageButton mIBtn_message, mIBtn_exit,mIBtn_call,mIBtn_email;
  private TextView mTv_newmsg;
  private LinearLayout mLl_detail_contact,mLl_detail_exitbar, mDetailContent;
  
  /**
   * Screen width in pixels; setUILayout derives the contact bar, spacer and banner sizes from it.
   */
  private int mScreenWidth;

  /** 信件內容*/
  private static Vector<String> mNoteName, mNoteTime, mNoteMessage, mNoteId;
  private static Vector<Integer> mNoteIsChecked;
  
  private static LinearLayout mLl_attachment, mLl_notes;
  private static TextView mTv_type, mTv_remark, mTv_status, mTv_target,
          mTv_customer, mTv_starttime, mTv_endtime, mTv_name;
  
  /**
   * Shared date formatter whose pattern puts the AM/PM marker beside a 24-hour hour; setEventview
   * needs it non-null.
   */
  private static SimpleDateFormat format;
  
  /**
   * JSON request body for both tasks; their onPreExecute writes site_id, ssid, employee_pky and
   * event_id into it before doInBackground sends it to ServerApis.getNotes.
   */
  private JSONObject obj = new JSONObject();
  /**
   * Filled by getUserData from the employee table and read by the call and email buttons after
   * checkPhone and checkEmail.
   */
  private static String mPhone, mEmail;
  /**
   * Static so that only one notes download runs at a time; every place that starts one checks for
   * null first, and the field is reset to null when the task finishes or mCurrent is destroyed.
   */
  private static GetNotes mGetNotes;
  private Serializable mSerialEvent;
  /**
   * Non-null while a GetEventTask is running; getGCMAction starts a new one only when this is
   * null, and onPostExecute resets it.
   */
  private GetEventTask mGetEvent;
  private static ObservableScrollView mScrollView;
  /**
   * Created in onCreate and passed to each GetAttachment so that a failed attachment download can
   * open the retry dialog.
   */
  private static ProcessListener mListener;
  private AlertDialog mReDownLoadAttachmentDialog, mQuickMessageDialog;
  /**
   * mQuickMessageView is inflated once in setQuickMessage and reused as the content of the
   * quick-message dialog.
   */
  private View mQuickMessageView, mSpaceView;
  /**
   * mIsRunning is set on the worker thread by GetNotes and cleared in its onPostExecute;
   * isReleaseObject is set only by backToSlideListview and lets onDestroy free the static data.
   */
  private boolean mIsRunning = false, isReleaseObject = false;
  public String mEventId;
  /**
   * Measured height of the last note row, refreshed on each scroll to decide when the new-message
   * banner can hide.
   */
  private static int mLastNoteHeight;
  /**
   * Session-id error dialog from Utils, shown when a task returns ERRORCODE_SESSION_ID_ERROR.
   */
  private AlertDialog mAlertDialog;
  /**
   * Number of notes with is_checked == 1, recounted from zero by each loadNotes and shown in the
   * banner text.
   */
  private int mNewMsgCount;
  @SuppressLint("HandlerLeak")
  private Handler mHandler = new Handler() {
  	
  	@Override
  	public void handleMessage(android.os.Message msg) {
  		super.handleMessage(msg);
  		
  		switch (msg.what) {
			case 0 :
					new GetAttachment(Detailview.this, mEvent.getCommonId(), mLl_attachment, mListener).execute("");
				break;
			case 1 :
				// isFinishing keeps the dialog off a closing screen; isShowing stops a second
				// failure from stacking another copy.
				if (!isFinishing() && !mReDownLoadAttachmentDialog.isShowing() ) {
					mReDownLoadAttachmentDialog.show();
				}
				break;
			case 2 :
				Toast.makeText(Detailview.this, ServerApis.mErrorMessage, Toast.LENGTH_LONG).show();
				break;
			default :
				break;
			}
  }
  };
  
  float pointDown = 0;
  
  float pointUp;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Utils.checkPreference(Detailview.this);
    // Makes this instance the owner of the static data; onDestroy of an earlier detail screen then
    // returns without releasing anything.
    mCurrent = this;
    
    // Only a failure (isDone false) reaches the handler; a successful attachment download needs no
    // follow-up.
    mListener = new ProcessListener() {
			
			@Override
			public void ProcessingResult(boolean isDone) {
				if (! isDone) {
					mHandler.sendEmptyMessage(1);
				}
			}
		};
		// Retry dialog for attachments: the positive button posts message 0 to start the download
		// again, and the negative button only dismisses it.
		mReDownLoadAttachmentDialog = new AlertDialog.Builder(this)
		.setTitle("附件下載失敗").setMessage("是否重新下載附件")
		.setPositiveButton("是", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mHandler.sendEmptyMessage(0);
			}
		}).setNegativeButton("否", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		}).create();
    
    mAlertDialog = Utils.popSessionIdErrorDialog(this);
    // Must come before every findViewById in setUILayout, setEventview and the lines below.
    setContentView(R.layout.detailview);
    
    // The event has to be read from the intent before setVariables, because setVariables only
    // creates an empty Event when none was loaded.
    getIntentEvent(getIntent());
    
    // Rebuilds the static vectors and formatter if releaseObject nulled them when an earlier
    // screen closed.
    setVariables();
    
    // Reads mEvent for the track button's tag and checked state, so the event must already be
    // loaded.
    setUILayout();
    
    setQuickMessage();
    
    mDetailContent = (LinearLayout) findViewById(R.id.ll_detail_content);
    mScrollView = (ObservableScrollView) findViewById(R.id.osv_detail_content);
    // Hides the new-message banner once the last note comes into view. Example: content 2000 px,
    // viewport 800 px, so totalHeight is 1200; with a 300 px last note, scrolling to y = 901 gives
    // 1201 > 1200 and the banner hides.
    ScrollViewListener scrollViewListener = new ScrollViewListener() {
			
			@Override
			public void onScrollChanged(ObservableScrollView scrollView, int x,
					int y, int oldx, int oldy) {
				
				// With at least one note there are at least two children (row plus divider), so
				// the index count - 2 is valid.
				if (mLl_notes != null && mLl_notes.getChildCount() > 0) {
				  int totalHeight = (mScrollView.getChildAt(0).getHeight() - mScrollView.getHeight());
				  // each note is followed by a divider, so the last note is the second-to-last child
				  mLastNoteHeight = mLl_notes.getChildAt(mLl_notes.getChildCount() -2).getMeasuredHeight();
				  if (mLastNoteHeight + y > totalHeight) {
						mTv_newmsg.setVisibility(View.INVISIBLE);
					}
				}
				
			}
		};
		mScrollView.setScrollViewListener(scrollViewListener);
		
    // A tap on the content toggles the exit bar; INVISIBLE keeps its space, so the layout does not
    // shift.
    mDetailContent.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mLl_detail_exitbar.getVisibility() == View.INVISIBLE) {
					mLl_detail_exitbar.setVisibility(View.VISIBLE);
				} else {
					mLl_detail_exitbar.setVisibility(View.INVISIBLE);
				}
				
			}
		});
    
    // Receives display-message broadcasts for as long as the screen exists; onDestroy unregisters
    // it.
    this.registerReceiver(mBroadcastReceiver, new IntentFilter("com.google.android.gcm.demo.app.DISPLAY_MESSAGE"));
    
    // A notification launch ("gcm" extra) finds the event in the database or on the server. A
    // refresh launch with true skips drawing the cached data and downloads notes for the given
    // event_id. Every other launch draws at once and then downloads.
    if (getIntent().hasExtra("gcm")) {
    	Utils.readPreference(this);
			getGCMAction(getIntent(), true);
		} else if (getIntent() != null && getIntent().hasExtra("refresh")) {
			if (getIntent().getBooleanExtra("refresh", false)) {
				String event_id = getIntent().getStringExtra("event_id");
	  		// The null check keeps a second notes download from starting while one is still
	  		// running.
	  		if (mGetNotes == null) {
	  			mGetNotes = new GetNotes(Detailview.this, event_id, true);
	  			mGetNotes.execute();
	  		}
			} else {
				setDetailView(this);
			}
		} else {
			setDetailView(this);
	
			updateNotes();
		}

    // Runs last because it attaches listeners to buttons that setUILayout looked up.
    setButtonAction();
  }
  
  /**
   * Uses the constructor that takes an event id, so mIsShowNewMsg stays false and no banner
   * appears after this download.
   */
  private void updateNotes() {
  	
  	if (mGetNotes == null) {
			mGetNotes = new GetNotes(Detailview.this, mEvent.getCommonId(), true);
			mGetNotes.execute();
		}
	}

	/**
	 * setEventview has to run before setNotesView because it assigns mLl_notes, which setNotesView
	 * clears and fills.
	 */
	private void setDetailView(Activity activity) {
    setEventview(activity);
    
    loadNotes(activity);
    setNotesView(activity);
  }


	/**
	 * The leave-message option opens the Message screen with the event and closes this one. The
	 * other two options each send their own label text as a quick reply through LeaveMessageTask.
	 */
	private void setQuickMessage() {

		mQuickMessageView = ((LayoutInflater) getSystemService
				(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.quick_message, null);
		TextView tvLeaveMessage = (TextView) mQuickMessageView.findViewById(R.id.tv_qm_leave_message);
		final TextView tvRead = (TextView) mQuickMessageView.findViewById(R.id.tv_qm_read);
		final TextView tvOk = (TextView) mQuickMessageView.findViewById(R.id.tv_qm_ok);
		
		tvLeaveMessage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismissDialog();
				Intent intent = new Intent();
				intent.setClass(Detailview.this, Message.class);
				// Also stored in Utils, which getIntentEvent falls back to when the intent carries
				// no event.
				Utils.mSerialEvent = mEvent;
				intent.putExtra("Event", Utils.mSerialEvent);
				startActivity(intent);
				// Finishes without setting isReleaseObject, so the static event and notes stay in
				// memory.
				finish();
			}
		});
		tvRead.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismissDialog();
				// The visible text of the tapped option becomes the message body.
				new LeaveMessageTask(Detailview.this, mEvent).execute(tvRead.getText().toString());
			}
		});
		tvOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismissDialog();
				new LeaveMessageTask(Detailview.this, mEvent).execute(tvOk.getText().toString());
			}
		});
	}
  
  /**
   * Does nothing when the dialog was never built or is already hidden.
   */
  private void dismissDialog() {
  	if (mQuickMessageDialog != null) {
			if (mQuickMessageDialog.isShowing()) {
				mQuickMessageDialog.dismiss();
			}
		}
  }

  @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// backToSlideListview finishes the screen; super still runs, so the default back handling
		// applies as well.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			backToSlideListview();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Each static is created only when it is null, so data left by an earlier detail screen
	 * carries over until releaseObject clears it.
	 */
	private void setVariables() {

    if (mNoteName == null) {
			mNoteName = new Vector<String>();
		}
    if (mNoteTime == null) {
			mNoteTime = new Vector<String>();
		}
    if (mNoteMessage == null) {
			mNoteMessage = new Vector<String>();
		}
    if (mNoteId == null) {
			mNoteId = new Vector<String>();
		}
    if (mNoteIsChecked == null) {
			mNoteIsChecked = new Vector<Integer>();
		}

    if (format == null) {
    	format = new SimpleDateFormat("yyyy.MM.dd aa HH:mm", Locale.getDefault());
		}

    // An empty Event appears only when the intent and the Utils fallback gave none.
    if (mEvent == null) {
			mEvent = new Event();
		}
  }

	/**
	 * Handles a notification opened while this screen is running; notes are then fetched without a
	 * progress dialog. getIntent still returns the launching intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		boolean isShowProgressDialog = false;
		getGCMAction(intent, isShowProgressDialog);
		
	}

	/**
	 * Expects the intent to carry extras; getExtras returns null otherwise.
	 */
	private void getIntentEvent(Intent intent) {
		
    mSerialEvent = intent.getExtras().getSerializable("Event");
    if (mSerialEvent == null) {
			mSerialEvent = Utils.mSerialEvent;
		}
    mEvent = (Event) mSerialEvent;
    
    // Clearing this flag makes backToSlideListview start the list screen, because nothing below
    // the widget launch holds it.
    if (intent.hasExtra("from_widget_back_to_slide_listview")) {
    	Utils.isSlideListviewRunningBefore = false;
		}
	}

	private void setButtonAction() {

    // The listener gets the event from the button's tag, which setUILayout sets.
    mBtnTrackEvent.setOnClickListener(new TrackEventOnClickListener(this));
    mTv_newmsg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mTv_newmsg.setVisibility(View.INVISIBLE);
			}
		});
    
    mIBtn_message.setOnClickListener(new View.OnClickListener() {
    	
    	@Override
    	public void onClick(View v) {

    		startQuickMessageDialog();
    	}
    });

    mIBtn_exit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				backToSlideListview();
			}
		});

    mIBtn_call.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ACTION_DIAL only opens the dialer with the number filled in; the user still has
				// to place the call.
				if (checkPhone()) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri
							.parse("tel:" + mPhone));
					startActivity(intent);
				} else {
					Log.i("detail", "not match");
	        return;
				}
			}
		});
    
    mIBtn_email.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sends a mail intent addressed to the employee's email, with the event title as
				// subject.
				if (checkEmail()) {
				
					Intent intent = new Intent();
	        String[] deliverTo = new String[] { mEmail };

	        intent.setAction(Intent.ACTION_SEND);
	        intent.setType("plain/text");
	        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, mEvent.getTitle());
	        intent.putExtra(Intent.EXTRA_EMAIL, deliverTo); 
	        startActivity(intent);
				} else {
					Log.i("detail", "not match");
					return;
				}
			}
		});
	}

	/**
	 * Built on first use around the prebuilt quick-message view; later taps show the same dialog
	 * again.
	 */
	protected void startQuickMessageDialog() {
		
		if (mQuickMessageDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(mQuickMessageView);
			builder.setCancelable(true);
			mQuickMessageDialog = builder.create();
		}
		
		mQuickMessageDialog.setCanceledOnTouchOutside(true);
		mQuickMessageDialog.show();
	}

	private void setUILayout() {
		
		Display screen = getWindowManager().getDefaultDisplay();
    mScreenWidth = screen.getWidth();
    mLl_detail_contact= (LinearLayout) findViewById(R.id.ll_detail_contact);
    // Height is 5/32 of the screen width; for example, 720 px gives 112 px.
    int contact_height = mScreenWidth*5/32;
    mLl_detail_contact.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,contact_height));
    
    mTv_name = (TextView) findViewById(R.id.tv_detail_name);
    mLl_detail_exitbar= (LinearLayout) findViewById(R.id.ll_detail_exitbar);
    mIBtn_call = (ImageButton) findViewById(R.id.btn_detail_call);
    mIBtn_email = (ImageButton) findViewById(R.id.btn_detail_email);
    mIBtn_message = (ImageButton) findViewById(R.id.btn_detail_message);
    mIBtn_exit = (ImageButton) findViewById(R.id.btn_detail_exit);
    mBtnTrackEvent = (CheckableImageButton) findViewById(R.id.btn_detail_track);
 	  // The tag carries the event to TrackEventOnClickListener; the checked state comes from the
 	  // "track_events" store.
 	  mBtnTrackEvent.setTag(mEvent);
 	  mBtnTrackEvent.setChecked(Utils.isTrackingEvent(Detailview.this, mEvent.getCommonId(), "track_events"));
 	  mTv_newmsg = (TextView) findViewById(R.id.tv_detial_newmsg);
 	  mSpaceView = findViewById(R.id.spaceview);
 	  
    int spaceview_height = contact_height;
    // Banner sizes for a 112 px bar: height (int)(112 * 0.65) = 72, width 216.
    int newmsg_height = (int) (contact_height * 0.65);
    int newmsg_width = newmsg_height * 3;
    mSpaceView.setLayoutParams(new LinearLayout.LayoutParams(
    		LinearLayout.LayoutParams.MATCH_PARENT, spaceview_height));
    mTv_newmsg.setVisibility(View.INVISIBLE);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(newmsg_width, newmsg_height);
    params.gravity = Gravity.CENTER;
    mTv_newmsg.setLayoutParams(params);
	}

	/**
	 * The event id comes from the "event" extra. If a local event_ticket row exists, the event is
	 * drawn from it, and an unread notification also triggers a notes download with the banner.
	 * Otherwise GetEventTask fetches the event. In both cases the notification rows are then
	 * marked read.
	 */
	private void getGCMAction(Intent intent, boolean isShowProgressDialog) {
		
		String eventId = intent.getStringExtra("event");
		// sqlLiteral quotes and escapes the id; for example, O'Neil becomes 'O''Neil' inside the
		// where clause.
		String where = sqlLiteral(eventId) + " = " + "event_id";
		Log.w(TAG, "where is " + where);
	  // When the extra is missing the default is 0, which is compared with UNREAD.
	  boolean isNeedUpdate = intent.getIntExtra("is_checked", 0) == Utils.GCMEntryStatus.UNREAD;
	  Cursor cursor = DatabaseHelper.getInstance(this).getAll("event_ticket", where);
	  
	  if (cursor.getCount() > 0) {
			loadDetailView(this, eventId);
			cursor.close();
			if (isNeedUpdate) {
				if (mGetNotes == null) {
					mGetNotes = new GetNotes(Detailview.this, isShowProgressDialog, true);
					mGetNotes.execute("");
				}
				
				showNewMsg(1, true, true);
			}
		} else {
			cursor.close();
	    if (mGetEvent == null) {
	    	mGetEvent = new GetEventTask(this, eventId);
	    	mGetEvent.execute("");
	    }
		}
		
	    updateGCMListTable(eventId);
	}

	/**
	 * Sets is_checked to READED on every notification row for this event.
	 */
	private void updateGCMListTable(String eventId) {
		ContentValues values = new ContentValues();
	  values.put("is_checked", Utils.GCMEntryStatus.READED);
	  String where = sqlLiteral(eventId) + " = " + "event";
	  DatabaseHelper.getInstance(this).update("notification", values, where);
	}

	/**
	 * Starts a notes download unless one is running; the flags choose whether to show the progress
	 * dialog and the new-message banner.
	 */
	private void showNewMsg(int x, boolean isShowProgressDialog, boolean isShowNewMsg)  {
		if (mGetNotes == null) {
			mGetNotes = new GetNotes(Detailview.this, isShowProgressDialog, isShowNewMsg);
			mGetNotes.execute("");
		}
	}

	/**
	 * Copies each matching row into the same Event, so the last row wins; with no rows, mEvent
	 * becomes an empty Event with no common id, which loadDetailView checks before drawing. The
	 * event type is always set to TRACK.
	 */
	private void loadEvent(Cursor cursor) {
		Event event = new Event();
    while (cursor.moveToNext()) {
      event.setTitle(cursor.getString(cursor.getColumnIndex("title")));
      event.setCommonId(cursor.getString(cursor.getColumnIndex("event_id")));
      event.setUrgent(cursor.getString(cursor.getColumnIndex("urgent")));
      event.setDescription(cursor.getString(cursor.getColumnIndex("description")));
      event.setEmployeePky(cursor.getString(cursor
              .getColumnIndex("employee_pky")));
      event.setEndTime(cursor.getLong(cursor.getColumnIndex("end_time")));
      event.setStartTime(cursor.getLong(cursor.getColumnIndex("start_time")));
      event.setStatus(cursor.getString(cursor.getColumnIndex("status")));
      event.setType(cursor.getString(cursor.getColumnIndex("type")));
      event.setKeyword(cursor.getString(cursor.getColumnIndex("keyword_id")));
      event.setEventType(Event.TRACK);
      event.setAttachment(cursor.getString(cursor.getColumnIndex("attachment")));
    }
    mEvent = event;
  }
  
  /**
   * Reflects mIsRunning, which the last GetNotes set and cleared.
   */
  private boolean isTaskRunning() {
  	return mIsRunning;
  }
  

  @Override
  protected void onResume() {
    // Shows the progress dialog again for a download that is still running; onPause hid it.
    super.onResume();
 
    if (mGetNotes != null) {
			mGetNotes.onResume();
		}
  }

  /**
   * Empties the five parallel vectors and refills them in row order from event_notes, so index i
   * in each one describes the same note.
   */
  private void loadNotes(Activity activity) {

    if (mNoteName.size() > 0) {
      mNoteName.clear();
      mNoteTime.clear();
      mNoteMessage.clear();
      mNoteId.clear();
      mNoteIsChecked.clear();
    }
    
    mNewMsgCount = 0;
    
    String where = sqlLiteral(mEvent.getCommonId()) + " = " + "event_id";
    Cursor cursor = DatabaseHelper.getInstance(this).getAll("event_notes", where);
    Log.w(TAG, where);
    while (cursor.moveToNext()) {
      mNoteId.add(cursor.getString(cursor.getColumnIndex("note_id")));
      mNoteIsChecked.add(cursor.getInt(cursor.getColumnIndex("is_checked")));
      // A stored is_checked of 1 marks a note as new; it is counted here and highlighted in
      // setNotesView.
      if (mNoteIsChecked.lastElement() == 1) {
				mNewMsgCount++;
			}
      // Maps the author's employee key to a display name.
      mNoteName.add(Utils.getPKYName(activity, cursor
        .getString(cursor.getColumnIndex("employee_pky"))));
      mNoteTime.add(cursor.getString(cursor.getColumnIndex("time")));
      mNoteMessage.add(cursor.getString(cursor.getColumnIndex("content")));
    }
    cursor.close();
    Log.w(TAG, "mNoteMessage size is" + mNoteMessage.size());
  }

  @Override
  protected void onPause() {
    super.onPause();
    Log.i("detail", "Detailview onPause");

    // Only a real finish marks this event's notifications as read, not a pause.
    if (isFinishing()) {
			
      updateGCMListStatus();
		}

    if (getIntent().hasExtra("gcm")) {
			Utils.isDisplayNotification = false;
		}
    
    if (mGetNotes != null) {
			// Hides the progress dialog while the screen is in the background.
			mGetNotes.onPause();
		}
  }
  
  @Override
  protected void onDestroy() {
  	super.onDestroy();
  	unregisterReceiver(mBroadcastReceiver);

  	// Clears the new mark on every loaded note, so they no longer show as new the next time the
  	// screen opens.
  	updateNoteStatus();
  	
  	// A detail screen opened before this one is destroyed keeps the static data and its download.
  	if (mCurrent != this) {
  		return;
  	}
  	mCurrent = null;
  	// Only a back navigation frees the static event and notes; exits such as opening the Message
  	// screen keep them.
  	if (isReleaseObject) {
  		releaseObject();
		}
    if (mGetNotes != null) {
    	// Cancels the running download and clears the field, so the next detail screen can start
    	// its own.
    	mGetNotes.cancel(true);
    	mGetNotes = null;
		}
  }

	/**
	 * Every unread row it finds triggers an update that sets all notification rows for this event
	 * to READED.
	 */
	private void updateGCMListStatus() {
    if (mEvent != null) {
      String where = sqlLiteral(mEvent.getCommonId()) + " = " + "event";
      Cursor cursor = DatabaseHelper.getInstance(this).getAll("notification", where);
      if (cursor != null) {
	      if (cursor.getCount() > 0) {
		      while (cursor.moveToNext()) {
		        if (cursor.getInt(cursor.getColumnIndex("is_checked")) == Utils.GCMEntryStatus.UNREAD) {
		          ContentValues values = new ContentValues();
		          values.put("is_checked", Utils.GCMEntryStatus.READED);
		          DatabaseHelper.getInstance(this).update("notification", values, where);
		        }
		      }
	      }
      }
      cursor.close();
    }
  }
  
  /**
   * Writes is_checked 0 for each note id loaded into mNoteId.
   */
  private void updateNoteStatus() {
  	if (mNoteId != null) {
			for (int i = 0; i < mNoteId.size(); i++) {
	      ContentValues values = new ContentValues();
	      values.put("is_checked", 0);
	      String where = sqlLiteral(mNoteId.get(i)) + " = " + "note_id";
	      DatabaseHelper.getInstance(this).update("event_notes", values, where);
	    }
		}
  }
  
	/**
	 * Reacts only to broadcasts for the event on screen and clears the stored push message. If
	 * SlideListview does not report the event as new, it downloads notes with the banner but no
	 * dialog, and marks the notification read.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String event_id = intent.getStringExtra("event");
			if (event_id.contentEquals(mEvent .getCommonId())) {
				CommonUtilities.mGcmMessage = null;
				if (! SlideListview.isNewEvent(event_id, context)) {
					showNewMsg(1, false, true);
					updateGCMListTable(event_id);
				}
			}
		}
	};

/**
 * Static so tasks and other screens can redraw with any activity. It reads mEvent and format, so
 * both must be set, and mTv_name must already be looked up. It also loads the contact data and may
 * start an attachment download.
 */
public static void setEventview(Activity activity) {
  	

    mLl_attachment = (LinearLayout) activity.findViewById(R.id.ll_detail_attachment);
    mLl_notes = (LinearLayout) activity.findViewById(R.id.ll_detail_coleague_comment);
    mTv_type = (TextView) activity.findViewById(R.id.tv_detail_type);
    mTv_remark = (TextView) activity.findViewById(R.id.tv_detail_remark);
    mTv_status = (TextView) activity.findViewById(R.id.tv_detail_status);
    mTv_target = (TextView) activity.findViewById(R.id.tv_detail_target);
    mTv_customer = (TextView) activity.findViewById(R.id.tv_detail_customer);
    mTv_starttime = (TextView) activity.findViewById(R.id.tv_detail_starttime);
    mTv_endtime = (TextView) activity.findViewById(R.id.tv_detail_endtime);

    mTv_remark.setAutoLinkMask(Linkify.ALL);
    String description = "";
    if (!TextUtils.isEmpty(mEvent.getDescription())) {
      // Encoding and decoding with the same charset gives back the text as stored; if the charset
      // were rejected, the remark would stay empty.
      try {
		description = URLDecoder.decode(
		  URLEncoder.encode(mEvent.getDescription(), "UTF-8"), "UTF-8");
      } catch (UnsupportedEncodingException e) {
		e.printStackTrace();
      }
    }
    mTv_remark.setText(description);
    String type = Utils.getType(activity, mEvent.getType(), mEvent
      .getEventType());
    mTv_type.setText(type);
    mTv_status.setText(mEvent.getStatus());
    mTv_target.setText(mEvent.getTitle());
    mTv_customer.setText(Utils.getKeyword(activity, mEvent.getKeyword()));
    mTv_starttime.setText(format.format(new Date(mEvent.getStartTime())));
    mTv_endtime.setText(format.format(new Date(mEvent.getEndTime())));
    getUserData(mEvent.getEmployeePky(), activity);
    // An urgent value containing "0" gets the normal status background; any other value, such as
    // "1", gets the urgent one.
    if (mEvent.getUrgent().contains("0")) {
      mTv_status.setBackgroundResource(R.drawable.bg_textview_normal_status);
    } else {
      mTv_status.setBackgroundResource(R.drawable.bg_textview_urgent_status);
    }
    mTv_name.setText(Utils.getName(activity, mEvent.getEmployeePky()));
    // For this one type label, the author's name is put before the title; mTv_name was set just
    // above.
    if (type.contentEquals("打卡")) {
      mTv_target.setText(mTv_name.getText() + mEvent.getTitle());
    } else {
      mTv_target.setText(mEvent.getTitle());
    }

    if (!TextUtils.isEmpty(mEvent.getAttachment())) {
    	  // An attachment flag of "1" starts the download into mLl_attachment; a failure goes
    	  // through mListener to the retry dialog.
    	  if (mEvent.getAttachment().contentEquals("1")) {
	      new GetAttachment(activity, mEvent.getCommonId(), mLl_attachment, mListener).execute("");
      } 
    }
  }

  
  /**
   * Rebuilds the note list from scratch, adding each note row followed by a 1 px black divider;
   * the scroll listener relies on these two children per note. It reads the five vectors at the
   * same index, so they must have equal length, as loadNotes keeps them.
   */
  public static void setNotesView(Activity activity) {
  	Log.i("detail", "setNotesView");

    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mLl_notes.removeAllViews();
    for (int i = 0; i < mNoteMessage.size(); i++) {

      View view = inflater.inflate(R.layout.lsititem_note, (ViewGroup) activity.getCurrentFocus()
        , false);
      TextView name = (TextView) view.findViewById(R.id.tv_note_name);
      TextView time = (TextView) view.findViewById(R.id.tv_note_time);
      TextView message = (TextView) view.findViewById(R.id.tv_note_message);
      ImageView ic_newmsg = (ImageView) view.findViewById(R.id.iv_detail_note_newmsg);

      if (mNoteIsChecked.get(i) == 1) {
				ic_newmsg.setVisibility(View.VISIBLE);
				LinearLayout layoutTime = (LinearLayout) view.findViewById(R.id.ll_note_name_and_time_background);
				layoutTime.setBackgroundResource(R.color.detail_item_unread_background);
				LinearLayout layoutMessage = (LinearLayout) view.findViewById(R.id.ll_note_message_background);
				layoutMessage.setBackgroundResource(R.color.detail_item_unread_background);
			} else {
				ic_newmsg.setVisibility(View.INVISIBLE);
			}

      message.setAutoLinkMask(Linkify.ALL);
      String notemessage = "";
      if (!TextUtils.isEmpty(mNoteMessage.get(i))) {
		try {
			// Turns stored backslash-n sequences into real line breaks before display.
			String temp = mNoteMessage.get(i).replace("\\n", "\n");
		  notemessage = URLDecoder.decode(URLEncoder.encode(temp, "UTF-8"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		  e.printStackTrace();
		}
      }
      message.setText(notemessage);
      time.setText(mNoteTime.get(i));
      // Names longer than three characters are drawn at 10sp so they fit.
      if (mNoteName.get(i).length() > 3) {
		name.setTextSize(10);
      }
      name.setText(mNoteName.get(i));
      mLl_notes.addView(view);

      View divider = new View(activity);
      divider.setMinimumHeight(1);
      divider.setBackgroundColor(Color.BLACK);
      mLl_notes.addView(divider);
      mLl_notes.setBackgroundColor(Color.TRANSPARENT);
    }
  }

  /**
   * Linkify.addLinks returns true only when it finds an email address in the text.
   */
  private boolean checkEmail() {
		return TextUtils.isEmpty(mEmail) ? false : Linkify.addLinks(SpannableString
	    .valueOf(mEmail), Linkify.EMAIL_ADDRESSES);
	}

	private boolean checkPhone() {
		return TextUtils.isEmpty(mPhone) ? false : Linkify.addLinks(SpannableString
	    .valueOf(mPhone), Linkify.PHONE_NUMBERS);
	}

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    // Starts a download with a dialog and the banner unless a GetNotes is in its background step.
    if (item.getItemId() == R.string.menu_refresh) {
			if (!isTaskRunning()) {
				new GetNotes(Detailview.this, true, true).execute("");
			}
		}

    return super.onMenuItemSelected(featureId, item);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The string resource id doubles as the item id, which onMenuItemSelected matches.
    menu.add(0, R.string.menu_refresh, 0, getResources().getString(R.string.menu_refresh));
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Takes the first matching employee row; with no match, mPhone and mEmail keep their earlier
   * values.
   */
  private static void getUserData(String employeePky, Activity activity) {
    
    String where = sqlLiteral(employeePky) + "=" + "employee_pky";
    Cursor cursor = DatabaseHelper.getInstance(activity).getAll("employee", where);
    if (cursor != null) {
      if (cursor.getCount() > 0) {
	cursor.moveToFirst();
	mPhone = cursor.getString(cursor.getColumnIndex("phone"));
	mEmail = cursor.getString(cursor.getColumnIndex("email"));
      }
    }
    cursor.close();
  }

  private static String sqlLiteral(String value) {
    // String.valueOf turns a null id into the text null, so the clause compares with 'null' rather
    // than SQL NULL.
    return DatabaseUtils.sqlEscapeString(String.valueOf(value));
  }

  /**
   * Shows a non-cancelable progress dialog while it fetches the event and then its notes. On
   * success it draws from the database, clears the ticket's unread flag, restarts the attachment
   * download when the flag is "1", and updates the widget. Error codes lead to the session dialog,
   * a logout, or a toast.
   */
  private class GetEventTask extends AsyncTask<String, String, String> {
    private ProgressDialog mProgressDialog;
    /**
     * Stays -1 until doInBackground runs; 0 means success.
     */
    int mResult = -1;
    private Context mContext;
    private String mEventId;
    
    public GetEventTask(Context context, String eventid) {
      mContext = context;
      mEventId = eventid;
    }

    @Override
    protected void onPreExecute() {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage(getResources().getString(R.string.detail_update_event));
		mProgressDialog.show();

		Log.d(TAG, "ready to load event");
      try {
     	obj.put("site_id",ServerApis.mSite_id );
   		obj.put("ssid", ServerApis.mSsid);
   		obj.put("event_id", mEventId);
   		obj.put("employee_pky", ServerApis.mEmployeePky); 
      } catch (JSONException e) {
		e.printStackTrace();
      }
      super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {

    	if (mResult == 0) {
        // Draws from the rows that getServerData stored locally.
        loadDetailView(mContext, mEventId);
        String where = sqlLiteral(mEventId) + " = " + "event_id";
        ContentValues values = new ContentValues();
        values.put("unread", 0);
        DatabaseHelper.getInstance(mContext).update("event_ticket", values, where);
        String attachment = "";
        Cursor cursor = DatabaseHelper.getInstance(mContext).getAll("event_ticket", where);
        if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					attachment = cursor.getString(cursor.getColumnIndex("attachment"));
				}
        cursor.close();
        if (attachment.contentEquals("1")) {
						mHandler.sendEmptyMessage(0);
				}
        Utils.checkWidgetUpdate(Detailview.this, mEvent);
      } else if (mResult == ServerApis.ERRORCODE_SESSION_ID_ERROR) {
        mAlertDialog.show();
        // Blocks quick messages once the session is invalid.
        mIBtn_message.setEnabled(false);
      } else if (mResult == ServerApis.ERRORCODE_LOGIN_ERROR_ACCOUNT_ALLOW) {
    		Utils.logout(Detailview.this);
      } else {
				mHandler.sendEmptyMessage(2);
      }
      super.onPostExecute(result);
      if (mProgressDialog != null && mProgressDialog.isShowing()) {
 				mProgressDialog.dismiss();
 				mProgressDialog = null;
 			}
      // Lets a later notification start a new fetch.
      mGetEvent = null;
    }

    @Override
    protected String doInBackground(String... params) {
      
      // The notes request runs only if the event fetch returned 0; otherwise its error code is
      // kept.
      mResult = MainActivity.getServerData(Detailview.this, mEventId); 
      if (mResult == 0) {
 				mResult = ServerApis.getInstance().getNotes(Detailview.this, obj);
 			}
      return null;
    }
  }
  
  /**
   * Draws only when a row gave the event a common id; with no row, nothing on screen changes.
   */
  public void loadDetailView(Context context, String eventId) {
    String where = sqlLiteral(eventId) + " = " + "event_id";
    Cursor cursor = DatabaseHelper.getInstance(context).getAll("event_ticket", where);
    loadEvent(cursor);
    cursor.close();
    if (!TextUtils.isEmpty(mEvent.getCommonId())) {
      loadNotes(Detailview.this);
      setEventview(Detailview.this);
      setNotesView(Detailview.this);
    }
  }
  
  /**
   * Marks the static data for release, opens the list screen unless it is recorded as already
   * running below, then finishes.
   */
  private void backToSlideListview() {
  	
  	isReleaseObject = true;
		
		if (! Utils.isSlideListviewRunningBefore) {
			Intent intent = new Intent();
      intent.setClass(this, SlideListview.class);
      startActivity(intent);
		}
		
    finish();
  }
  
  /**
   * Clears and nulls the note vectors and the event, and creates a fresh formatter; the next
   * onCreate rebuilds the rest through setVariables.
   */
  private void releaseObject() {
  	
  	if (mNoteName != null) {
  		mNoteName.clear();
  		mNoteName = null;
		}
  	if (mNoteTime != null) {
  		mNoteTime.clear();
  		mNoteTime = null;
		}
  	if (mNoteMessage != null) {
  		mNoteMessage.clear();
  		mNoteMessage = null;
		}
  	if (mNoteId != null) {
  		mNoteId.clear();
  		mNoteId = null;
		}
  	if (mNoteIsChecked != null) {
  		mNoteIsChecked.clear();
  		mNoteIsChecked = null;
		}
  	format = new SimpleDateFormat("yyyy.MM.dd aa HH:mm", Locale.getDefault());
  	if (mEvent != null) {
  		mEvent = null;
		}
  	
  }

  /**
   * One constructor takes an event id and never shows the banner. The other leaves the id empty,
   * so onPreExecute takes it from mEvent. On success it reloads notes from the database, redraws,
   * clears the ticket's unread flag, and may show the banner. It clears mGetNotes at the end.
   */
  private class GetNotes extends AsyncTask<String, String, String> {

	private ProgressDialog mProgressDialog;
	private int mResult = -1;
	private Context mContext;
	private String mEventId;
	private boolean mIsShowProgressDialog, mIsShowNewMsg;

	public GetNotes(Context context, String event_id, boolean showDialog) {
		mEventId = event_id;
	  mContext = context;
	  mIsShowProgressDialog = showDialog;
	}
	
	public GetNotes(Context context, boolean showDialog, boolean isShowNewMsg) {
		mEventId = "";
		mContext = context;
  	mIsShowProgressDialog = showDialog; 
  	mIsShowNewMsg = isShowNewMsg;
	}

  @Override
  protected void onPreExecute() {
    Log.d(TAG, "START GET NOTES");
    if (mIsShowProgressDialog) {
    	mProgressDialog = new ProgressDialog(mContext);
			// Back can dismiss the dialog, but a touch outside cannot.
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog
			.setMessage(getResources().getString(R.string.detail_update_notes));
			mProgressDialog.show();
    }

    try {
			obj.put("site_id", ServerApis.mSite_id);
			obj.put("ssid", ServerApis.mSsid);
			obj.put("employee_pky", ServerApis.mEmployeePky);
			// Resolving the id here rather than in the constructor picks up an event that was
			// loaded after the task was built.
			if (TextUtils.isEmpty(mEventId)) {
				mEventId = mEvent.getCommonId();
			}
			obj.put("event_id", mEventId);
    } catch (JSONException e) {
			e.printStackTrace();
    }
    super.onPreExecute();
  }

  @Override
  protected void onPostExecute(String result) {
    if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
    if (mResult == 0) {
			
			loadNotes(Detailview.this);
			setEventview(Detailview.this);
			setNotesView(Detailview.this);
			updateEvent();
  
			if (mIsShowNewMsg) {
        int scroll_height = mScrollView.getChildAt(0).getHeight();
        int view_height = mScrollView.getHeight();
        
        // The banner appears only when the content is taller than the viewport and new notes
        // exist; for example, 1500 > 900 with two new notes shows a count of 2.
        if (scroll_height > view_height && mNewMsgCount != 0) {
      	  mTv_newmsg.setVisibility(View.VISIBLE);
      	  mTv_newmsg.setText("有" + mNewMsgCount + "則新留言");
        }
     }  
      
    } else if (mResult == ServerApis.ERRORCODE_SESSION_ID_ERROR) {
      mAlertDialog.show();
    } else if (mResult == ServerApis.ERRORCODE_LOGIN_ERROR_ACCOUNT_ALLOW) {
    	Utils.logout(Detailview.this);
    } else {
      mHandler.sendEmptyMessage(2);
    }
    super.onPostExecute(result);
    mIsRunning = false;
    mGetNotes = null;
  }
  
  /**
   * Sets unread to 0 on the event_ticket row of the event on screen.
   */
  private void updateEvent() {
  	ContentValues value = new ContentValues();
  	value.put("unread", 0);
  	String where = sqlLiteral(mEvent.getCommonId()) + " = " + "event_id";
  	DatabaseHelper.getInstance(Detailview.this).update("event_ticket", value, where);
  }

  @Override
  protected String doInBackground(String... params) {
  	// Set on the worker thread and read on the main thread by isTaskRunning and onResume.
  	mIsRunning = true;
    mResult = ServerApis.getInstance().getNotes(Detailview.this, obj);
    return null;
  }
  
  /**
   * Called from the activity's onResume to show the dialog again while the download is still
   * running.
   */
  public void onResume() {
  	if (mProgressDialog != null) {
			if (mIsRunning) {
				mProgressDialog.show();
			}
		}
  }
  
  /**
   * Called from the activity's onPause so the dialog is not left showing over a screen in the
   * background.
   */
  public void onPause() {
  	if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
  }
}
}
