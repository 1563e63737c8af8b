/*
 * Background task that loads the picture attachments of one event and shows their thumbnails in a
 * layout. onPreExecute builds a request from the site id, session id and event id. doInBackground
 * sends it, reads a JSON array of attachment records, and derives a thumbnail path and a
 * large-picture name for each record, downloading the thumbnail through a presigned S3 URL unless
 * a non-empty copy is already on disk. onPostExecute fills the layout with tappable images, or
 * reports failure to the listener.
 */
package com.lanvizo.smartboss.app.component;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.demo.s3uploader.Constants;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.lanvizo.smartboss.app.PreviewPicture;
import com.lanvizo.smartboss.app.api.ServerApis;
import com.lanvizo.smartboss.app.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAttachment extends AsyncTask<String, String, String>{
	private String mEventId;
	private JSONObject mObj;
	private Context mContext;
	private String TAG = "GetAttachment";
	private String mApiResult;
	int mResult = -1;
	private LinearLayout mAttachmentLayout;
	private AmazonS3Client s3Client;
	/**
	 * mFilePath and mLargeBitmapName grow in step, one entry each per attachment, so the same
	 * index refers to the same attachment in onPostExecute.
	 */
	private Vector<String> mFilePath;
	private Vector<String> mLargeBitmapName;
	private ProcessListener mListener;
	public GetAttachment(Context context,String eventid,LinearLayout attachmentLayout,ProcessListener listener){
		mContext = context;
		mEventId = eventid;
		mObj = new JSONObject();
		s3Client = new AmazonS3Client(new BasicAWSCredentials("YOUR_ACCESS_KEY_ID",
	            "YOUR_SECRET_KEY"));
		s3Client.setRegion(Region.getRegion(Regions.AP_NORTHEAST_1));
		mFilePath = new Vector<String>();
		mLargeBitmapName = new Vector<String>();
		mAttachmentLayout = attachmentLayout;
		mListener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		Log.d(TAG,"ready to get event's attachment");
		try {
			// The body is built on the UI thread before doInBackground reads mObj; a JSONException
			// is only logged and leaves the body partly filled.
			mObj.put("site_id", ServerApis.mSite_id);
			mObj.put("ssid", ServerApis.mSsid);
			mObj.put("event_id", mEventId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.onPreExecute();
	}


	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// An empty result is the success case. The old views are cleared first, so running the
		// task again does not duplicate pictures.
		if(TextUtils.isEmpty(result)){
			mAttachmentLayout.removeAllViews();
			for(int i =0;i<mFilePath.size();i++){
				ImageView img = new ImageView(mContext);
				img.setLayoutParams(new ViewGroup.LayoutParams(
		                ViewGroup.LayoutParams.MATCH_PARENT,
		                ViewGroup.LayoutParams.WRAP_CONTENT));
		      	img.setImageBitmap(BitmapFactory.decodeFile(mFilePath.get(i)));
		      	img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				// The tag carries the large-picture name, which the click handler passes to
				// PreviewPicture as the "name" extra.
				img.setTag(mLargeBitmapName.get(i));
				img.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						String filename = (String)v.getTag();
	    				Intent intent = new Intent();
	    				intent.setClass(mContext, PreviewPicture.class);
	    				intent.putExtra("name", filename);
	    				mContext.startActivity(intent);
					}

				});
		      	mAttachmentLayout.addView(img);
		      	View space = new View(mContext);
		      	space.setLayoutParams(new ViewGroup.LayoutParams(
		                ViewGroup.LayoutParams.MATCH_PARENT,
		                10));
		      	mAttachmentLayout.addView(space);
			}
		}else{
			// Any non-empty result, whether a JSON parse message or a download error, reports
			// false and leaves the layout as it was.
			mListener.ProcessingResult(false);
		}
	}


	@Override
	protected String doInBackground(String... params) {
		String errorMessage = "";
		mApiResult = ServerApis.getInstance().getAttachment(mContext, mObj);
		try{
			// A reply that parses as an integer is taken as a status code. Nothing is downloaded
			// and "" is returned, so onPostExecute clears the layout and adds no pictures.
			mResult = Integer.valueOf(mApiResult);
		}catch(NumberFormatException e){
			mResult = 0;
			JSONArray attachment_array = null;
			try {
				// Otherwise the reply must be a JSON array; if it is not, the parse message
				// becomes the result.
				attachment_array = new JSONArray(mApiResult);
			} catch (JSONException e1) {
				e1.printStackTrace();
				return e1.getMessage();
			}
			
	        String filepath="sdcard/SmartBoss/Images/thumbnail/";
	        File file =new File(filepath);
	        // The folder and its .nomedia marker are created only when the folder is missing. The
	        // marker keeps Android's media scanner from listing the thumbnails.
	        if(!file.isDirectory()){
	        	file.mkdirs();
	        	File nomedia = new File(filepath+".nomedia");
	        	try {
					nomedia.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
	        }
			String attach_pky = "";
			String ext = "";
			SimpleDateFormat nameTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss",Locale.getDefault());
			SimpleDateFormat uploadTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
			for(int i=0;i<attachment_array.length();i++){
				JSONObject obj = null;
				try {
					obj = attachment_array.getJSONObject(i);
					attach_pky = obj.optString("attachmentPky");
					ext = obj.optString("extName");
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				
				String date = "";
				try {
					// Reformats the upload time from "yyyy-MM-dd HH:mm:ss" to "yyyyMMddHHmmss". If
					// parsing fails, date stays "" and the names are built from the attachment key
					// alone.
					date = nameTimeFormat.format(uploadTimeFormat.parse(obj.optString("uploadTime")));
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
				// The same MD5 of date plus attachment key names both sizes, told apart by the
				// "_s" and "_l" suffixes before the extension.
				String name = Utils.MD5(date+attach_pky)+"_s."+ext;
				mLargeBitmapName.add(Utils.MD5(date+attach_pky)+"_l."+ext);
				String fqdn = ServerApis.mSiteFqdn;
				// The object key uses the FQDN up to its first dot as a folder, so a FQDN of
				// "a.b.c" with name N gives the key "a/N".
				int index = fqdn.indexOf(".");
				String key = fqdn.substring(0,index)+"/"+name;
				ResponseHeaderOverrides override = new ResponseHeaderOverrides();
		        override.setContentType("image/"+ext);
		        // The URL stays valid for 1000*3600 ms, which is one hour from now.
		        Date expirationDate = new Date(System.currentTimeMillis() + 1000*3600);
		        GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest(Constants.getPictureBucket(), key);
		        urlRequest.setExpiration(expirationDate);
		        urlRequest.setResponseHeaders(override);
		        URL url = s3Client.generatePresignedUrl(urlRequest);
		        
		        File file_inner = new File(file.getAbsolutePath()+"/"+name);
		        // The path is recorded before any download, so both lists stay index-aligned even
		        // when this download fails.
		        mFilePath.add(file_inner.getAbsolutePath());
	    	    // A cached thumbnail with non-zero length is reused; a missing or empty file is
	    	    // fetched again.
	    	    if(!file_inner.isFile() || file_inner.length() == 0){
					try {
						Log.d("s3", " result url is " + url.toURI().toString());
						InputStream is = url.openConnection().getInputStream();
			            BufferedInputStream bis = new BufferedInputStream(is);
			            ByteArrayBuffer baf = new ByteArrayBuffer(50);
			            int current = 0;
			            // Reads one byte at a time into a buffer that starts at 50 bytes and
			            // grows, then writes the whole picture at once.
			            while((current = bis.read()) != -1){
			                baf.append((byte)current);
			            }
			            bis.close();
			            FileOutputStream fos = new FileOutputStream(file_inner);
			            try {
			                fos.write(baf.toByteArray());
			            } finally {
			                fos.close();
			            }
					} catch (URISyntaxException e1) {
						Log.w(TAG,"Get Attachment url faild : URISyntaxException");
						errorMessage = e1.getMessage();
						e1.printStackTrace();
					}catch (IOException e1)  {
						Log.w(TAG,"Get Attachment url faild : IOException");
						errorMessage = e1.getMessage();
					    e1.printStackTrace();
					    // A part written before the failure is not kept as the cached picture.
					    file_inner.delete();
					}
	    		}
			}
		}
		// Holds the message of the last failed download, or "" when every download succeeded; a
		// later failure overwrites an earlier one.
		return errorMessage;
	}

}
