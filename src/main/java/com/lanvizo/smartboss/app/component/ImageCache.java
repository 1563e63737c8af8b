/*
 * Two-level bitmap cache shared as a singleton: an in-memory LRU sized in kilobytes and a disk LRU
 * opened in the background by init. Memory calls work at once. Disk calls share mDiskCacheLock,
 * and getBitmapFromDiskCache waits until the opening task has finished, so init must run before
 * disk reads or they block. After clearCache, disk reads block again until init is called anew.
 */
package com.lanvizo.smartboss.app.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.commonsware.cwac.task.AsyncTaskEx;
import com.jakewharton.disklrucache.DiskLruCache;
import com.lanvizo.smartboss.app.utils.Config;
import com.lanvizo.smartboss.app.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageCache {
    private LruCache<String, Bitmap> mMemoryCache;
    private DiskLruCache mDiskLruCache;
    private final Object mDiskCacheLock = new Object();
    /**
     * Starts true and is cleared only by InitDiskCacheTask, whether or not opening succeeds;
     * clearCache sets it back to true.
     */
    private boolean mDiskCacheStarting = true;
    private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
    private int mCompressQuality = 70;
    private static ImageCache mInstance;

    public static ImageCache getInstance() {
        if (mInstance == null)
            mInstance = new ImageCache();
        return mInstance;
    }

    private ImageCache() {
        // The budget is one eighth of the heap limit in kilobytes; for example, a 64 MB limit
        // gives 65536 / 8 = 8192 KB for bitmaps.
        int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 8;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return Utils.getSizeInBytes(bitmap) / 1024;
            }
        };
    }

    public void init(Context context) {
        File cacheDir = Utils.getExternalCacheDir(context);
        new InitDiskCacheTask().execute(cacheDir);
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // An existing entry for the key is kept, not replaced.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        // Add to memory cache as before
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
        // Also add to disk cache
        synchronized (mDiskCacheLock) {
            // Skips the disk write if the disk cache is not open yet or already holds the key.
            // Unlike reads, this does not wait for opening to finish.
            if (mDiskLruCache != null && getDiskLruCacheBitmap(key) == null) {
                putBitmapToDiskCache(key, bitmap);
            }
        }
    }

    public Bitmap getBitmapFromDiskCache(String key) {
        synchronized (mDiskCacheLock) {
            // Loops so that a wake-up before opening has finished waits again; an interrupt is
            // swallowed and the wait resumes.
            while (mDiskCacheStarting) {
                try {
                    mDiskCacheLock.wait();
                } catch (InterruptedException e) {
                }
            }
            return mDiskLruCache != null ? getDiskLruCacheBitmap(key) : null;

        }
    }
    /**
     * Needs an open disk cache and takes no lock itself; the calls in this class make it while
     * holding mDiskCacheLock. Decoding as RGB_565 uses 2 bytes per pixel and drops alpha, and any
     * read failure yields null.
     */
    public Bitmap getDiskLruCacheBitmap(String key) {
        Bitmap bitmap = null;
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = mDiskLruCache.get(key);
            if (snapshot == null) {
                return null;
            }
            final InputStream in = snapshot.getInputStream(0);
            if (in != null) {
                final BufferedInputStream buffIn = new BufferedInputStream(in, Utils.IO_BUFFER_SIZE);
                BitmapFactory.Options option = new BitmapFactory.Options();
                option.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeStream(buffIn, null, option);
            }
        }catch(IOException e) {
            e.printStackTrace();
        } finally {
            if (snapshot != null) {
                // Closing the snapshot releases the entry's stream whether decoding succeeded or
                // not.
                snapshot.close();
            }
        }

        return bitmap;
    }
    /**
     * Writes the bitmap as JPEG at quality 70 into value index 0, the only value per entry since
     * the cache is opened with a value count of 1. Returns false when compress fails or the stream
     * cannot be opened.
     */
    private boolean writeBitmapToFile(Bitmap bitmap, DiskLruCache.Editor editor) {
        OutputStream out = null;
        boolean success = false;
        try {
            out = new BufferedOutputStream(editor.newOutputStream(0), Utils.IO_BUFFER_SIZE);
            success = bitmap.compress(mCompressFormat, mCompressQuality, out);
        } catch (final IOException e) {
            Log.e("PhotoGallery", "error on writeBitmapToFile");
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }

    /**
     * Like getDiskLruCacheBitmap, this needs an open cache and relies on its caller for locking.
     * edit returns null while the entry is already being edited, and then nothing is written.
     */
    public void putBitmapToDiskCache(String key, Bitmap data) {
        DiskLruCache.Editor editor = null;
        try {
            editor = mDiskLruCache.edit(key);
            if (editor == null) {
                return;
            }

            if (writeBitmapToFile(data, editor)) {
                mDiskLruCache.flush();
                editor.commit();
            } else {
                // A failed write, or an IOException, aborts the edit so no partial entry remains
                // under the key.
                editor.abort();
            }
        } catch (IOException e) {
            try {
                if (editor != null) {
                    editor.abort();
                }
            } catch (IOException ignored) {
            }
        }
    }

    public static boolean isExternalStorageRemovable() {
        // Always reports true, whatever the device.
        return true;
    }

    public static boolean hasExternalCacheDir() {
        // FROYO is API level 8.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    /**
     * Returns false when the disk cache is not open or the lookup throws; it does not wait for
     * opening to finish.
     */
    public boolean containsKey(String key) {
        boolean contained = false;
        DiskLruCache.Snapshot snapshot = null;
        synchronized (mDiskCacheLock) {
            try {
                snapshot = mDiskLruCache != null ? mDiskLruCache.get(key) : null;
                contained = snapshot != null;
            } catch (IOException e) {
            	e.printStackTrace();
            } finally {
            	if(snapshot != null){
            		snapshot.close();
            	}
            }
        }

        return contained;

    }

    public void clearCache() {
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
        }
        synchronized (mDiskCacheLock) {
            // Setting the flag back makes later getBitmapFromDiskCache calls wait until init opens
            // a new disk cache.
            mDiskCacheStarting = true;
            if (mDiskLruCache != null && !mDiskLruCache.isClosed()) {
                try {
                    mDiskLruCache.delete();
                } catch (IOException e) {
                    Log.e("PhotoGallery", "clearCache - " + e);
                }
                mDiskLruCache = null;
            }
        }
    }

    public File getCacheFolder() {
        // Needs an open disk cache.
        return mDiskLruCache.getDirectory();
    }

    public void flush() {
        synchronized (mDiskCacheLock) {
            if (mDiskLruCache != null) {
                try {

                    mDiskLruCache.flush();

                } catch (IOException e) {
                    Log.e("PhotoGallery", "flush - " + e);
                }
            }
        }
    }

    class InitDiskCacheTask extends AsyncTaskEx<File, Void, Void> {
        @Override
        protected Void doInBackground(File... params) {
            synchronized(mDiskCacheLock) {
                File cacheDir = params[0];
                try {
                    // Opens with app version 1 and one value per entry, capped at
                    // Config.DISK_CACHE_SIZE bytes. If opening fails, mDiskLruCache stays null and
                    // waiting readers then get null.
                    mDiskLruCache = DiskLruCache.open(cacheDir, 1, 1, Config.DISK_CACHE_SIZE);
                } catch (final IOException e) {
                    e.printStackTrace();
                }
                mDiskCacheStarting = false;
                // Wakes every reader blocked in getBitmapFromDiskCache.
                mDiskCacheLock.notifyAll();
                return null;
            }
        }
    }


}
