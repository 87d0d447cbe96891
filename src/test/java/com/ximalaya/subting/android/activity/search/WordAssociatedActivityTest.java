/*
 * Exercises the search entry screen. open can seed the history_search_word preference with a JSON
 * array before building WordAssociatedActivity, and type sets the text field and settles. Helpers
 * read rows, the footer at the adapter's last position and the saved history. savedHistory
 * finishes the activity before parsing the preference, so its checks assume the history is stored
 * by then. One test follows a suggestion to its album; the other covers history order, search by
 * button and Enter, the empty-word toast and clearing.
 */
package com.ximalaya.subting.android.activity.search;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.UiSteps;
import com.ximalaya.subting.android.activity.sound.SoundInAlbumActivity;
import com.ximalaya.subting.android.model.search.AssociateModel;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.LocalApp;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The search entry: suggestions as the word changes, the saved search history, starting a search. */
@RunWith(RobolectricTestRunner.class)
public class WordAssociatedActivityTest {

	private StandInServer server;
	private WordAssociatedActivity activity;
	private ListView list;
	private EditText field;

	@Before
	public void setUp() {
		server = LocalApp.start();
	}

	private void open(String savedHistory) {
		// Null leaves the preference as it is and seeds nothing.
		if (savedHistory != null) {
			SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication()).saveString("history_search_word",
					savedHistory);
		}
		activity = Robolectric.buildActivity(WordAssociatedActivity.class).setup().get();
		list = (ListView) activity.findViewById(R.id.list);
		field = (EditText) activity.findViewById(R.id.search_et);
	}

	/** Types the word and waits until its suggestion round has been answered and shown. */
	private void type(String word) {
		field.setText(word);
		UiSteps.settle();
	}

	private void click(int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private String row(int position) {
		return ((AssociateModel) list.getItemAtPosition(position)).title;
	}

	private TextView footer() {
		// The footer is always the adapter's last item, which is why row counts elsewhere are
		// getCount() - 1.
		return (TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	private JSONArray savedHistory() {
		// The screen is finished before the preference is read. The second test still clicks the
		// footer and reads the history again afterwards, so the list must stay usable after this
		// call.
		activity.finish();
		return JSON.parseArray(SharedPreferencesUtil.getInstance(activity).getString("history_search_word"));
	}

	@Test
	public void suggestionsForTheWordOpenTheirAlbum() {
		open(null);
		type("悬疑");
		List<String> asked = server.requestsStartingWith("GET /nali/search/54/album_suggest?");
		// Only the newest suggest request is checked for the typed word.
		assertTrue(asked.toString(), asked.get(asked.size() - 1).contains("condition=悬疑&"));
		// Three suggestions plus the footer, which is hidden while suggestions show.
		assertEquals(3, list.getAdapter().getCount() - 1);
		assertEquals("悬疑故事01", row(0));
		assertEquals("悬疑故事02",
				((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
		assertEquals(View.GONE, footer().getVisibility());

		click(0);
		Intent album = shadowOf(activity).getNextStartedActivity();
		assertEquals(SoundInAlbumActivity.class.getName(), album.getComponent().getClassName());
		assertEquals(119L, album.getBundleExtra("bundle").getLong("albumId"));
		// A suggestion tap must start exactly one activity.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A tapped suggestion is saved to history with its title and album id 119.
		JSONArray history = savedHistory();
		assertEquals(1, history.size());
		assertEquals("悬疑故事01", history.getJSONObject(0).getString("title"));
		assertEquals(119L, history.getJSONObject(0).getLongValue("id"));
	}

	@Test
	public void searchHistoryNewestFirstClearedByItsFooter() {
		// Both seeded entries have id 0, so tapping them searches their word rather than opening
		// an album.
		open("[{\"id\":0,\"title\":\"武侠\"},{\"id\":0,\"title\":\"历史\"}]");
		assertEquals("武侠", row(0));
		assertEquals("历史", row(1));
		assertEquals("清除历史记录", footer().getText().toString());

		// a word with no suggestion shows the history
		type("没有这个词");
		// A word with no suggestions falls back to the two history rows.
		assertEquals(2, list.getAdapter().getCount() - 1);
		assertEquals("武侠", row(0));

		// the search button searches the word; a word searched again moves to the front
		type("历史");
		activity.findViewById(R.id.search_button).performClick();
		Intent search = shadowOf(activity).getNextStartedActivity();
		assertEquals(SearchAlbumActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("历史", search.getStringExtra("search_word"));

		// Enter searches too; a history entry without an album id searches its word again
		type("童话");
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("童话", shadowOf(activity).getNextStartedActivity().getStringExtra("search_word"));

		// an empty word searches nothing
		activity.findViewById(R.id.clear_search_text).performClick();
		assertEquals("", field.getText().toString());
		type("");
		activity.findViewById(R.id.search_button).performClick();
		assertEquals("请输入搜索关键词！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Each search put its word at the front without duplicating it, so the word searched last
		// leads. Tapping position 1 then starts its search and moves it to position 0.
		assertEquals("童话", row(0));
		assertEquals("历史", row(1));
		assertEquals("武侠", row(2));
		click(1);
		assertEquals("历史", shadowOf(activity).getNextStartedActivity().getStringExtra("search_word"));
		assertEquals("历史", row(0));
		assertEquals("童话", row(1));

		JSONArray saved = savedHistory();
		// Three entries remain after the repeated search, in the same newest-first order as the
		// list.
		assertEquals(3, saved.size());
		assertEquals("历史", saved.getJSONObject(0).getString("title"));
		assertEquals("童话", saved.getJSONObject(1).getString("title"));
		assertEquals("武侠", saved.getJSONObject(2).getString("title"));

		// the footer clears the history
		footer().performClick();
		// After the footer click the list has no rows, the footer text changes and the saved array
		// is empty.
		assertEquals(0, list.getAdapter().getCount() - 1);
		assertEquals("无历史记录", footer().getText().toString());
		assertEquals(0, savedHistory().size());
	}
}
