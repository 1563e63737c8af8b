/*
 * Runs one screen in two modes, chosen by the intent extra "action": "search" shows a filter form
 * that packs its choices into a Bundle and opens SearchResultList, and any other value shows a
 * form that creates an event on the server and then uploads the attached pictures to S3. In both
 * modes the spinners are filled from local DatabaseHelper tables, and their listeners keep the
 * string fields (mType, mStatus, mCustomer, mAssigneePky, mDepartmentId) in step with what the
 * user picks. Start and end date-times are held in ten int fields. Shared date and time listeners
 * edit them, steered by mIsEditingEnd, and turn them into the mFrom and mTo strings. In add mode,
 * saving waits up to one second for a GPS fix, then AddEventTask builds the request, sends it and
 * runs uploadPictureFlow in the background. If an upload fails, mHandler offers ReUploadTask.
 */
package com.lanvizo.smartboss.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.demo.s3uploader.Constants;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.lanvizo.smartboss.app.api.ServerApis;
import com.lanvizo.smartboss.app.component.GPS;
import com.lanvizo.smartboss.app.component.GPS_location;
import com.lanvizo.smartboss.app.component.GreatCircle;
import com.lanvizo.smartboss.app.component.Keyword;
import com.lanvizo.smartboss.app.component.KeywordListener;
import com.lanvizo.smartboss.app.data.DatabaseHelper;
import com.lanvizo.smartboss.app.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddEvent extends Activity implements KeywordListener {

    /**
     * Used both as a button label and as a marker value in mFrom and mTo; setSearchData skips date
     * conversion for any end whose value equals it.
     */
    private static final String NOT_SPECIFIED = "不指定";
    /**
     * In search mode this label goes first in the department, type, customer, employee and status
     * lists, paired with the id "0", so index 0 means no filter.
     */
    private static final String SELECT_ALL = "所有";
    private AlertDialog mAlertDialog;
    private Spinner spinner_status;
    private ImageButton mBtn_save, mBtn_cancel;
    private Button mBtn_starttime_date, mBtn_endtime_date, mBtn_starttime_time, mBtn_endtime_time;
    private TextView mTv_normal_status, mTv_urgent_status, mTv_addevent_status, mTvAssignee, mRemark, mTvTitle;
    private EditText mEt_title, mEtDescription;
    private LinearLayout ll_event_status, ll_md, mLl_addevent_title, mLl_addevent_fourth2eight, ll_event_status_mid;
    private View ll_ld, mBottom_spaces;
    private Spinner mSpinnerType;
    /**
     * Selections and form values collected by the listeners; setAddEventData and setSearchData
     * read them when the request or search bundle is built.
     */
    private String mUrgent, mAssigneePky, mType, mStatus,mCustomer, mTitle, mFrom, mTo,mDays, mDescription,mDepartmentId, mEvent_id;
    /**
     * mEventType_name and mEventType_id are filled together and share indices, so a spinner
     * position can be used directly as an index into mEventType_id.
     */
    private Vector<String> mEventType_name = new Vector<String>();
    private Vector<String> mEventType_id = new Vector<String>();
    /**
     * Backing list of the status spinner's adapter; reloadTypeStatus refills it in place, so the
     * adapter only has to be notified, not replaced.
     */
    private Vector<String> mEventType_status = new Vector<String>();
    private Vector<String> mEventCustomer_id = new Vector<String>();
    /**
     * Backing list of mAdapter_keyword, holding customer names; onAvailableCalculateDistance
     * rebuilds it in distance order once a location arrives.
     */
    private Vector<String> mEventCustomer_name = new Vector<String>();
    /**
     * Holds the names that matched the last search dialog query; it backs mAdapter_search.
     */
    private Vector<String> mSearchEventCustomer = new Vector<String>();
    private ArrayAdapter<String> mAdapter_keyword, mAdapter_search;
    private Spinner spinner_keyword,mSpinner_days;
    private AlertDialog mSearchDialog = null;
    private AlertDialog mAddCustomer = null;
    /**
     * Last text typed into the customer search dialog; addNewCustomer reads it, so both dialog
     * buttons store it before acting.
     */
    private String mKeywordBackup;
    private boolean mIsEditingEnd = false;
    /**
     * Round-tripping "H:m" text through this format pads it, e.g. "9:5" parses and formats back as
     * "09:05".
     */
    private SimpleDateFormat timeformat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private boolean hasType = false;
    private boolean hasStatus = false;
    private boolean mIsActionSearch;
    private Vector<String> mEmployeeName = new Vector<String>();
    private Vector<String> mEmployeePky = new Vector<String>();
    /**
     * Request body for createEventTicket: ids, assignee, type and time range at the top level, and
     * the other fields nested under "params".
     */
    private JSONObject mObjectForHashCode;
    /**
     * Produces text such as yyyy-MM-ddTHH:mm:ss followed by an RFC 822 offset like +0800; it is
     * used for mFrom and mTo and for parsing them back.
     */
    private SimpleDateFormat mDateFormat =new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
    /**
     * mKeywordList keeps every customer row in displayOrder order; mSortList collects the ones
     * found within Utils.GPS_DISTANCES of the device.
     */
    private List<Keyword> mKeywordList = new ArrayList<Keyword>();
    private List<Keyword> mSortList = new ArrayList<Keyword>();
    /**
     * Filled by the GPS component; a latitude of 0 is taken to mean that no fix has arrived yet.
     */
    private GPS_location mLocation;
    /**
     * Started by the save button when no fix exists yet; it sends the event as soon as a fix
     * appears, or after one second without one.
     */
    private CountDownTimer mCountDownTask;
    private ProgressDialog mDialog;
    /**
     * Raw JSON returned by createEventTicket, kept so ReUploadTask can run uploadPictureFlow again
     * for the same event.
     */
    private String mApiResult;
    /**
     * True while the type named "打卡" is selected; in that case the title is not required and
     * setAddEventData builds the title itself.
     */
    private boolean mIsCheckInAndOut;
    /**
     * Last customer position picked in spinner_keyword; setForCheckInAndOut selects it again when
     * the user switches to the check-in type.
     */
    private int mCheckInItemId;
    private ImageView mIcNote;
    private Vector<String> mFilePath = new Vector<String>(); // file paths of the attached pictures
    private HashMap<String, String> mHashMap = new HashMap<String,String>();// media id -> file path of the selected pictures
    private LinearLayout mImageLayout;
    /**
     * Holds the last choice made in the network dialog; openNetworkDialog returns it.
     */
    private boolean mIsSettingsOpened;
    private ImageButton mGallery,mIBtn_addcustomer;
    /**
     * Created only in add mode, because search mode never uploads pictures.
     */
    private AmazonS3Client s3Client;
    /**
     * AddEventTask sends message 0 when picture upload returned an error message; handling it on
     * the main thread lets reUploadDialog show a dialog.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                reUploadDialog();
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAlertDialog = Utils.popSessionIdErrorDialog(this);
        // Reading the extra decides the layout and the mode flag; every later branch on
        // mIsActionSearch depends on this choice.
        if (getIntent().getStringExtra("action").contentEquals("search")) {
            mIsActionSearch = true;
            setContentView(R.layout.search_event);
        } else {
            setContentView(R.layout.addevent);
            // Sets the driver that XMLReaderFactory uses, before the S3 client is created, so any
            // SAX reader obtained through that factory gets the XmlPull SAX2 driver.
            System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
            s3Client = new AmazonS3Client(new BasicAWSCredentials("YOUR_AWS_ACCESS_KEY","YOUR_AWS_SECRET_KEY"));
            s3Client.setRegion(Region.getRegion(Regions.AP_NORTHEAST_1));
        }
        Utils.checkPreference(this);
        // Must run after setContentView, because it looks up the views of whichever layout was set
        // and fills the spinners from the database.
        findViewAndSetAction();
        // This runs after findViewAndSetAction has filled mEventType_name, so the check-in type
        // can be found and selected; if no type has that name, position 0 is selected.
        if (getIntent().hasExtra("widget_action")&&getIntent().getStringExtra("widget_action").contentEquals("widget_action_check")) {
            int position = getCheckInItemPosition(mEventType_name);
            mSpinnerType.setSelection(position,true);
        }
        if (!mIsActionSearch) {
            if (mLocation == null) {
                mLocation = new GPS_location();
            }
            mDialog = new ProgressDialog(this);

            // Counts for one second and ticks each second; each tick checks for a fix. The pause
            // flag makes sure a tick sends at most once, and onFinish sends with whatever location
            // is present after the second.
            mCountDownTask = new CountDownTimer(1000, 1000) {
                boolean pause;

                @Override
                public void onTick(long millisUntilFinished) {
                    if (!pause && mLocation.getLatitude() != 0) {
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        mCountDownTask.cancel();
                        pause = true;
                        new AddEventTask(AddEvent.this).execute("");
                    }

                }

                @Override
                public void onFinish() {

                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }

                    new AddEventTask(AddEvent.this).execute("");
                }
            };
            // GPS is requested only on devices that have the feature; without it the latitude
            // stays 0, and every save goes through the one-second timer.
            boolean hasGPS = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
            if(hasGPS){
                GPS.getInstance().getGPS(this, mLocation, this);
            }
        }
        Calendar c = Calendar.getInstance();
        // Rounds the current minute up to the next ten. At 14:37 the start becomes 14:40 and the
        // end 16:40. At 14:57 checkMinute gives 60, and Calendar.set rolls that over to 15:00.
        int currentMinute = c.get(Calendar.MINUTE);
        currentMinute = checkMinute(currentMinute);
        c.set(Calendar.MINUTE, currentMinute);
        mStartYear = c.get(Calendar.YEAR);
        mStartMonth = c.get(Calendar.MONTH);
        mStartDay = c.get(Calendar.DAY_OF_MONTH);
        mStartHour = c.get(Calendar.HOUR_OF_DAY);
        mStartMin = c.get(Calendar.MINUTE);
        c.add(Calendar.HOUR_OF_DAY, 2);
        setTimeOfEndTimePicker(c);
        // Undoes the two-hour shift so that c holds the start time again for the search branch
        // below.
        c.add(Calendar.HOUR_OF_DAY, -2);
        if (!mIsActionSearch) {
            updateDisplay();
        } else {
            // Search mode starts its range seven days before the rounded current time.
            c.add(Calendar.DAY_OF_YEAR, -7);
            mStartYear = c.get(Calendar.YEAR);
            mStartMonth = c.get(Calendar.MONTH);
            mStartDay = c.get(Calendar.DAY_OF_MONTH);
            mStartHour = c.get(Calendar.HOUR_OF_DAY);
            mStartMin = c.get(Calendar.MINUTE);
            // updateDisplaySearch handles only one end per call, so it is called once for the
            // start and once for the end.
            updateDisplaySearch(true);
            updateDisplaySearch(false);
        }

    }

    /**
     * Copies c into the end fields and rounds the minute up to a multiple of ten.
     */
    private void setTimeOfEndTimePicker(Calendar c) {
        mEndYear = c.get(Calendar.YEAR);
        mEndMonth = c.get(Calendar.MONTH);
        mEndDay = c.get(Calendar.DAY_OF_MONTH);
        mEndHour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        mEndMin = checkMinute(min);
    }

    /**
     * Rounds up to the next multiple of ten: 37 gives 40, 40 stays 40, and 53 gives 60. The value
     * is not wrapped here, so 60 can come back to the caller.
     */
    private int checkMinute(int currentMinute) {
            if(currentMinute%10!=0){
                currentMinute = (currentMinute/10+1)*10;
            }
        return currentMinute;
    }

    /**
     * Returns the index of the first type named "打卡", or 0 when no type has that name.
     */
    private int getCheckInItemPosition(Vector<String> eventType) {
        int position = 0;
        for (int i = 0; i < eventType.size(); i++) {
            if (eventType.get(i).contentEquals("打卡")) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Both answers start ReUploadTask: "yes" passes 0, which deletes the server attachments for
     * mEvent_id and uploads again, and "no" passes 1, which only deletes them.
     */
    protected void reUploadDialog() {
        new AlertDialog.Builder(this).setTitle("上傳圖片失敗").setMessage("是否重新上傳圖片？")
                .setPositiveButton("是", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        new ReUploadTask(AddEvent.this).execute(0);
                    }
                }).setNegativeButton("否", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        new ReUploadTask(AddEvent.this).execute(1);
                    }
                }).show();
    }

    /**
     * Runs the attachment delete, and for choice 0 the upload, off the main thread; afterwards the
     * screen closes.
     */
    private class ReUploadTask extends AsyncTask<Integer, Void, Integer>{
        private Context mContext;
        
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Returns to the list with refresh set, whatever error code doInBackground returned.
            backToSlideListview(AddEvent.this, true, false);
        }

        public ReUploadTask(Context context) {
            mContext = context;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            int errorcode = 0;
            JSONObject jobj = new JSONObject(); 
            try {
                jobj.putOpt("site_id",ServerApis.mSite_id);
                jobj.putOpt("ssid",ServerApis.mSsid);
                
                // mEvent_id was set by uploadPictureFlow during the first attempt, so the delete
                // applies to the event that was just created.
                jobj.putOpt("event_id",mEvent_id);
                
            } catch (JSONException e) {
                e.printStackTrace();
            } 
            switch (params[0]) {
            case 0:
                errorcode = ServerApis.getInstance().deleteAttachment(mContext,jobj);
                // A new upload starts only when the delete reported code 0.
                if(errorcode==0){
                    uploadPictureFlow(mContext,mApiResult);
                }
                
                
                break;
            case 1:
                 ServerApis.getInstance().deleteAttachment(mContext,jobj);

                break;

            default:
                break;
            }
            return errorcode;
        }
        
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode,event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is shared by PhotoGallery and PreviewPicture; both send back the updated
        // selection map under "map".
        if (requestCode == 0 && resultCode == RESULT_OK) {
            mHashMap = (HashMap<String, String>) data.getSerializableExtra("map");
            setAttachmentView();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mImageLayout exists only in add mode, so it is cleared only there.
        if (!mIsActionSearch) {
            mImageLayout.removeAllViews();
        }
        if (mHashMap != null && mHashMap.size() > 0) {
            mHashMap.clear();
        }
    }

    /**
     * Rebuilds the picture preview from mHashMap. Each key is a MediaStore image id, appended to
     * the external images URI, and each value is a file path added to mFilePath in the map's
     * iteration order. uploadPictureFlow later pairs mFilePath by position with the server's
     * attachment list. Each thumbnail is decoded at a 100 by 100 sample size and followed by a
     * 10-pixel spacer view.
     */
    private void setAttachmentView() {
        ContentResolver resolver = getContentResolver();
        if (!mIsActionSearch && mHashMap != null) {
            // Clearing first keeps mFilePath in step with mHashMap, since the map may have lost or
            // gained entries in the picker.
            mFilePath.clear();
            mImageLayout.removeAllViews();
            View view = new View(this);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
            mImageLayout.addView(view);
            Set<String> keyset = mHashMap.keySet();
            Iterator<String> iterator = keyset.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Log.d("AddEvent", "bit map key is " + key);
                Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(key).build();
                Log.d("AddEvent", "bit map uri is " + uri);
                ImageView image = new ImageView(this);
                // The tag carries the uri and the map key, so the shared click listener knows
                // which picture to preview.
                image.setTag(new String[] { uri.toString(), key });
                image.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String[] set = (String[]) v.getTag();
                        Intent intent = new Intent();
                        intent.setClass(AddEvent.this, PreviewPicture.class);
                        intent.putExtra("uri", set[0]);
                        intent.putExtra("key", set[1]);
                        intent.putExtra("map", mHashMap);
                        startActivityForResult(intent, 0);
                    }
                });
                mFilePath.add(mHashMap.get(key));
                image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                Bitmap bitmap = Utils.decodeSampledBitmapFromInputStream(resolver,uri,100,100);
                image.setImageBitmap(bitmap);
                mImageLayout.addView(image);
                View space = new View(this);
                space.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
                mImageLayout.addView(space);
            }
        }
    }

    /**
     * Looks up the views shared by both layouts, then wires the listeners. The gallery button and
     * the picture strip are looked up only in add mode, and the time buttons act differently in
     * each mode.
     */
    private void findViewAndSetAction() {
        mEt_title = (EditText) findViewById(R.id.et_event_titile);
        mBtn_starttime_date = (Button) findViewById(R.id.btn_starttime_date);
        mBtn_endtime_date = (Button) findViewById(R.id.btn_endtime_date);
        mBtn_starttime_time = (Button) findViewById(R.id.btn_starttime_time);
        mBtn_endtime_time = (Button) findViewById(R.id.btn_endtime_time);
        mBtn_save = (ImageButton) findViewById(R.id.btn_addevent_save);
        mBtn_cancel = (ImageButton) findViewById(R.id.btn_addevent_cancel);
        mBottom_spaces = findViewById(R.id.View_bottom_space);
        mLl_addevent_title = (LinearLayout) findViewById(R.id.ll_addevent_title);
        mLl_addevent_fourth2eight = (LinearLayout) findViewById(R.id.ll_addevent_fourth2eight);
        ll_event_status = (LinearLayout) findViewById(R.id.ll_event_status);
        ll_ld = findViewById(R.id.ll_event_status_left_down);
        ll_md = (LinearLayout) findViewById(R.id.ll_event_status_mid_down);
        ll_event_status_mid = (LinearLayout) findViewById(R.id.ll_event_status_mid);
        mTv_normal_status = (TextView) findViewById(R.id.tv_event_normal_status);
        mTv_urgent_status = (TextView) findViewById(R.id.tv_event_urgent_status);
        mIBtn_addcustomer = (ImageButton) findViewById(R.id.btn_addevent_addcustomer);
        mRemark = (TextView) findViewById(R.id.tv_addevent_remark);
        mEtDescription = (EditText) findViewById(R.id.et_event_remark);
        mTvAssignee = (TextView) findViewById(R.id.add_event_assignee);
        mTvTitle = (TextView) findViewById(R.id.add_event_title);
        mIcNote = (ImageView) findViewById(R.id.iv_ic_note);
        
        mTv_addevent_status = (TextView) findViewById(R.id.tv_addevent_status);
        mTv_addevent_status.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
               changeLayout();
                
            }
        });
        // Fills the spinners before the buttons are wired; the save handler relies on hasType and
        // hasStatus, which this call sets.
        setSpinner();
        mIBtn_addcustomer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setEditTextDialog(AddEvent.this);
            }
        });
        mBtn_save.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!mIsActionSearch) {
                    
                    // Checks run in order: a title is required unless the check-in type is chosen,
                    // then a type and a status must exist, then a network connection, then a GPS
                    // fix or the one-second wait.
                    if (TextUtils.isEmpty(mEt_title.getEditableText().toString())&&!mIsCheckInAndOut) {
                        popUpMessageDialog(AddEvent.this.getResources().getString(R.string.add_event_check_title));
                    } else if (hasType && hasStatus) { 
                        if (!checkNetwork()) {
                            openNetworkDialog("");
                        } else {
                            // With a fix already present the event is sent at once; otherwise a
                            // progress dialog is shown and the timer decides when to send.
                            if (mLocation.getLatitude() != 0) {
                                new AddEventTask(AddEvent.this).execute("");
                            }else{
                                mDialog.setMessage("傳送中");
                                mDialog.show();
                                mCountDownTask.start();
                            }

                        }
                    } else {
                        popUpMessageDialog(AddEvent.this.getResources().getString(R.string.add_event_check_type_and_status));
                    }
 
                } else {
                    // Search mode turns the current choices into a bundle and opens the results
                    // screen, and this screen stays open.
                    Bundle bundle = setSearchData();
                    Intent intent = new Intent();
                    intent.setClass(AddEvent.this, SearchResultList.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
        mTv_normal_status.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // mUrgent is "0" for normal and "1" for urgent; setAddEventData uses "0" when
                // neither was tapped.
                mUrgent = "0";
                mTv_addevent_status.setBackgroundResource(R.drawable.bg_textview_normal_status);
                resetLayout();
            }
        });
        mTv_urgent_status.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mUrgent = "1";
                mTv_addevent_status.setBackgroundResource(R.drawable.bg_textview_urgent_status);
                resetLayout();
            }
        });
        mBtn_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                backToSlideListview(AddEvent.this, false, false);
            }
        });
        mBtn_starttime_date.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // mIsEditingEnd tells the shared date and time listeners which end is being
                // edited: false for start, true for end.
                mIsEditingEnd = false;
                showDialog(DATE_DIALOG_ID);
            }
        });
        mBtn_endtime_date.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mIsEditingEnd = true;
                showDialog(ENDDATE_DIALOG_ID);
            }
        });

        // In search mode the time buttons act as "no limit" switches: a tap puts NOT_SPECIFIED
        // into mFrom or mTo and shows it on the date button, so setSearchData leaves that end
        // unconverted.
        if (mIsActionSearch) {
            mBtn_starttime_time.setText(NOT_SPECIFIED);
            mBtn_starttime_time.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    mFrom = NOT_SPECIFIED;
                    mBtn_starttime_date.setText(mFrom);
                }
            });
            mBtn_endtime_time.setText(NOT_SPECIFIED);
            mBtn_endtime_time.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    mTo = NOT_SPECIFIED;
                    mBtn_endtime_date.setText(mTo);
                }
            });
        } else {

            // Only the add layout has the picture strip and gallery button; the gallery opens with
            // the current map so earlier picks stay selected.
            mImageLayout = (LinearLayout) findViewById(R.id.ll_preview_picture);
            mGallery = (ImageButton) findViewById(R.id.btn_addevent_gallery);
            mGallery.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(AddEvent.this, PhotoGallery.class);
                    intent.putExtra("map", mHashMap);
                    startActivityForResult(intent, 0);

                }
            });
            mBtn_starttime_time.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    mIsEditingEnd = false;
                    showDialog(TIME_DIALOG_ID);

                }
            });
            mBtn_endtime_time.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    mIsEditingEnd = true;
                    showDialog(ENDTIME_DIALOG_ID);
                }
            });

        }
    }

    /**
     * Shows a message with an OK button that only closes the dialog.
     */
    private void popUpMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();

    }

    /**
     * Builds the customer search dialog. "Search" filters mEventCustomer_name by a substring match
     * that ignores case under the default locale, so "abc" matches "ABC Trading". Matches replace
     * the spinner's adapter with mAdapter_search and open its dropdown. No match shows
     * mAddCustomer, whose back button shows the search dialog again. Only add mode gets the "add"
     * buttons that call addNewCustomer.
     */
    private void setEditTextDialog(Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.dialog));
        View view = activity.getLayoutInflater().inflate(R.layout.et_dialog, null);
        final EditText editText = (EditText) view.findViewById(R.id.et_plus_dialog);
        // Rebuilt on every call, so its back button always refers to the mSearchDialog created at
        // the end of this same call.
        mAddCustomer = new AlertDialog.Builder(this).create();
        mAddCustomer.setTitle("搜尋無結果");
        mAddCustomer.setButton(DialogInterface.BUTTON_NEGATIVE, "上一步", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mSearchDialog.show();
            }
        });
        if (!mIsActionSearch) {
            mAddCustomer.setMessage("是否新增客戶或回到上一步");
            mAddCustomer.setButton(DialogInterface.BUTTON_POSITIVE, "新增", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    addNewCustomer();
                }
            });
            builder.setNeutralButton("新增", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mKeywordBackup = editText.getEditableText().toString();
                        addNewCustomer();
                }
            });
        }
        builder.setView(view);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setPositiveButton("搜尋", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mKeywordBackup = editText.getEditableText().toString();
                Locale locale = Locale.getDefault();
                // An empty keyword does nothing, so the current list and selection stay as they
                // are.
                if (!TextUtils.isEmpty(mKeywordBackup)) {
                    mSearchEventCustomer.clear();
                    for (int i = 0; i < mEventCustomer_name.size(); i++) {
                        if (mEventCustomer_name.get(i).toLowerCase(locale).contains(mKeywordBackup.toLowerCase(locale))) {
                            mSearchEventCustomer.add(mEventCustomer_name.get(i));
                        }
                    }

                    if (mSearchEventCustomer.size() > 0) {
                        spinner_keyword.setAdapter(mAdapter_search);
                        // mCustomer is set to the first match at once, because opening the
                        // dropdown does not change the selection until the user picks an item.
                        mCustomer = mSearchEventCustomer.get(0);
                        spinner_keyword.performClick();
                    } else {
                        mAddCustomer.show();
                    }
                }
            }
        });
        mSearchDialog = builder.create();
        mSearchDialog.show();
    }

    /**
     * Adds the typed name to the full customer list, puts the full adapter back on the spinner,
     * and selects the new last entry. Only the in-memory list changes here, and mCustomer holds
     * the name rather than an id.
     */
    protected void addNewCustomer() {
        if (!TextUtils.isEmpty(mKeywordBackup)) {
            mEventCustomer_name.add(mKeywordBackup);
            mAdapter_keyword.notifyDataSetChanged();
            spinner_keyword.setAdapter(mAdapter_keyword);
            spinner_keyword.setSelection((mEventCustomer_name.size() - 1));
            mCustomer = mKeywordBackup;
        }
    }

    /**
     * Fills every spinner from the local tables and wires the listeners that copy selections into
     * fields. In search mode each list starts with SELECT_ALL and the id "0", and the days spinner
     * is set up. The department choice controls the employee list, and the type choice controls
     * the status list. Both dependent lists are refilled in place, and their adapters are
     * notified.
     */
    private void setSpinner() {
        final String currentUserDepartmentId = Utils.getPreference(AddEvent.this, "department_id");
        final Spinner spinner_department = (Spinner) findViewById(R.id.spinner_addevent_department);
        final Spinner spinner_employee = (Spinner) findViewById(R.id.spinner_addevent_employee);
        mSpinnerType = (Spinner) findViewById(R.id.spinner_type);
        spinner_keyword = (Spinner) findViewById(R.id.spinner_customer);
        spinner_status = (Spinner) findViewById(R.id.spinner_status);
        Cursor cursor = DatabaseHelper.getInstance(this).getAll("department", null);
        final Vector<String> department_id = new Vector<String>();
        final Vector<String> department_name = new Vector<String>();

        if (mIsActionSearch) {
            mSpinner_days = (Spinner) findViewById(R.id.spinner_days);
            mTvTitle.setText(getResources().getString(R.string.search_title));
            mTvAssignee.setText(getResources().getString(R.string.search_assignee));
            mIcNote.setVisibility(View.GONE);
            mRemark.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 117));
            mRemark.setText(getResources().getString(R.string.search_keyword));
            department_id.add("0");
            department_name.add(SELECT_ALL);
            mEventType_name.add(SELECT_ALL);
            mEventType_id.add("0");
            mEventCustomer_name.add(SELECT_ALL);
            mEventCustomer_id.add("0");
            // The day options map by position to the day counts 0, 7, 14, 30, 60 and 90; 0 stands
            // for the first, unspecified option.
            String[] spinner_days = new String[] { "不指定", "7天", "14天", "一個月", "兩個月", "三個月" }; 
            ArrayAdapter<String> adapter_days = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinner_days);
            mSpinner_days.setAdapter(adapter_days);
            adapter_days.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinner_days.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    switch (position) {
                    case 0:
                        mDays = "0";
                        break;
                    case 1:
                        mDays = "7";
                        break;
                    case 2:
                        mDays = "14";
                        break;
                    case 3:
                        mDays = "30";
                        break;
                    case 4:
                        mDays = "60";
                        break;
                    case 5:
                        mDays = "90";
                        break;
                    default:
                        break;
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    mDays = "0";
                }
            });
        } 
        
        // Database departments are added after any SELECT_ALL entry, so in search mode index 0
        // stays "all" and real departments start at 1.
        while (cursor.moveToNext()) {
            String department_name_value = cursor.getString(cursor.getColumnIndex("name"));
            String department_id_value = cursor.getString(cursor.getColumnIndex("department_id"));
            department_id.add(department_id_value);
            department_name.add(department_name_value);
        }
        cursor.close();

        cursor = DatabaseHelper.getInstance(this).getAll("event_type", null);
        while (cursor.moveToNext()) {
            String event_type = cursor.getString(cursor.getColumnIndex("type"));
            String event_id = cursor.getString(cursor.getColumnIndex("type_id"));
            mEventType_name.add(event_type);
            mEventType_id.add(event_id);
        }
        cursor.close();

        // With at least one type, the statuses for the first type are loaded now. Otherwise
        // placeholder texts are shown, both spinners are disabled and hasType and hasStatus stay
        // false, so save only shows a message.
        if (mEventType_id.size() != 0) {
            hasType = true;
            reloadTypeStatus(mEventType_id.get(0));
        } else {
            hasType = false;
            mEventType_name.add(getResources().getString(R.string.add_event_check_no_type));
            String status = getResources().getString(R.string.add_event_check_no_status);
            mEventType_status.add(status);
            mStatus = status;
            hasStatus = false;
            mSpinnerType.setEnabled(false);
            spinner_status.setEnabled(false);
        }
        // The cast applies a numeric conversion to displayOrder, so it sorts as a number and, for
        // example, "10" comes after "9".
        String orderby = "CAST([displayOrder] as binary) ASC";
        cursor = DatabaseHelper.getInstance(this).getAllAndOrder("keyword", null, orderby);
        while (cursor.moveToNext()) {
            Keyword entry = new Keyword();
            String keyword_name = cursor.getString(cursor.getColumnIndex("name"));
            String keyword_id = cursor.getString(cursor.getColumnIndex("keyword_id"));
            mEventCustomer_name.add(keyword_name);
            entry.setAddress(cursor.getString(cursor.getColumnIndex("address")));
            entry.setContactName(cursor.getString(cursor.getColumnIndex("contactName")));
            entry.setDisplayOrder(cursor.getString(cursor.getColumnIndex("displayOrder")));
            entry.setKeywordId(keyword_id);
            entry.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
            entry.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));
            entry.setName(keyword_name);
            entry.setNote(cursor.getString(cursor.getColumnIndex("note")));
            entry.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
            mKeywordList.add(entry);
        }
        cursor.close();

        // The adapter is handed a copy of the names, but getCustomView reads mEventType_name
        // directly, so the labels follow the vector.
        EventTypeAdapter adapter_type = new EventTypeAdapter(this, R.layout.spinner, vectorToStringArray(mEventType_name));
        // Backed directly by mEventCustomer_name, so adding or reordering names shows up after
        // notifyDataSetChanged.
        final ArrayAdapter<String> adapter_keyword = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mEventCustomer_name);
        mAdapter_keyword = adapter_keyword;
        ArrayAdapter<String> adapter_status = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mEventType_status);
        ArrayAdapter<String> adapter_department = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, department_name);
        final ArrayAdapter<String> adapter_employee = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mEmployeeName);
        mAdapter_search = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mSearchEventCustomer);
        mAdapter_search.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner_department.setAdapter(adapter_department);
        adapter_department.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // A department pick sets mDepartmentId and reloads its employees. SELECT_ALL hides the
        // employee spinner. In search mode the first employee entry is SELECT_ALL with pky "0", so
        // the assignee stays "0" after the reset below. In the user's own department the user is
        // preselected; elsewhere the first employee is.
        spinner_department.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mDepartmentId = department_id.get(position);
                if (department_name.get(position).contentEquals(SELECT_ALL)) {
                    mAssigneePky = "0";
                    spinner_employee.setVisibility(View.INVISIBLE);
                } else {
                    spinner_employee.setVisibility(View.VISIBLE);
                }
                reloadEmployee(mDepartmentId);
                // A department with no employees leaves no one to assign.
                mAssigneePky = mEmployeePky.isEmpty() ? "" : mEmployeePky.get(0);
                adapter_employee.notifyDataSetChanged();
                if (currentUserDepartmentId.contentEquals(mDepartmentId)) {
                    // ServerApis.mEmployeePky is the logged-in user's pky.
                    String currentUserPky = ServerApis.mEmployeePky;
                    int i = 0;
                    // If the current user is not found, i ends at size() and the first entry
                    // stays selected.
                    for (i = 0; i < mEmployeePky.size(); i++) {
                        if (mEmployeePky.get(i).contentEquals(currentUserPky)) {
                            mAssigneePky = currentUserPky;
                            break;
                        }
                    }
                    spinner_employee.setSelection(i < mEmployeePky.size() ? i : 0, true);
                } else {
                    spinner_employee.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinner_employee.setAdapter(adapter_employee);
        adapter_employee.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
         
         spinner_employee.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions line up with mEmployeePky because reloadEmployee fills the name and
                // pky lists together.
                mAssigneePky = mEmployeePky.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    
        mSpinnerType.setAdapter(adapter_type);
        adapter_keyword.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_keyword.setAdapter(adapter_keyword);
        adapter_status.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_status.setAdapter(adapter_status);
        // A type pick reloads the statuses for that type and refreshes the status spinner. In add
        // mode it also switches the layout for check-in and resets mStatus to the first status.
        mSpinnerType.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (mEventType_id.size() != 0) {
                    mType = mEventType_id.get(position);
                    hasType = true;
                    reloadTypeStatus(mEventType_id.get(position));
                    ((BaseAdapter) spinner_status.getAdapter()).notifyDataSetChanged();
                    if (!mIsActionSearch)
                        setForCheckInAndOut(position);
                    // Only a row created by EventTypeAdapter has tv_spinner_text; the label is
                    // left-aligned once the row view exists.
                    if (view != null) {
                        ((TextView) view.findViewById(R.id.tv_spinner_text)).setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    } else {
                        Log.w("AddEvent", "on mSpinnerType view is null");
                    }
                } else {
                    spinner_status.setEnabled(false);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinner_keyword.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads through the spinner's current adapter, because after a search the
                // positions refer to mAdapter_search and not to the full list.
                mCustomer = (String) spinner_keyword.getAdapter().getItem(position);
                // Remembered so that choosing the check-in type can select the same customer
                // again.
                mCheckInItemId = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinner_keyword.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // When there are no customers at all, lifting the finger opens the search and add
                // dialog instead of an empty dropdown; returning true consumes the touch.
                if(event.getAction()==MotionEvent.ACTION_UP&&mEventCustomer_name.size()==0){
                    setEditTextDialog(AddEvent.this);
                    spinner_keyword.setPressed(false);
                    return true;
                }else {
                return false;
                }
            }
        });

        spinner_status.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions line up with mEventType_status, which is also the backing list of the
                // status adapter.
                mStatus = mEventType_status.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Add mode starts on the user's own department by matching department_id; search mode
        // starts on SELECT_ALL at index 0.
        if (!mIsActionSearch) {
            int i = 0;
            for (i = 0; i < department_id.size(); i++) {
                if (department_id.get(i).contentEquals(currentUserDepartmentId)) {
                    break;
                }
            }
            spinner_department.setSelection(i);
        } else {
            spinner_department.setSelection(0);

        }
    }

    /**
     * The check-in type hides the title row and the block below it, gives the bottom spacer a
     * weight of 416 instead of 48, locks the urgency toggle and selects the remembered customer
     * again. In either case mStatus is set to the type's first status. A type with no statuses
     * gets a placeholder and hasStatus false, so saving is refused.
     */
    protected void setForCheckInAndOut(int position) {
        if (mEventType_name.get(position).contentEquals("打卡")) {
            mLl_addevent_title.setVisibility(View.GONE);
            mLl_addevent_fourth2eight.setVisibility(View.GONE);
            mIsCheckInAndOut = true;
            mBottom_spaces.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 416));
            mTv_addevent_status.setClickable(false);
            spinner_keyword.setSelection(mCheckInItemId);
        }else{
            mIsCheckInAndOut = false;
            mLl_addevent_title.setVisibility(View.VISIBLE);
            mLl_addevent_fourth2eight.setVisibility(View.VISIBLE);
            mBottom_spaces.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 48));
            mTv_addevent_status.setClickable(true);
        }
        if (mEventType_status.size() != 0) {
            mStatus = mEventType_status.get(0);
            hasStatus = true;
            spinner_status.setEnabled(true);
        } else {
            String status = getResources().getString(R.string.add_event_check_no_status);
            mEventType_status.add(status);
            mStatus = status;
            ((BaseAdapter) spinner_status.getAdapter()).notifyDataSetChanged();
            hasStatus = false;
            spinner_status.setEnabled(false);
        }
    }

    /**
     * Collapses the urgency chooser back to one 36dp row and shows the bottom spacer again; it
     * runs after either urgency option is tapped.
     */
    private void resetLayout() {
        mBottom_spaces.setVisibility(View.VISIBLE);
        ll_ld.setVisibility(View.GONE);
        ll_md.setVisibility(View.GONE);
        ll_event_status.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getPxFromDp(this,36)));
        ll_event_status_mid.setBackgroundResource(R.drawable.bg_login_editbox_unselected);
    }

    /**
     * Expands the status row to 72dp to show both urgency options, and hides the bottom spacer to
     * make room.
     */
    private void changeLayout() {
        Log.d("test", "height is " + ll_event_status.getHeight());
        mBottom_spaces.setVisibility(View.GONE);
        ll_ld.setVisibility(View.INVISIBLE);
        ll_event_status.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getPxFromDp(this,72)));
        ll_md.setVisibility(View.VISIBLE);
        ll_event_status_mid.setBackgroundResource(R.drawable.bg_event_text_pressed);
    }

    /**
     * Refills the employee vectors in place, so adapter_employee only has to be notified. In
     * search mode SELECT_ALL with pky "0" goes first. The department id is put inside single
     * quotes in the where clause.
     */
    private void reloadEmployee(String department_id) {
        mEmployeeName.clear();
        mEmployeePky.clear();
        String where = "'" + department_id + "'" + " = " + "department_id";
        if (mIsActionSearch) {
            mEmployeeName.add(SELECT_ALL);
            mEmployeePky.add("0");
        }
        Cursor cursor = DatabaseHelper.getInstance(AddEvent.this).getAll("employee", where);
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String pky = cursor.getString(cursor.getColumnIndex("employee_pky"));
            mEmployeeName.add(name);
            mEmployeePky.add(pky);
        }
        cursor.close();
    }

    /**
     * Refills the status names for one type in place; search mode puts SELECT_ALL first. Callers
     * notify the status adapter afterwards.
     */
    private void reloadTypeStatus(String type_id) {
        mEventType_status.clear();
        if (mIsActionSearch) {
            mEventType_status.add(SELECT_ALL); 
        }
        String where = "'" + type_id + "'" + " = " + "type_id";
        Cursor cursor = DatabaseHelper.getInstance(this).getAll("event_status", where);
        while (cursor.moveToNext()) {
            String type_status = cursor.getString(cursor.getColumnIndex("name"));
            mEventType_status.add(type_status);
        }
        cursor.close();
    }

    private String[] vectorToStringArray(Vector<String> vector) {
        String[] array = new String[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
            array[i] = vector.get(i);
        }
        return array;
    }

  
    /**
     * Shows the start and end dates and times on the four buttons, then turns them into mFrom and
     * mTo. Months are stored zero-based, so month 2 is shown as 3, and the date text is not
     * zero-padded. The time text is padded through timeformat, e.g. "9:5" becomes "09:05". The
     * combined text is parsed with sdf and formatted again with mDateFormat, which adds the zone
     * offset.
     */
    private void updateDisplay() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Date startdate = null, enddate = null;
        String starttime = "", endtime="";
        mBtn_starttime_date
                .setText(new StringBuilder().append(mStartYear).append("-").append((mStartMonth + 1)).append("-").append(mStartDay).append(" "));
        mBtn_endtime_date.setText(new StringBuilder().append(mEndYear).append("-").append((mEndMonth + 1)).append("-").append(mEndDay)
                .append(" "));
        try {
            starttime = new StringBuilder().append(mStartYear).append("-").append((mStartMonth + 1)).append("-").append(mStartDay).append(" ")
                    .append(timeformat.format(timeformat.parse(new StringBuilder().append(mStartHour).append(":").append(mStartMin).toString())))
                    .toString();
            mBtn_starttime_time.setText(timeformat.format(timeformat.parse(new StringBuilder().append(mStartHour).append(":").append(mStartMin)
                    .toString())));
        } catch (ParseException e1) {
            Log.e("AddEvent", "updateDisplay mBtn_starttime_date : ParseException");
            e1.printStackTrace();
            
        }
        try {
            endtime = new StringBuilder().append(mEndYear).append("-").append((mEndMonth + 1)).append("-").append(mEndDay).append(" ")
                    .append(timeformat.format(timeformat.parse(new StringBuilder().append(mEndHour).append(":").append(mEndMin).toString())))
                    .toString();
            mBtn_endtime_time.setText(timeformat.format(timeformat.parse(new StringBuilder().append(mEndHour).append(":").append(mEndMin).toString())));
            
 
        } catch (ParseException e1) {
            Log.e("AddEvent", "updateDisplay mBtn_endtime_date : ParseException");
            e1.printStackTrace();
        }

        try {
            startdate = sdf.parse(starttime);
            enddate = sdf.parse(endtime);
        } catch (ParseException e) {
            Log.e("AddEvent", "updateDisplay startdate enddate : ParseException");
            e.printStackTrace();
        }
        // When parsing above fails, startdate or enddate stays null when it reaches format here.
        mFrom = mDateFormat.format(startdate);
        mTo = mDateFormat.format(enddate);
    }

    /*************** *以下提供時間元件的選擇*************** */
    static final int DATE_DIALOG_ID = 0;
    /**
     * Dialog ids for showDialog; start and end dates share mDateSetListener, and the two time
     * dialogs share mTimeSetListener.
     */
    static final int ENDDATE_DIALOG_ID = 2;
    static final int TIME_DIALOG_ID = 1;
    static final int ENDTIME_DIALOG_ID = 3;
    private int mStartYear;
    private int mStartMonth;
    private int mStartDay;
    private int mStartHour;
    private int mStartMin;
    private int mEndYear;
    private int mEndMonth;
    private int mEndDay;
    private int mEndHour;
    private int mEndMin;

    /**
     * The activity creates each id's dialog once and reuses it, so the values given here are the
     * initial ones. The start minute is cut down to a multiple of ten, e.g. 37 becomes 30, so it
     * fits the picker's ten-minute steps.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        switch (id) {
        case DATE_DIALOG_ID:
            dialog = new DatePickerDialog(this, mDateSetListener, mStartYear, mStartMonth, mStartDay);
            break;
        case TIME_DIALOG_ID:
            mStartMin = mStartMin / 10 * 10;
            dialog = returnTimePickerDialog(this, mTimeSetListener, mStartHour, mStartMin, true);
            break;
        case ENDDATE_DIALOG_ID:
            dialog = new DatePickerDialog(this, mDateSetListener, mEndYear, mEndMonth, mEndDay);
            break;
        case ENDTIME_DIALOG_ID:
            dialog = returnTimePickerDialog(this, mTimeSetListener, mEndHour, mEndMin, true);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DATE_DIALOG_ID:
            break;
        case ENDDATE_DIALOG_ID:
            break;
        case TIME_DIALOG_ID:
            break;
        // Only the end time picker is refreshed before each showing, because changing the start
        // time moves the end time in the background.
        case ENDTIME_DIALOG_ID:
            ((TimePickerDialog) dialog).updateTime(mEndHour, mEndMin);
            break;
        }
    }

    /**
     * In add mode a new start date also moves the end to the same day, while search mode edits the
     * two ends separately. Afterwards the matching display method rebuilds the button text and
     * mFrom and mTo.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if (!mIsEditingEnd) {
                if (mIsActionSearch) {
                    mStartYear = year;
                    mStartMonth = monthOfYear;
                    mStartDay = dayOfMonth;
                    
                } else {
                    mEndYear = mStartYear = year;
                    mEndMonth = mStartMonth = monthOfYear;
                    mEndDay = mStartDay = dayOfMonth;
                    
                }
            } else {
                mEndYear = year;
                mEndMonth = monthOfYear;
                mEndDay = dayOfMonth;
            }
            if (!mIsActionSearch) {
                updateDisplay();
            } else {
                updateDisplaySearch(mIsEditingEnd);
            }
        }

    };
    /**
     * Setting the start time also moves the end to two hours later through resetTimeEndTimePicker;
     * setting the end changes only the end.
     */
    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (!mIsEditingEnd) {
                mStartHour = hourOfDay;
                mStartMin = minute;
                resetTimeEndTimePicker();
            } else {
                mEndHour = hourOfDay;
                mEndMin = minute;
            }
            updateDisplay();
        }
    };

    /**
     * Returns a TimePickerDialog whose onTimeChanged snaps each one-minute step of the picker to a
     * ten-minute step before passing the time on.
     */
    public TimePickerDialog returnTimePickerDialog(Context context, TimePickerDialog.OnTimeSetListener callBack, int hourOfDay, int minute,boolean is24HourView) {
        return new TimePickerDialog(context, callBack, hourOfDay, minute, is24HourView) {

            private int mMinute = 0;
            private int mHour = 0;

            @Override
            public void updateTime(int hourOfDay, int minuteOfHour) {
                super.updateTime(hourOfDay, minuteOfHour);
            }

            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mMinute = minute;
                mHour = hourOfDay;
                
                // snap the minute picker to steps of ten, rolling the hour over at the edges
                if(minute%10==1){
                    if(minute/10==5){
                        mMinute = 0;
                        view.setCurrentMinute(mMinute);
                        mHour = hourOfDay + 1;
                        if( mHour == 24){
                            mHour = 0;
                        }
                        view.setCurrentHour(mHour);
                    }else{
                        mMinute = (minute/10+1)*10;
                        view.setCurrentMinute(mMinute);
                    }
                }else if(minute%10 == 9){
                    mMinute = minute/10*10;
                    view.setCurrentMinute(mMinute);
                    if(minute/10==5){
                        mHour = hourOfDay - 1;
                        
                        if( mHour == -1){
                            mHour = 23;
                        }
                        view.setCurrentHour(mHour);
                    }
                }
                super.onTimeChanged(view, mHour, mMinute);
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the selected customer name again when the screen comes back to the front.
        mCustomer = (String) spinner_keyword.getSelectedItem();
    }

    /**
     * Sets the end to the start plus two hours. The calendar rolls an hour of 24 or more into the
     * next day, so a 23:10 start gives an end at 01:10 on the following day.
     */
    protected void resetTimeEndTimePicker() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR,mStartYear);
        c.set(Calendar.MONTH, mStartMonth);
        c.set(Calendar.DAY_OF_MONTH, mStartDay);
        c.set(Calendar.MINUTE, mStartMin);
        c.set(Calendar.HOUR_OF_DAY, mStartHour+2);
        setTimeOfEndTimePicker(c);

    }

    /**
     * Updates only one end of the search range, the start when isEnd is false and the end
     * otherwise, and turns it into mFrom or mTo the same way updateDisplay does. In search mode
     * the end time button keeps its NOT_SPECIFIED label.
     */
    private void updateDisplaySearch(boolean isEnd) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Date startdate = null, enddate = null;
        String starttime="", endtime="";
        if (!isEnd) {
            mBtn_starttime_date
                    .setText(new StringBuilder().append(mStartYear).append("-").append((mStartMonth + 1)).append("-").append(mStartDay).append(" "));
            try {
                starttime = new StringBuilder().append(mStartYear).append("-").append((mStartMonth + 1)).append("-").append(mStartDay).append(" ")
                        .append(timeformat.format(timeformat.parse(new StringBuilder().append(mStartHour).append(":").append(mStartMin).toString())))
                        .toString();
            } catch (ParseException e1) {
                Log.e("AddEvent", "updateDisplay mBtn_starttime_date : ParseException");
                e1.printStackTrace();
            }
            try {
                startdate = sdf.parse(starttime);
            } catch (ParseException e) {
                Log.e("AddEvent", "updateDisplay startdate enddate : ParseException");
                e.printStackTrace();
            }
            mFrom = mDateFormat.format(startdate);
        } else {
            mBtn_endtime_date.setText(new StringBuilder().append(mEndYear).append("-").append((mEndMonth + 1)).append("-").append(mEndDay)
                    .append(" "));
            try {
                endtime = new StringBuilder().append(mEndYear).append("-").append((mEndMonth + 1)).append("-").append(mEndDay).append(" ")
                        .append(timeformat.format(timeformat.parse(new StringBuilder().append(mEndHour).append(":").append(mEndMin).toString())))
                        .toString();
                if (!mIsActionSearch){
                    mBtn_endtime_time.setText(timeformat.format(timeformat.parse(new StringBuilder().append(mEndHour).append(":").append(mEndMin)
                            .toString())));
                }
            } catch (ParseException e1) {
                 Log.e("AddEvent", "updateDisplay mBtn_endtime_date : ParseException");
                e1.printStackTrace();
            }

            try {
                enddate = sdf.parse(endtime);
            } catch (ParseException e) {
                Log.e("AddEvent", "updateDisplay startdate enddate : ParseException");
                e.printStackTrace();
            }
            mTo = mDateFormat.format(enddate);
        }
    }

    /**
     * Turns the form into search arguments. Each date button's text, such as "Y-M-D ", has its
     * space replaced by "T", and then gets 00:00:00 for the start or 23:59:59 for the end plus the
     * current zone offset. The result is parsed into epoch milliseconds, unless that end holds
     * NOT_SPECIFIED. The customer name is mapped to its id, with SELECT_ALL mapped to "0". The
     * department is sent only when the assignee is "0", meaning all employees.
     */
    private Bundle setSearchData() {
        Bundle bundle = new Bundle();
        try {
            Date today = Calendar.getInstance().getTime();
            // Pattern "Z" gives just the device's current offset, such as +0800, which is appended
            // so that mDateFormat can parse the text.
            SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.getDefault());
            String gmt = sdf.format(today);
            String starttime = mBtn_starttime_date.getText().toString().replace(" ", "T");
            starttime = new StringBuilder(starttime).append("00:00:00").append(gmt).toString();
            String endtime = mBtn_endtime_date.getText().toString().replace(" ", "T");
            endtime = new StringBuilder(endtime).append("23:59:59").append(gmt).toString();
            if (!mFrom.contentEquals(NOT_SPECIFIED)) {
                mFrom = String.valueOf(mDateFormat.parse(starttime).getTime());
            }

            if (!mTo.contentEquals(NOT_SPECIFIED)) {
                mTo = String.valueOf(mDateFormat.parse(endtime).getTime());
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        bundle.putString("days", mDays);
        bundle.putString("type", mType);
        if (!mCustomer.contentEquals(SELECT_ALL)){
            mCustomer = getCustomerId(mCustomer);
        }else{
            mCustomer = "0";
        }
        bundle.putString("keyword", mCustomer);
        bundle.putString("from", mFrom);
        bundle.putString("to", mTo);
        bundle.putString("urgent", mUrgent);
        if(mAssigneePky.contentEquals("0")){
            bundle.putString("department_id",mDepartmentId);
        }
        bundle.putString("employee_pky", mAssigneePky);
        bundle.putString("status", mStatus);
        bundle.putString("description", mEtDescription.getText().toString());

        return bundle;
    }

    /**
     * Looks up a customer by its name, with the name escaped and quoted as an SQL literal. It
     * returns the keyword_id of the first matching row, or "0" when no row has that name, for
     * example a name added only in memory by addNewCustomer.
     */
    private String getCustomerId(String customer) {
        String id = "0";
        String where = DatabaseUtils.sqlEscapeString(customer) + " = " + "name";
        Cursor cursor = DatabaseHelper.getInstance(AddEvent.this).getAll("keyword", where);
        if (cursor.moveToFirst()) {
            id = cursor.getString(cursor.getColumnIndex("keyword_id"));
        }
        cursor.close();

        return id;
    }

    /**
     * Builds the create request from the form. It is called from AddEventTask.onPreExecute on the
     * main thread, so it can read the views before doInBackground sends the request. A check-in
     * sets from and to both to the current time and builds the title from the assignee's name, the
     * type and the status. Other types use the typed title, and urgency defaults to "0".
     */
    private void setAddEventData() {
        mObjectForHashCode = new JSONObject();
        JSONObject objectForParams = new JSONObject();
        if (!TextUtils.isEmpty(mEtDescription.getText().toString())) {
            mDescription = mEtDescription.getText().toString();
        } else {
            mDescription = "";
        }
        if (mIsCheckInAndOut) {
            mFrom = mTo = mDateFormat.format(Calendar.getInstance().getTime());
            mTitle = new StringBuilder(String.valueOf(Utils.getName(AddEvent.this, mAssigneePky))).append(mSpinnerType.getSelectedItem().toString()).append(spinner_status.getSelectedItem().toString()).toString();
        }else{
            if(!TextUtils.isEmpty(mEt_title.getText().toString())){
                mTitle = mEt_title.getText().toString();
            }else{
                mTitle = "";
            }
            if(TextUtils.isEmpty(mUrgent)){
                mUrgent = "0";
            }
        }
        try {

            mObjectForHashCode.put("site_id", ServerApis.mSite_id);
            mObjectForHashCode.put("ssid", ServerApis.mSsid);
            mObjectForHashCode.put("employee_pky", mAssigneePky);
            mObjectForHashCode.put("type", mType);
            mObjectForHashCode.put("from", mFrom);
            mObjectForHashCode.put("to", mTo);
            objectForParams.put("status", mStatus);
            objectForParams.put("keyword", mCustomer);
            // Latitude and longitude are sent as they are, so they are 0 when the timer ran out
            // without a fix.
            objectForParams.put("latitude", mLocation.getLatitude());
            objectForParams.put("longitude", mLocation.getLongitude());
            objectForParams.put("title", mTitle);
            objectForParams.put("urgent", mUrgent);
            objectForParams.put("creator_pky", ServerApis.mEmployeePky);
            objectForParams.put("description", mDescription);
            mObjectForHashCode.putOpt("params", objectForParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Spinner adapter for event types. It inflates a new R.layout.spinner row for both the closed
     * and the dropdown view, and takes each label from mEventType_name by position.
     */
    public class EventTypeAdapter extends ArrayAdapter<String> {

        public EventTypeAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {

            View row = getLayoutInflater().inflate(R.layout.spinner, parent, false);
            TextView label = (TextView) row.findViewById(R.id.tv_spinner_text);
            label.setText(mEventType_name.get(position));
            return row;
        }
    }
    
    /**
     * Reports a connection only when an active network exists and says it is both connected and
     * available.
     */
    public boolean checkNetwork(){
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if(activeNetInfo!=null&&activeNetInfo.isConnected()&&activeNetInfo.isAvailable()){
            
            return true;
        }
        return false;
    }
    
    /**
     * Shows a dialog that offers to open the wireless settings. The dialog does not block, so the
     * value returned is whatever mIsSettingsOpened held before the user answers.
     */
    public boolean openNetworkDialog(String message) {
        if(TextUtils.isEmpty(message)){
            message = getString(R.string.network_default_message);
        }
        new AlertDialog.Builder(AddEvent.this).setTitle("").setMessage(message).setCancelable(false)
                .setPositiveButton(getString(R.string.network_yes), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                        mIsSettingsOpened = true;
                    }
                }).setNegativeButton(getString(R.string.network_no), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        mIsSettingsOpened = false;
                    }
                }).show();
        return mIsSettingsOpened;
    }

    /**
     * Creates the event and uploads its pictures. createEventTicket returns either a numeric error
     * code or the new event's JSON. On JSON, the error code becomes 0 and uploadPictureFlow runs
     * in the background. The task's result is the upload error message, or empty on success or
     * when the create call failed.
     */
    public class AddEventTask extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog;
        int mErrorcode = -1;

        public AddEventTask(Activity context) {
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setMessage("傳送中");
            dialog.show();
            setAddEventData();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                
            }
            if (TextUtils.isEmpty(result)) {

                // An empty result with a non-zero code means the create call failed: a session
                // error shows the session dialog, and other codes show the server message, logging
                // out first for the account code checked below.
                if (mErrorcode != 0) {
                    if (mErrorcode == ServerApis.ERRORCODE_SESSION_ID_ERROR) {
                        mAlertDialog.show();
                    } else {
                        if(mErrorcode == ServerApis.ERRORCODE_LOGIN_ERROR_ACCOUNT_ALLOW){
                            Utils.logout(AddEvent.this);
                        }
                        Toast toast = Toast.makeText(AddEvent.this, ServerApis.mErrorMessage, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    boolean fromWidgetBackToSlideListView =false;
                    // Opened from the widget, the screen starts SlideListview itself; otherwise it
                    // hands a result back to the screen that opened it.
                    if (getIntent().hasExtra("from_widget_back_to_slide_listview")) {
                        fromWidgetBackToSlideListView = true; 
                    }
                    backToSlideListview(AddEvent.this, true, fromWidgetBackToSlideListView);
                }
            } else {
                // A non-empty result means the event exists but a picture upload failed, so the
                // handler offers a retry.
                mHandler.sendEmptyMessage(0);
            }

            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(String... params) {
            String errorMessage = "";
            String apiResult = ServerApis.getInstance().createEventTicket(AddEvent.this, mObjectForHashCode);
            try{
                // A number that parses is an error code from the server; anything else means
                // success and holds the event JSON.
                mErrorcode = Integer.valueOf(apiResult);
            }catch(NumberFormatException e){
                    mErrorcode = 0;
                    mApiResult = apiResult;
                    errorMessage = uploadPictureFlow(AddEvent.this, apiResult);
            }
            return errorMessage;
        }

    }

    /**
     * Location callback, registered only in add mode. Customers with positive coordinates within
     * Utils.GPS_DISTANCES, measured by GreatCircle.getDistance, are collected and sorted nearest
     * first, with ties ordered by displayOrder. They are then moved to the top of the customer
     * list. The spinner names are rebuilt from mKeywordList and the nearest customer becomes
     * mCustomer.
     */
    @Override
    public void onAvailableCalculateDistance(double lat, double lon, boolean isAvailable) {
        if (isAvailable) {
            double targetLat;
            double targetLon;
            for (int i = mKeywordList.size() - 1; i >= 0; i--) {
                targetLat = Double.parseDouble(mKeywordList.get(i).getLatitude());
                targetLon = Double.parseDouble(mKeywordList.get(i).getLongitude());
                if (targetLat > 0 && targetLon > 0) {
                    double tempDistance = GreatCircle.getDistance(lat, lon, targetLat, targetLon, 1);
                    if (tempDistance < Utils.GPS_DISTANCES) {
                        Log.w("AddEvent", "minDisteance is " + tempDistance + " " + mKeywordList.get(i).getName());
                        Keyword entry = mKeywordList.get(i);
                        entry.setDistance(tempDistance);
                        mSortList.add(entry);
                    }
                }
            }
            
            if (mSortList.size() >= 2) {
                Collections.sort(mSortList, new Comparator<Keyword>() {
                    @Override
                    public int compare(Keyword entryOne, Keyword entryTwo) {
                        // Maps the distance difference to -1, 0 or 1, so near-equal fractions are
                        // not cut to 0 as an int conversion would; only exactly equal distances
                        // fall back to comparing displayOrder as integers.
                        double result = entryOne.getDistance() - entryTwo.getDistance();
                        int flag;
                        if (result > 0) {
                            flag = 1;

                        } else if (result == 0) {
                            flag = Integer.parseInt(entryOne.getDisplayOrder()) - Integer.parseInt(entryTwo.getDisplayOrder());
                        } else {
                            flag = -1;
                        }
                        return flag;
                    }
                });
            }
            if (mSortList.size() > 0) {
              // move the nearby customers to the top of the list, nearest first
              for(int i=0;i<mSortList.size();i++){
                  // Worked case: with the list [A, B, C, D] and the near list [C, A], step 0
                  // removes C and inserts it at 0, giving [C, A, B, D]. Step 1 removes A and
                  // inserts it at 1, so the order stays [C, A, B, D].
                  String targetId = mSortList.get(i).getKeywordId();
                    for(int k=0;k<mKeywordList.size();k++){
                        if(targetId.contentEquals(mKeywordList.get(k).getKeywordId())){
                            mKeywordList.remove(k);
                            mKeywordList.add(i, mSortList.get(i));
                            break;
                        }
                    }
            }
              mEventCustomer_name.clear();
              for(int i=0;i<mKeywordList.size();i++){
                  mEventCustomer_name.add(mKeywordList.get(i).getName());
              }
                ((BaseAdapter) spinner_keyword.getAdapter()).notifyDataSetChanged();
                mCustomer = mEventCustomer_name.get(0);
            }
        
        }
    }
    
    /**
     * Runs on a background thread after the event is created. It reads event_pky and event_id from
     * the create response and keeps the id in mEvent_id for the list refresh and any retry. It
     * registers one attachment per picture through addAttachment, then uploads each picture twice,
     * as "_l" and "_s", to S3. It returns an empty string on success or when addAttachment
     * returned a numeric code, and otherwise the first error met.
     */
    private String uploadPictureFlow(Context context, String apiResult) {
        String errorMessage = "";
        JSONObject obj = null;
        try{
            obj = new JSONObject(apiResult);
        }catch(JSONException e){
            e.printStackTrace();
        }
        String eventPky = obj.optString("event_pky");
        String eventId = obj.optString("event_id");
        mEvent_id = eventId;
        JSONArray array = new JSONArray();
        for(int i=0;i<mHashMap.size();i++){
            JSONObject attachment = new JSONObject();
            try{
            String path = mFilePath.get(i);
            // The extension is the text after the last dot, e.g. a path ending in IMG_1.jpg gives
            // "jpg"; here it goes to the server without the dot.
            String extension = path.substring(path.lastIndexOf(".")+1, path.length());
                attachment.putOpt("extName", extension);
                attachment.putOpt("eventPky", eventPky);
                attachment.putOpt("eventId", eventId);
                attachment.putOpt("description","");
            }catch(JSONException e){
                e.printStackTrace();
            }
            array.put(attachment);
        }
        JSONObject attachObject = new JSONObject();
        try{
            attachObject.putOpt("site_id", ServerApis.mSite_id);
            attachObject.putOpt("ssid", ServerApis.mSsid);
            attachObject.putOpt("attachment_array", array.toString());
            }catch(JSONException e){
                e.printStackTrace();
            }
        String attachmentResult = ServerApis.getInstance().addAttachment(this,
                attachObject);
        JSONArray attachment_array = null;
        // a numeric result is an error code; anything else is the attachment list
        try{
        // Only the parse outcome matters here: a numeric result skips the upload, and a
        // non-numeric one is read as the attachment array in the catch block.
        Integer.valueOf(attachmentResult);
        }catch(NumberFormatException e){
            try {
                attachment_array = new JSONArray(attachmentResult);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            SimpleDateFormat toDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
            // Attachment i is paired with mFilePath.get(i) by position, so the server array must
            // come back in the same order as the descriptors sent.
            for(int i = 0;i<attachment_array.length();i++){
            JSONObject attachment = null;
            try {
                attachment = attachment_array.getJSONObject(i);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            String uploadTime = "";
            try {
                // The upload time is reformatted from the server's zoned form to yyyyMMddHHmmss,
                // which becomes part of the hashed object name.
                uploadTime = format.format( toDate.parse(attachment.optString("uploadTime")));
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
            String filepath = mFilePath.get(i);
            int index = filepath.lastIndexOf(".");
            // Unlike the descriptor above, this extension keeps its dot, e.g. ".jpg", because it
            // is appended directly to the object name.
            String extension = filepath.substring(index,filepath.length());
            File file;
            String[] size = new String[]{"l", "s"};
            for(int j=0;j<size.length;j++){
            file = getDifferentSizePicture(context,filepath,size[j]);
                if(file==null){
                    return "FileNotFound";
                }
            // Each size is uploaded right after it is written, because getDifferentSizePicture
            // writes every size to the same temp file, and the next call would overwrite it.
            errorMessage = sendPhotoToS3(file, attachment.optString("attachmentPky"), uploadTime , "_"+size[j], extension);
            if(!TextUtils.isEmpty(errorMessage)){
                    return errorMessage;
                }
            }
        }
            
        }
        return errorMessage;
    }

    /**
     * Uploads one file with a public-read ACL, creating the bucket first if it is missing. The
     * name is the Utils.MD5 hash of uploadTime plus attachment_pky, then the size suffix and the
     * extension, such as hash_l.jpg. It is stored under a folder named after the first
     * dot-separated label of ServerApis.mSiteFqdn. It returns an empty string on success and the
     * exception's message on any failure.
     */
    public String sendPhotoToS3(File file, String attachment_pky,String uploadTime,String pictureSize,String extension) {
        Log.i("AddEvent", "START SEND PHOTO TO S3"); 
        String result = "";

        String md5 = new StringBuilder(uploadTime).append(attachment_pky).toString();
        String pictureName = new StringBuilder(String.valueOf(Utils.MD5(md5))).append(pictureSize).append(extension).toString();
        
        try {
            CannedAccessControlList acl = CannedAccessControlList.PublicRead;
            if (!s3Client.doesBucketExist(Constants.getPictureBucket())) {
                s3Client.createBucket(Constants.getPictureBucket());
            }
            String fqdn = ServerApis.mSiteFqdn;
            int index = fqdn.indexOf(".");
            String key = new StringBuilder(fqdn.substring(0, index)).append("/").append(pictureName).toString();
            
            PutObjectRequest por = new PutObjectRequest(Constants.getPictureBucket(), key, file);
            s3Client.putObject(por.withCannedAcl(acl));

        } catch (Exception exception) {
            result = exception.getMessage();
        }

        return result;
    }
    
    
    
    /**
     * Resizes one picture for upload and writes it as a JPEG to a single fixed temp file,
     * returning that file, or null when decoding fails. The first decode reads only the bounds to
     * get the size without loading pixels. The longer side is scaled to 1136 pixels for "l" and
     * 300 for any other size, and a square picture goes through the height branch.
     */
    private File getDifferentSizePicture(Context context,String filepath,String size) {
        long pictureSize = new File(filepath).length();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filepath, options);
        int width = options.outWidth;
        int height = options.outHeight;
        
        double ratio; 
        // scale the longer side to 1136 for "l" and 300 otherwise
        if (size.contentEquals("l")) {
           // Example: a 4000 by 3000 picture for "l" gives a ratio of 0.284, so the target is 1136
           // by 852; for "s" the ratio is 0.075, giving 300 by 225.
           if(width>height){
               ratio = 1136.0/width;
               width = 1136;
               height = (int) (height*ratio);
               
           }else{
               ratio = 1136.0/height;
               height = 1136;
               width = (int) (width*ratio);
           }
            
        } else {
            if(width>height){
                ratio = 300.0/width;
                width = 300;
                height = (int) (height*ratio);
                
            }else{
                ratio = 300.0/height;
                height = 300;
                width = (int) (width*ratio);
                
            }
        }

        Bitmap target = Utils.decodeSampledBitmapFromFile(context, filepath, width, height, pictureSize, true);
        if (target==null) {
            return null;
        }
        // This measures the decoded bitmap in memory, not the file on disk. At four bytes per
        // pixel, 1136 by 852 is 4544 by 852 bytes, about 3780 KB, which is over 200, so quality 90
        // is used.
        int sizeInKb = sizeOfBitmap(target)/1024;
        int compressSize;
        if(size.contentEquals("l")){
            if(sizeInKb<=200){
                compressSize = 100;
            }else{
                compressSize = 90;
            }
        }else{
            if(sizeInKb<=30){
                compressSize = 100;
            }else{
                compressSize = 90;
            }
        }
        Log.w("AddEvent","target width is "+target.getWidth()+" requireHeight is "+target.getHeight());

        Log.w("AddEvent", "target kb is is " + sizeInKb);
        // Every call writes to this same path, creating the folders if needed, so the caller must
        // use the file before asking for the next size.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/SmartBoss/temp");
        file.getParentFile().mkdirs();
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        target.compress(Bitmap.CompressFormat.JPEG, compressSize, out);
        target.recycle();
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    
    }
    
    /**
     * Bytes per row times the number of rows, the bitmap's raw pixel size in memory.
     */
    private int sizeOfBitmap(Bitmap data) { 
            return data.getRowBytes() * data.getHeight(); 
    } 
   

    /**
     * Closes the screen. With isNeedupdate the intent carries "refresh" true and mEvent_id. From
     * the widget it starts SlideListview directly, and otherwise it sets RESULT_OK for the screen
     * that opened it.
     */
    private void backToSlideListview(Activity activity, boolean isNeedupdate, boolean isFromWidgetToAddEvent) {
        Intent intent = new Intent();
        intent.putExtra("refresh", isNeedupdate);
        if (isNeedupdate) {
            intent.putExtra("event_id", mEvent_id);
        }
        if (isFromWidgetToAddEvent) {
            intent.setClass(activity, SlideListview.class);
            activity.startActivity(intent); 
        } else {
            activity.setResult(RESULT_OK, intent);
        }
        activity.finish();
    }
}
