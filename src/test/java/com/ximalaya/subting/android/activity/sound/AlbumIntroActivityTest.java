/*
 * Opens AlbumIntroActivity with a name and intro, checks the title cut to eight characters plus
 * "..." and the intro text, and checks that a long press on the title reveals the
 * build-information view only when the name is "关于".
 */
package com.ximalaya.subting.android.activity.sound;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ximalaya.subting.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The intro page: a title cut to 8 characters and the text; as "关于", a long press shows the build's facts. */
@RunWith(RobolectricTestRunner.class)
public class AlbumIntroActivityTest {

	/**
	 * Passes the title as "name" and the body as "intro", and runs the activity up to resumed.
	 */
	private static AlbumIntroActivity open(String name, String intro) {
		return Robolectric.buildActivity(AlbumIntroActivity.class,
				new Intent().putExtra("name", name).putExtra("intro", intro)).setup().get();
	}

	@Test
	public void showsTheTitleAndIntroAndTheAboutPageItsBuild() {
		AlbumIntroActivity album = open("致我们终将逝去的青春有声版", "一部关于青春的有声小说。");
		// The 13-character title keeps its first 8 characters, "致我们终将逝去的", followed by "...".
		assertEquals("致我们终将逝去的...", album.topTextView.getText().toString());
		assertEquals("一部关于青春的有声小说。", ((TextView) album.findViewById(R.id.album_intro)).getText().toString());
		album.topTextView.performLongClick();
		// For an ordinary album, a long press leaves the information view hidden.
		assertEquals(View.GONE, album.findViewById(R.id.other_info).getVisibility());

		AlbumIntroActivity about = open("关于", "听书。");
		about.topTextView.performLongClick();
		TextView info = (TextView) about.findViewById(R.id.other_info);
		assertEquals(View.VISIBLE, info.getVisibility());
		String text = info.getText().toString();
		// The text is passed as the assertion message, so a failure prints everything that was
		// shown.
		assertTrue(text, text.contains("包名：com.ximalaya.subting.android"));
		assertTrue(text, text.contains("版本号：" + about.getString(R.string.version)));
		assertTrue(text, text.contains("友盟key：local") && text.contains("渠道号：Talkingdata=local"));
	}
}
