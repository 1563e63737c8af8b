/*
 * Shows one picture in a zoomable view, either a local image being chosen (when a "key" extra is
 * present) or a named picture fetched from S3. In the local mode the user can drop the picture
 * from the selection map or open PhotoGallery to choose again; both paths hand the updated map
 * back under "map" with RESULT_OK and finish. In the remote mode the header, bottom bar and select
 * button are hidden, and ImageDownloaderTask builds a one-hour presigned URL, stores the file
 * under sdcard/SmartBoss/Images and decodes it to the screen size. The shown bitmap is kept in
 * mBitmap and recycled when the activity finishes.
 */
package com.lanvizo.smartboss.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.demo.s3uploader.Constants;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.lanvizo.smartboss.app.api.ServerApis;
import com.lanvizo.smartboss.app.component.ZoomableImageView;
import com.lanvizo.smartboss.app.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;

public class PreviewPicture extends Activity {

	private ImageButton mDeletePicture;
	private ImageButton mSelectPicture;
	private ImageButton mPrePage;
	private String mKey;
	private HashMap<String, String> mHashMap = new HashMap<String, String>();
	private AlertDialog mAlertDialog;
	private int mHeight;
	private int mWidth;
	private Bitmap mBitmap;
	private int mScreenWidth;
	private int mScreenHeight;
	private ZoomableImageView mLargePicture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_picture);
		Utils.checkPreference(this);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		mScreenHeight = mHeight = displayMetrics.heightPixels;

		mScreenWidth = mWidth = displayMetrics.widthPixels;

		// Target height for decoding, e.g. a 1280 pixel display gives 1255 and then 1129 after the
		// 0.9 factor truncates.
		mHeight = mHeight - 25;

		mHeight = (int) (mHeight * 0.9);

		// The remote path decodes with mScreenHeight, so both modes use the reduced height.
		mScreenHeight = mHeight;

		mLargePicture = (ZoomableImageView) findViewById(R.id.preview_image);

		mSelectPicture = (ImageButton) findViewById(R.id.btn_select_picture);

		mDeletePicture = (ImageButton) findViewById(R.id.btn_delete_picture);

		// The "key" extra chooses the local mode; without it the remote layout is used.
		if (getIntent().hasExtra("key")) {
			mKey = getIntent().getExtras().getString("key");
			mAlertDialog = new AlertDialog.Builder(this).setTitle("是否取消此圖片")
					.setPositiveButton("確定", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// The map was loaded in onStart, so this removes the current picture
							// from the selection the caller passed in.
							mHashMap.remove(mKey);
							Intent intent = new Intent();
							intent.putExtra("map", mHashMap);
							setResult(Activity.RESULT_OK, intent);
							finish();

						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// nothing

						}
					}).create();

			mSelectPicture.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(PreviewPicture.this, PhotoGallery.class);
					intent.putExtra("map", mHashMap);
					startActivityForResult(intent, 0);

				}
			});

			mDeletePicture.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					mAlertDialog.show();
				}
			});
		} else {
			mSelectPicture.setVisibility(View.INVISIBLE);
			
			LinearLayout ll_header = (LinearLayout) findViewById(R.id.ll_preview_picture_header);
			ll_header.setVisibility(View.GONE);
			
			LinearLayout ll_content = (LinearLayout) findViewById(R.id.ll_preview_picture_content);
			// Zero height with weight 718 lets the weight decide the content height now that
			// header and bottom are gone.
			ll_content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					0, 718));

			LinearLayout ll_bottom = (LinearLayout) findViewById(R.id.ll_preview_picture_bottom);
			ll_bottom.setVisibility(View.GONE);
		}

		mPrePage = (ImageButton) findViewById(R.id.btn_preview_picture_cancel);
		mPrePage.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				PreviewPicture.this.finish();
			}
		});
	}

	@Override
	protected void onStart() {

		super.onStart();

		// Skips reloading when a bitmap is already shown, e.g. returning from PhotoGallery or
		// after the download finished.
		if (mBitmap == null) {
			String key = null;
			if (TextUtils.isEmpty(mKey)) {
				key = getIntent().getExtras().getString("name");
				ImageDownloaderTask task = new ImageDownloaderTask(mLargePicture);
				task.execute(new String[] { key });
			} else {
				key = getIntent().getExtras().getString("uri");
				// The selection map is read here rather than in onCreate; the dialog and select
				// button use it only after this has run.
				mHashMap = (HashMap<String, String>) getIntent().getSerializableExtra("map");
				ContentResolver resolver = getContentResolver();

				mBitmap = Utils.decodeSampledBitmapFromInputStream(resolver, Uri.parse(key),
						mWidth, mHeight);

				mLargePicture.setImageBitmap(mBitmap);
			}

		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Recycles only when the activity is going away, so a paused but living screen keeps its
		// picture.
		if (isFinishing() && mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the PhotoGallery launch; its returned map is passed straight to this
		// screen's caller.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			Intent intent = new Intent();
			mHashMap = (HashMap<String, String>) data.getSerializableExtra("map");
			intent.putExtra("map", mHashMap);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	private class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ZoomableImageView> imageViewReference;
		private AmazonS3Client s3Client;

		public ImageDownloaderTask(ZoomableImageView imageView) {
			imageViewReference = new WeakReference<ZoomableImageView>(imageView);
			s3Client = new AmazonS3Client(new BasicAWSCredentials("YOUR_ACCESS_KEY_ID",
					"YOUR_SECRET_KEY"));
			// Every task builds its own client bound to the Tokyo region.
			s3Client.setRegion(Region.getRegion(Regions.AP_NORTHEAST_1));
		}

		Bitmap downloadBitmap(String pictureName) {
			String key = null;
			String fqdn = ServerApis.mSiteFqdn;
			String path = null;

			// The object key is prefixed with the site host's first label, e.g. "shop.example.com"
			// and "a.png" give "shop/a.png".
			int index = fqdn.indexOf(".");
			path = fqdn.substring(0, index);
			key = path + "/" + pictureName;

			// The text after the last dot sets the response content type, e.g. "png" gives
			// "image/png".
			int indexOfDot = pictureName.lastIndexOf('.');
			String extName = pictureName.substring(indexOfDot + 1, pictureName.length());

			ResponseHeaderOverrides override = new ResponseHeaderOverrides();
			override.setContentType("image/" + extName);

			// The presigned URL expires 3,600,000 ms, one hour, after now.
			Date expirationDate = new Date(System.currentTimeMillis() + 60 * 60 * 1000);

			GeneratePresignedUrlRequest generatePresignedUrlRequest =
				new GeneratePresignedUrlRequest(Constants.getPictureBucket(), key);

			generatePresignedUrlRequest.setExpiration(expirationDate);
			generatePresignedUrlRequest.setResponseHeaders(override);

			URL url = s3Client.generatePresignedUrl(generatePresignedUrlRequest);

			InputStream is;
			File file = null;

			String filepath = "sdcard/SmartBoss/Images";

			file = new File(filepath);

			// A .nomedia file in a new folder keeps the media scanner from listing the cached
			// pictures in galleries.
			if (!file.isDirectory()) {
				file.mkdirs();

				File nomedia = new File(filepath + "/.nomedia");
				try {
					nomedia.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			long size = 0;

			File imgFile = new File(file.getAbsolutePath() + "/" + pictureName);
			// A name that resolves outside the cache folder, such as "../x.jpg", returns no bitmap
			// and nothing is fetched.
			if (!isInsideFolder(file, imgFile)) {
				return null;
			}
			// A cached non-empty file is reused; only a missing or empty file triggers a download.
			if (!imgFile.isFile() || imgFile.length() == 0) {
				try {
					// Only the path is logged; the query string carries the signature
					Log.d("s3", " result url is " + url.toURI().getPath());

					is = url.openConnection().getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);

					ByteArrayBuffer baf = new ByteArrayBuffer(50);

					int current = 0;
					// Reads the whole response into memory one byte at a time before anything is
					// written to disk.
					while ((current = bis.read()) != -1) {
						baf.append((byte) current);
					}
					bis.close();

					FileOutputStream fos = new FileOutputStream(imgFile);
					try {
						fos.write(baf.toByteArray());
						// The size is recorded only for a fresh download; when the cached file is
						// reused it stays 0.
						size = imgFile.length();
					} finally {
						fos.close();
					}

				} catch (URISyntaxException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					// A part written before the failure is not kept as the cached picture.
					imgFile.delete();
				}
			}

			return Utils.decodeSampledBitmapFromFile(PreviewPicture.this, imgFile.getAbsolutePath(),
					mScreenWidth, mScreenHeight, size, false);
		}

		private boolean isInsideFolder(File folder, File target) {
			try {
				// The trailing separator stops a sibling such as ".../Images2/x" from matching the
				// prefix ".../Images".
				String base = folder.getCanonicalPath() + File.separator;
				return target.getCanonicalPath().startsWith(base);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			return downloadBitmap(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled task's result is dropped so it never reaches the view.
			if (isCancelled()) {
				bitmap = null;
			}

			if (imageViewReference != null) {
				ZoomableImageView imageView = imageViewReference.get();
				if (imageView != null && bitmap != null) {
					imageView.setBackgroundColor(Color.TRANSPARENT);
					imageView.setImageBitmap(bitmap);
					// Storing the bitmap lets onStart skip another download and onPause recycle it
					// on finish.
					mBitmap = bitmap;
				}
			}

		}
	}	
}
