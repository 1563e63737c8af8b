/*
 * Shows every image in the external MediaStore as a grid, newest first, and lets the user tick
 * pictures into a selection map from media id to file path, which arrives and is returned under
 * the "map" extra. A view binder wires each cell: column 0 gets a thumbnail loaded off the main
 * thread and column 1 gets the tick button. Thumbnails come from ImageCache memory, then its disk
 * cache, then a sampled decode. Each ImageView holds an AsyncDrawable naming its current task, so
 * a recycled cell cancels or ignores a stale load. A camera button takes a new photo and registers
 * it in MediaStore when the camera app has not.
 */
package com.lanvizo.smartboss.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.commonsware.cwac.task.AsyncTaskEx;
import com.lanvizo.smartboss.app.component.CheckableImageButton;
import com.lanvizo.smartboss.app.component.ImageCache;
import com.lanvizo.smartboss.app.utils.Config;
import com.lanvizo.smartboss.app.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;

public class PhotoGallery extends Activity {
	private static final String TAG = "PhotoGallery";
	private GridView gridView = null;
	private SimpleCursorAdapter simpleCursorAdapter = null;
	private ImageButton mPrepage;
	private ImageButton mCamera;
	/**
	 * Selection keyed by media id with the file path as value; onCreate replaces it with the map
	 * passed in, and a new tick is added only while fewer than three entries are held.
	 */
	private HashMap<String, String> mHashMap = new HashMap<String, String>();
	private ContentResolver mResolver;
	/**
	 * Output path and launch time of the pending camera capture; set when the camera starts and
	 * read back in onActivityResult.
	 */
	private String mName;
	private long mCaptureTime;
	private static final int CAMERA_RESULT = 0;
	/**
	 * Monitor for mPauseWork; worker threads wait on it while paused and are woken by
	 * setPauseWork(false) or onCancelled.
	 */
	private Object mPauseWorkLock = new Object();
	private Bitmap mLoadingBitmap;
	private boolean mPauseWork = false;
	/**
	 * Set true in onPause so running tasks skip the disk lookup and the decode; cleared again in
	 * onResume.
	 */
	private boolean mExitTasksEarly = false;
	/**
	 * Only meaningful inside one onActivityResult call and reset at its end.
	 */
	private boolean mIsMediaStoreChanged = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.checkPreference(this);
		mHashMap = (HashMap<String, String>) this.getIntent()
				.getSerializableExtra("map");
		ImageCache.getInstance().init(this);
		mLoadingBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.empty_photo);
		setContentView(R.layout.sdcard);

		mPrepage = (ImageButton) findViewById(R.id.btn_addpicture_cancel);
		mPrepage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				returnHashMap();
			}
		});

		mCamera = (ImageButton) findViewById(R.id.btn_addpicture_camera);
		mCamera.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				mCaptureTime = Calendar.getInstance().getTimeInMillis();
				mName = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/DCIM/SmartBoss" + "/" + mCaptureTime
						+ ".jpg";
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
						mName)));
				startActivityForResult(intent, CAMERA_RESULT);
			}
		});
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case CAMERA_RESULT:
			if (resultCode == Activity.RESULT_OK) {
				// Only register the photo if the camera app has not already added a newer entry
				Cursor cursor = getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						Config.STORE_IMAGES, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC ");
				if (cursor.moveToFirst()) {
					// The query is sorted by DATE_TAKEN descending, so the first row is the newest
					// image; e.g. camera launched at 1000 ms and newest row taken at 1500 ms means
					// the camera app already indexed a photo, so no second entry is inserted.
					long targetTime = cursor.getLong(cursor
							.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
					if (targetTime > mCaptureTime) {
						mIsMediaStoreChanged = true;
					}
				}

				cursor.close();
				if (!mIsMediaStoreChanged) {
					insertPictureToMediastore();
				}
				// Reset so the next capture is judged on its own.
				mIsMediaStoreChanged = false;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Registers the captured file with the launch time as DATE_TAKEN, which places it at the top
	 * of the newest-first grid.
	 */
	private void insertPictureToMediastore() {
		Log.w(TAG, "insertPictureToMediastore");
		ContentValues values = new ContentValues();

		values.put(MediaStore.Images.Media.TITLE, mName);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DATA, mName);
		values.put(MediaStore.Images.Media.DATE_TAKEN, mCaptureTime);
		getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				values);
	}

	/**
	 * Sends the current selection back to the caller with RESULT_OK and closes the gallery.
	 */
	protected void returnHashMap() {

		Intent intent = new Intent();
		intent.putExtra("map", mHashMap);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Rebuilds the query and adapter on every start, so images added while the activity was
	 * stopped appear; the binder expects the media id at column 0 and the DATA column to exist in
	 * Config.STORE_IMAGES.
	 */
	protected void onStart() {
		super.onStart();

		mResolver = this.getContentResolver();

		final ContentResolver contentResolver = getContentResolver();

		final Cursor cursor = contentResolver.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				Config.STORE_IMAGES, null, null,
				MediaStore.Images.Media.DATE_TAKEN + " DESC ");

		simpleCursorAdapter = new SimpleCursorAdapter(this,
				R.layout.galleryitem, cursor, Config.STORE_IMAGES, new int[] {
						R.id.image, R.id.ibtn_favorite }, 0);

		simpleCursorAdapter.setViewBinder(new ImageLocationBinder());

		gridView = (GridView) findViewById(R.id.sdcard);
		gridView.setAdapter(simpleCursorAdapter);

		// Lets the activity deactivate and requery the cursor along with its own lifecycle.
		startManagingCursor(cursor);

	}

	protected void onResume() {
		super.onResume();
		// Re-enables thumbnail work that onPause told to exit early; this also unpauses any
		// waiting worker.
		this.setExitTasksEarly(false);
		simpleCursorAdapter.notifyDataSetChanged();

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns the selection the same way as the cancel button before the default handling
		// runs.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			returnHashMap();
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onPause() {
		super.onPause();
		// Unpauses first so blocked workers wake and see the exit flag instead of waiting forever.
		this.setPauseWork(false);
		this.setExitTasksEarly(true);
		ImageCache.getInstance().flush();
	}

	protected void onDestroy() {
		super.onDestroy();
		ImageCache.getInstance().clearCache();
	}

	/**
	 * Returning true tells the adapter the view is bound, so its default text or image binding is
	 * skipped; false leaves other columns to the default.
	 */
	private class ImageLocationBinder implements SimpleCursorAdapter.ViewBinder {

		public boolean setViewValue(View view, final Cursor cursor, int columnIndex) {

			if (columnIndex == 0) {
				// Appends the row id to the images URI, e.g. id "42" gives the content URI of that
				// single image, used for the decode.
				final Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
						.buildUpon().appendPath(cursor.getString(columnIndex))
						.build();

				final String id = cursor.getString(columnIndex);

				view.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						ViewGroup viewGroup = (ViewGroup) v.getParent();

						// Relies on the item layout placing the tick button as the parent's second
						// child, so tapping the picture toggles the same selection as tapping the
						// tick.
						CheckableImageButton cibtn = (CheckableImageButton) viewGroup
								.getChildAt(1);

						boolean isChecked = cibtn.isChecked();

						String path = (String) cibtn.getTag();

						if (isChecked) {

							mHashMap.remove(id);
							cibtn.setChecked(false);

						} else if (mHashMap.size() < 3) {
							cibtn.setChecked(true);
							mHashMap.put(id, path);
						}
					}

				});
				loadBitmap(id, uri, (ImageView) view);
				return true;
			} else if (columnIndex == 1) {

				// The id lives in column 0 of the same row, hence columnIndex - 1.
				final String id = cursor.getString(columnIndex - 1);

				if (mHashMap.containsKey(id)) {

					((CheckableImageButton) view).setChecked(true);

				} else {

					((CheckableImageButton) view).setChecked(false);
				}

				// The file path rides on the button's tag so both click listeners can store it
				// without the cursor, whose position moves on.
				view.setTag(cursor.getString(cursor
								.getColumnIndex(MediaStore.Images.Media.DATA)));

				view.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						boolean isChecked = ((CheckableImageButton) v).isChecked();

						String path = (String) v.getTag();

						Log.w("Utils", "image path is " + path);

						if (isChecked) {

							mHashMap.remove(id);
							((CheckableImageButton) v).setChecked(false);

						} else if (mHashMap.size() < 3) {
							((CheckableImageButton) v).setChecked(true);
							mHashMap.put(id, path);
						}

					}

				});

				return true;
			}

			return false;
		}
	}

	/**
	 * Loads one thumbnail in the background; the view is held weakly so a finished grid can be
	 * collected while tasks run.
	 */
	class BitmapWorkerTask extends AsyncTaskEx<Uri, Void, Bitmap> {

		private final WeakReference<ImageView> imageViewReference;
		public String mId;

		public BitmapWorkerTask(ImageView imageView, String id) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			mId = id;
		}

		@Override
		protected Bitmap doInBackground(Uri... params) {
			Bitmap bmp = null;
			Uri uri = params[0];
			String imageKey = mId;

			synchronized (mPauseWorkLock) {
				// Blocks while work is paused; the cancellation check lets a cancelled task leave
				// once onCancelled wakes it.
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}

			// Each stage is skipped if the task was cancelled, the view now belongs to another
			// task, or the activity is pausing.
			if (ImageCache.getInstance() != null && !isCancelled()
					&& getAttachedImageView() != null && !mExitTasksEarly) {
				bmp = ImageCache.getInstance().getBitmapFromDiskCache(imageKey);
			}

			if (bmp == null && !isCancelled() && getAttachedImageView() != null
					&& !mExitTasksEarly) {
				// Decodes a sampled bitmap aimed at about 100 by 100 pixels, enough for a grid
				// cell.
				bmp = Utils.decodeSampledBitmapFromInputStream(mResolver, uri,
						100, 100);
			}

			ImageCache.getInstance().addBitmapToCache(imageKey, bmp);
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// The image is only set if the view still exists; a null result leaves the placeholder
			// showing.
			if (imageViewReference != null && result != null) {

				ImageView imageView = imageViewReference.get();

				if (imageView != null) {
					imageView.setImageBitmap(result);
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			synchronized (mPauseWorkLock) {
				mPauseWorkLock.notifyAll();
			}
		}

		/**
		 * Returns the view only while its drawable still points at this task; after the cell is
		 * recycled for another image this yields null and the task stops doing work.
		 */
		private ImageView getAttachedImageView() {
			ImageView imageView = imageViewReference.get();
			BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

			if (this == bitmapWorkerTask) {
				return imageView;
			}

			return null;
		}
	}

	/**
	 * Shows the placeholder bitmap while remembering, weakly, which task will fill the view.
	 */
	private static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				BitmapWorkerTask bitmapWorkerTask) {

			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(
					bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	/**
	 * A memory hit is shown at once; otherwise any different load on this view is cancelled, the
	 * placeholder is installed with the new task, and the task runs.
	 */
	public void loadBitmap(String id, Uri uri, ImageView imageView) {
		final Bitmap bitmap = ImageCache.getInstance().getBitmapFromMemCache(id);

		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else if (cancelPotentialWork(id, imageView)) {

			BitmapWorkerTask task = new BitmapWorkerTask(imageView, id);
			AsyncDrawable asyncDrawable = new AsyncDrawable(getResources(),
					mLoadingBitmap, task);
			imageView.setImageDrawable(asyncDrawable);
			task.execute(uri);
		}
	}

	/**
	 * Returns false when the view is already loading the same id, so no duplicate task starts;
	 * e.g. a cell recycled from id "7" to "9" has its "7" task cancelled and gets true.
	 */
	public static boolean cancelPotentialWork(Object data, ImageView imageView) {

		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			final String bitmapData = bitmapWorkerTask.mId;

			if (bitmapData == null || !bitmapData.equals(data)) {
				bitmapWorkerTask.cancel(true);
			} else {

				return false;
			}

		}

		return true;
	}

	/**
	 * Null when there is no view or its drawable is not a placeholder, meaning no load is in
	 * flight for it.
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {

		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();

			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;

				return asyncDrawable.getBitmapWorkerTask();
			}
		}

		return null;
	}

	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
		// Unpausing here wakes blocked workers so they notice the new exit flag.
		setPauseWork(false);
	}

	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork) {
				// Waiters are woken only when pausing ends; setting pause to true just makes new
				// work wait.
				mPauseWorkLock.notifyAll();
			}
		}
	}
}
