/*
 * Caches the child views of one search-list row, found once by findTrackView and kept in the row's
 * tag, plus the text last bound to them. The fields are package-private and are set directly by
 * the adapter.
 */
package com.lanvizo.smartboss.app.component;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 追蹤事情時的控件
 */

public class ViewHolderTrack {

	LinearLayout llDate;
	LinearLayout llTarget;
	LinearLayout llStatus;
	LinearLayout llName;
	// 客戶
	TextView tvCustomer;
	TextView tvStatus;
	TextView tvEndTime;
	TextView tvStartTime;
	TextView tvName;
	TextView tvTarget;
	// 小紅點(未讀留言)
	TextView tvUnread;
	// time seperator
	TextView tvDate;
	TextView tvTimeadv;
	// icon of new message
	ImageView ivIcon;
	
	CheckableImageButton cbFavorite;
	// 相应item的顺序
	int position;

	String date;
	String target;
	String name;
	String customer;
	String status;
	String startTime;
	String endTime;
}
