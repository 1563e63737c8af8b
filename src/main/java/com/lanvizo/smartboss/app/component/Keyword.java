/*
 * A mutable record for one keyword entry. It holds an id, name, display order, address,
 * coordinates, phone, contact name and note, all as strings, plus a distance stored separately as
 * a double.
 */
package com.lanvizo.smartboss.app.component;

public class Keyword {
	private String mKeyword_id;
	private String mName;
	private String mDisplayOrder;
	private String mAddress;
	/**
	 * This is the only numeric field. It is not computed from mLatitude and mLongitude here; it
	 * holds whatever the caller passes to setDistance, and it stays 0.0 until then.
	 */
	private double mDistance;
	/**
	 * Coordinates are stored as text, so callers must parse them before doing any distance
	 * arithmetic.
	 */
	private String mLongitude;
	private String mLatitude;
	private String mPhone;
	private String mContactName;
	private String mNote;
	
	public Keyword(){
		
	}
	
	public void setDistance(double dis){
		mDistance = dis;
	}
	
	public double getDistance(){
		return mDistance;
	}
	
	public void setKeywordId(String id){
		mKeyword_id = id;
	}
	
	public void setName(String name){
		mName = name;
	}
	
	public void setDisplayOrder(String order){
		mDisplayOrder = order;
	}
	
	public void setAddress(String address){
		mAddress = address;
	}
	
	public void setLongitude(String lon){
		mLongitude = lon;
	}
	
	public void setLatitude(String lat){
		mLatitude =  lat;
	}

	public void setPhone(String phone){
		mPhone =  phone;
	}
	
	public void setContactName(String contactName){
		mContactName = contactName;
	}
	
	public void setNote(String note){
		mNote = note;
	}
	
	public String getKeywordId(){
		return mKeyword_id;
	}
	
	public String getName(){
		return mName;
	}
	
	public String getDisplayOrder(){
		return mDisplayOrder;
	}
	
	public String getAddress(){
		return mAddress;
	}
	
	public String getLongitude(){
		return mLongitude;
	}
	
	public String getLatitude(){
		return mLatitude;
	}

	public String getPhone(){
		return mPhone;
	}
	
	public String getContactName(){
		return mContactName;
	}
	
	public String getNote(){
		return mNote;
	}
}
