/*
 * Tests InnerAdView, which shows a bundled image chosen by screen orientation with a close image
 * beside it, and needs no server. shown adds the view full-screen to an activity, shows it and
 * idles the main looper before it asserts the view is visible. Portrait and landscape are told
 * apart only by comparing the bitmap's width with its height.
 */
package com.jalvatia.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** InnerAdView: the house ad from the SDK's bundled images, with its close image and Back. */
@RunWith(RobolectricTestRunner.class)
public class InnerAdViewTest {

	private static InnerAdView shown(Activity activity) {
		InnerAdView ad = new InnerAdView(activity);
		activity.addContentView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		ad.show();
		// Lets any main-thread work that show() queued run before isShown is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ad.isShown());
		return ad;
	}

	private static Bitmap picture(InnerAdView ad) {
		// The picture is the first child of the view's first child, and the close image is the
		// second; if that layout changes, these casts throw ClassCastException.
		return ((BitmapDrawable) ((ImageView) ((ViewGroup) ad.getChildAt(0)).getChildAt(0)).getDrawable()).getBitmap();
	}

	@Test
	public void showsTheBundledImageAndClosesByTheCloseImageOrBack() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		InnerAdView ad = shown(activity);
		assertTrue("the portrait image", picture(ad).getHeight() > picture(ad).getWidth());
		((ViewGroup) ad.getChildAt(0)).getChildAt(1).performClick();
		assertEquals(View.GONE, ad.getVisibility());

		ad = shown(activity);
		// Back is sent as a down and up pair through the activity; the ad must take it and hide
		// while the activity keeps running.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(ad.isShown());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void inLandscapeTheOtherImage() {
		// Switches the resource qualifiers to landscape before the activity is built, so the
		// landscape image is loaded.
		RuntimeEnvironment.setQualifiers("+land");
		InnerAdView ad = shown(Robolectric.buildActivity(Activity.class).setup().get());
		assertTrue("the landscape image", picture(ad).getWidth() > picture(ad).getHeight());
	}
}
