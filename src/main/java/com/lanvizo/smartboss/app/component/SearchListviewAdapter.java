/*
 * Binds a list of Event objects to rows inflated from listitem_search, with each row's height
 * scaled to the screen width. getView reuses the ViewHolderTrack stored in each row's tag and
 * fills it with the event's title, resolved employee name, status and keyword text. It also sets
 * the tracking button from Utils, then decides the row height and whether a date header shows. A
 * single holderTrack field is set by getView and then read by setDisplayDate, so the two must run
 * in that order on one thread. Events of type Event.TIME are disabled rows.
 */
package com.lanvizo.smartboss.app.component;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvizo.smartboss.app.R;
import com.lanvizo.smartboss.app.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SearchListviewAdapter extends BaseAdapter{

	private List<Event> mList;

	private LayoutInflater mInflater;

	private Context mContext;

	/**
	 * Holds the row currently being bound. Every getView call overwrites it, and setDisplayDate
	 * writes into it.
	 */
	private ViewHolderTrack holderTrack;
	
	private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd", Locale.getDefault());
	/**
	 * Header format: abbreviated day of week, then year.month.day, in the device locale.
	 */
	private SimpleDateFormat mDayDateFormat = new SimpleDateFormat("EEE yyyy.MM.dd", Locale.getDefault());

	private int mScreenWidth;

	private int mWhichView;
	
	/**
	 * The image shown beside today's header. It is 0, meaning no image, until setIconResource is
	 * called.
	 */
	private Integer mIconResource = 0;
	
	/**
	 * 0 selects timeline rows with start and end times and date headers. Any other value gives
	 * compact rows that show only an ISO 8601 start time. The four-argument constructor leaves
	 * this at 0.
	 */
	private int mLayout = 0;
	
	public SearchListviewAdapter(Context context, int layoutView, List<Event> eventList,
			int screenwidth, int whichview) {

		mList = eventList;
		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mScreenWidth = screenwidth;
		mWhichView = whichview;
		mLayout = layoutView;
		
	}
	
	public SearchListviewAdapter(Context context, List<Event> eventList,
			int screenwidth, int whichview) {

		mList = eventList;
		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mScreenWidth = screenwidth;
		mWhichView = whichview;
	}
	
	public void setIconResource(Integer resource){
		mIconResource = resource;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list ask isEnabled for each position.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		if (mList.get(position).getEventType() == Event.TIME) {
			return false;
		} else {
			return super.isEnabled(position);
		}
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {

			// The same row layout is inflated whatever mLayout holds; only sizes and visibility
			// differ afterwards.
			convertView = mInflater.inflate(R.layout.listitem_search, parent,
					false);
			holderTrack = findTrackView(convertView);
			// Row height keeps a 196:640 ratio to the width; for example, a width of 720 gives
			// 720*196/640 = 220 px. Both branches below set the height again.
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(mScreenWidth,
					(mScreenWidth * 196) / 640);
			convertView.setLayoutParams(layoutParams);
			convertView.setTag(holderTrack);
		} else {
			holderTrack = (ViewHolderTrack) convertView.getTag();
		}
		final Event event = mList.get(position);
		// The tag carries the event, so TrackEventOnClickListener can read it when the button is
		// clicked.
		holderTrack.cbFavorite.setTag(event);
		holderTrack.cbFavorite.setChecked(Utils.isTrackingEvent(mContext, event.getCommonId(),"track_events"));
		holderTrack.target = mList.get(position).getTitle();
		holderTrack.name = Utils.getName(mContext,
				mList.get(position).getEmployeePky());
		holderTrack.status = mList.get(position).getStatus();
		holderTrack.customer = Utils.getKeyword(
				mContext, mList.get(position).getKeyword());

		holderTrack.tvCustomer.setText(holderTrack.customer);
		holderTrack.tvName.setText(holderTrack.name);
		holderTrack.tvStatus.setText(holderTrack.status);
		holderTrack.tvTarget.setText(holderTrack.target);

		// 設置事件type：打卡事件無結束時間
		String type = Utils.getType(mContext, mList.get(position).getType(),
				mList.get(position).getEventType());
		// When the type is empty, the end-time visibility left over from a reused row is not
		// reset.
		if (!TextUtils.isEmpty(type)) {
			if (type.contentEquals("打卡")) {
				holderTrack.tvEndTime.setVisibility(View.GONE);
			} else {
				holderTrack.tvEndTime.setVisibility(View.VISIBLE);
			}
		}
		// 未讀留言
		if (mList.get(position).getUnread() > 0) {
			holderTrack.tvUnread.setVisibility(View.VISIBLE);
			holderTrack.tvUnread.setText(String.valueOf(mList.get(position)
					.getUnread()));
			holderTrack.tvUnread.setTextColor(Color.WHITE);
		} else {
			holderTrack.tvUnread.setVisibility(View.INVISIBLE);
		}

		// 設置狀態的顏色
		String urgent = mList.get(position).getUrgent();
		// Urgent styling applies unless the urgent string contains "0", so a null or empty value
		// also counts as urgent.
		if (TextUtils.isEmpty(urgent) || !urgent.contains("0")) {
			holderTrack.llStatus
					.setBackgroundResource(R.drawable.bg_textview_urgent_status);
		} else {
			holderTrack.llStatus
					.setBackgroundResource(R.drawable.bg_textview_normal_status);
		}
		// The target column's weight is 422 when the name column is hidden and 312 when it is
		// shown.
		if (mWhichView == Utils.ChildLayout.PERSONAL) {
			holderTrack.llName.setVisibility(View.GONE);
			holderTrack.llTarget
					.setLayoutParams(new LinearLayout.LayoutParams(0,
							LinearLayout.LayoutParams.MATCH_PARENT, 422));
		} else {
			holderTrack.llName.setVisibility(View.VISIBLE);
			holderTrack.llTarget
					.setLayoutParams(new LinearLayout.LayoutParams(0,
							LinearLayout.LayoutParams.MATCH_PARENT, 312));
		}

		// 解析日期 time (yyyy-MM-dd)
		Date date = null;
		try {
			// On a parse failure the header shows the day of the start time.
			date = mSimpleDateFormat.parse(mList.get(position).getTime());
		} catch (ParseException e) {
			e.printStackTrace();
			// The start time is read as epoch milliseconds by Date(long).
			date = new Date(mList.get(position).getStartTime());
		}
		
		if(mLayout == 0){
			holderTrack.endTime = Utils.getDisplayTime(mList.get(position)
					.getEndTime());
			holderTrack.startTime = Utils.getDisplayTime(mList.get(position)
					.getStartTime());

			holderTrack.tvEndTime.setText(holderTrack.endTime);
			holderTrack.tvStartTime.setText(holderTrack.startTime);

			// A header appears only when this row's day string differs from the previous row's.
			// Same-day events that are not adjacent in the list therefore each get their own
			// header. Rows without a header shrink to 136/640 of the width; for example, a width
			// of 720 gives 153 px.
			if (position != 0) {
				if (mList.get(position).getTime()
						.contentEquals(mList.get(position - 1).getTime())) {
					holderTrack.llDate.setVisibility(View.GONE);
					AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(mScreenWidth,
							(mScreenWidth * 136) / 640);
					convertView.setLayoutParams(layoutParams);
				} else {
					AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(mScreenWidth,
							(mScreenWidth * 196) / 640);
					convertView.setLayoutParams(layoutParams);
					holderTrack.llDate.setVisibility(View.VISIBLE);
					holderTrack.date = mDayDateFormat.format(date);
					holderTrack.tvDate.setText(holderTrack.date);
				}
			} else {
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(mScreenWidth,
						(mScreenWidth * 196) / 640);
				convertView.setLayoutParams(layoutParams);
				holderTrack.llDate.setVisibility(View.VISIBLE);
				holderTrack.date = mDayDateFormat.format(date);
				holderTrack.tvDate.setText(holderTrack.date);
			}
		}else{
			// In compact rows the header and end time are always hidden, and every row uses the
			// short height.
			holderTrack.llDate.setVisibility(View.GONE);
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(mScreenWidth,
					(mScreenWidth * 136) / 640);
			convertView.setLayoutParams(layoutParams);
			holderTrack.startTime = Utils.getDateInISO8601(new Date(mList.get(position)
					.getStartTime()));
			holderTrack.tvEndTime.setVisibility(View.GONE);
			holderTrack.tvStartTime.setText(holderTrack.startTime);
			
		}
		int dayAfter = mList.get(position).getDayAfterTime();
		// 先清空圖標，避免重用的view殘留舊圖標
		holderTrack.ivIcon.setImageResource(0);
		setDisplayDate(dayAfter);
		return convertView;
	}
	
	
	/**
	 * Writes a relative-day label into holderTrack.tvTimeadv. Days -1, 0 and 1 get fixed words.
	 * Other values show a count in the largest unit that fits (365, 30 or 7 days, otherwise plain
	 * days), with a before or after suffix. For example, day = -45 gives 45/365 = 0 and 45/30 = 1,
	 * so the label is 1月前; day = 10 gives 1周後.
	 */
	private void setDisplayDate(int day) {
		String beforeOrAfter = "";
		if (day > 0) {
			beforeOrAfter = "後";
		} else {
			beforeOrAfter = "前";
		}
		switch (day) {
		case 0:
			holderTrack.tvTimeadv.setText("今日");
			holderTrack.ivIcon.setImageResource(mIconResource);
			break;
		case 1:
			holderTrack.tvTimeadv.setText("明日");
			break;
		case -1:
			holderTrack.tvTimeadv.setText("昨日");
			break;
		default:
			break;
		}

		// Integer division truncates, so 59 days reads as 1 month and 13 days reads as 1 week.
		if(Math.abs(day)>=2){
			String dayType;
			int number;
			if(Math.abs(day)/365>0){
				dayType="年";
				number = Math.abs(day)/365;
			}else if(Math.abs(day)/30>0){
				dayType="月";
				number = Math.abs(day)/30;
			}else if(Math.abs(day)/7>0){
				dayType="周";
				number = Math.abs(day)/7;
			}else{
				dayType="天";
				number = Math.abs(day);
			}
			holderTrack.tvTimeadv.setText(new StringBuilder(String.valueOf(number))
					.append(dayType).append(beforeOrAfter).toString());
		}

	}
	
	
	/**
	 * Looks up each child view once per inflated row and attaches the tracking click listener. It
	 * also assigns holderTrack as a side effect before returning it.
	 */
	private ViewHolderTrack findTrackView(View convertView) {

		holderTrack = new ViewHolderTrack();

		holderTrack.llDate = (LinearLayout) convertView
				.findViewById(R.id.ll_listitem_date);
		holderTrack.llStatus = (LinearLayout) convertView
				.findViewById(R.id.ll_textview_status);
		holderTrack.llTarget = (LinearLayout) convertView
				.findViewById(R.id.ll_track_target);
		holderTrack.llName = (LinearLayout) convertView
				.findViewById(R.id.ll_track_name);

		holderTrack.tvCustomer = (TextView) convertView
				.findViewById(R.id.tv_track_customer);
		holderTrack.tvEndTime = (TextView) convertView
				.findViewById(R.id.tv_track_endtime);
		holderTrack.tvName = (TextView) convertView
				.findViewById(R.id.tv_track_name);
		holderTrack.tvStartTime = (TextView) convertView
				.findViewById(R.id.tv_track_starttime);
		holderTrack.tvStatus = (TextView) convertView
				.findViewById(R.id.tv_track_status);
		holderTrack.tvTarget = (TextView) convertView
				.findViewById(R.id.tv_track_target);
		holderTrack.tvUnread = (TextView) convertView
				.findViewById(R.id.tv_li_track_unread);
		holderTrack.tvTimeadv = (TextView) convertView
				.findViewById(R.id.tv_listitem_date_timeadv);
		holderTrack.tvDate = (TextView) convertView
				.findViewById(R.id.tv_listitem_date);

		holderTrack.ivIcon = (ImageView) convertView
				.findViewById(R.id.ic_listitem_date_newmsg);
		holderTrack.cbFavorite =  (CheckableImageButton)convertView
                .findViewById(R.id.ibtn_favorite);
		holderTrack.cbFavorite.setOnClickListener(new TrackEventOnClickListener(mContext));
		// Without this, the button would take focus and row clicks would not reach the list.
		holderTrack.cbFavorite.setFocusable(false);
		return holderTrack;
	}

	
}
