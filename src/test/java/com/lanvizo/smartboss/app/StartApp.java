/*
 * Runs MainActivity under Robolectric after starting OfficeServer, then prints the visible view
 * tree and saves the screen as a PNG. When the email system property is set, it submits the login
 * form. It then polls for up to 30 seconds, idling the main looper every 20 ms, until MainActivity
 * has started another activity. If one was started, that intent builds a SlideListview, which is
 * the screen printed. Native graphics mode lets draw put real pixels into the bitmap.
 */
package com.lanvizo.smartboss.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.OfficeServer;

/**
 * The start, not a test: runs the launcher, MainActivity, under Robolectric against the stand-ins
 * in stubs/, prints the screen it shows and saves it as target/screen.png. With -Demail= and
 * -Dpassword= it logs in through the form and shows the list instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		OfficeServer.start();
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		if (System.getProperty("email") != null) {
			AppHarness.submitLogin((MainActivity) activity, System.getProperty("email"), System.getProperty("password"));
			// If nothing starts before the 30000 ms deadline, the login screen itself is printed
			// and saved.
			long end = System.currentTimeMillis() + 30000;
			while (AppHarness.started(activity) == null && System.currentTimeMillis() < end) {
				// Idling runs the callbacks posted to the main thread, and the sleep leaves
				// background work time to finish.
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			if (AppHarness.started(activity) != null) {
				activity = Robolectric.buildActivity(SlideListview.class, AppHarness.started(activity)).setup().get();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen: " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
		print(root, "  ");

		// The bitmap takes the decor view's laid-out size; a width or height of 0 would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		// PNG is lossless, so the quality value 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Saved target/screen.png");
	}

	private static void print(View view, String indent) {
		// Hidden views and everything under them are skipped.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
			// An empty TextView prints its hint in brackets.
			System.out.println(indent + view.getClass().getSimpleName() + id + ": " + text.getText()
					+ (text.getText().length() == 0 && text.getHint() != null ? "[" + text.getHint() + "]" : ""));
		} else if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
			// Other views are printed only when their id is above 0x7f000000, the app's own
			// resource range, so unnamed framework containers are left out.
			System.out.println(indent + view.getClass().getSimpleName() + " #" + view.getResources().getResourceEntryName(view.getId()));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Children keep the same indent, so the printed tree is flat.
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
