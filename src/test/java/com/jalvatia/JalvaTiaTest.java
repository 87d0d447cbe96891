/*
 * Tests the SDK singleton JalvaTia against a test server that setUp starts and tearDown stops
 * around each test. The init test checks three things: a malformed app id is refused, the remote
 * config sets the impress interval and the scan_config preferences, and a failed config request
 * leaves the SDK outside server mode on its own interval. The goods test sends the virtual goods
 * requests through call, which blocks until the listener has filled a shared reference, and checks
 * the results against the server's stock.
 */
package com.jalvatia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalvatia.exception.PBException;
import com.jalvatia.listener.ResponseListener;
import com.jalvatia.request.VirtualGoodsRequest;
import com.jalvatia.request.VirtualGoodsSpendRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The SDK's start: its remote config, and its virtual goods requests. */
@RunWith(RobolectricTestRunner.class)
public class JalvaTiaTest {

	/**
	 * Returned by AdHost.start in setUp; tests change its catalog and read the requests it
	 * recorded.
	 */
	private StandInServer server;

	@Before
	public void setUp() {
		server = AdHost.start();
	}

	@After
	public void tearDown() {
		AdHost.stop();
	}

	/** The reply body of one request through JalvaTia.request. */
	private static JSONObject call(com.jalvatia.request.BaseRequest request, String method) {
		// The listener may answer on another thread, so the reply goes through an AtomicReference;
		// null means no answer yet, which is what the wait below polls for.
		final AtomicReference<String> body = new AtomicReference<String>();
		JalvaTia.getInstance().request(request, method, new ResponseListener() {
			@Override
			public void onReturn(String result) {
				body.set(result);
			}

			@Override
			public void onReturnError(PBException exception) {
				// An error becomes a JSON object of its own, {"error": code}, so callers parse one
				// shape either way and a failure still ends the wait.
				body.set("{\"error\":" + exception.getErrorCode() + "}");
			}
		});
		AdHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return body.get() != null;
			}
		});
		return JSON.parseObject(body.get());
	}

	private static JSONObject spend(String payload) {
		// The payload is Base64 encoded with NO_WRAP, so the body goes into the spend request as
		// one token with no line breaks, and it is sent by POST.
		return call(new VirtualGoodsSpendRequest(Base64.encodeToString(payload.getBytes(), Base64.NO_WRAP)), "POST");
	}

	@Test
	public void initTakesTheRemoteConfigAndRejectsABadId() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		try {
			JalvaTia.getInstance().init(activity, "not an id", "");
			fail();
		} catch (IllegalArgumentException e) {
			// The exception message must quote the rejected id.
			assertTrue(e.getMessage().contains("not an id"));
		}
		JalvaTia.getInstance().init(activity, "YOUR_JALVATIA_ID", "");
		// Once the remote config is in, its impress interval of 60 replaces the SDK's own value.
		AdHost.configured();
		assertEquals(60, JalvaTia.getInstance().getImpressInterval());
		SharedPreferences prefs = activity.getSharedPreferences("scan_config", Context.MODE_PRIVATE);
		assertTrue(prefs.getBoolean("switch", false));
		assertEquals("YOUR_JALVATIA_ID", prefs.getString("app", null));

		// without the config (server down) the SDK keeps its own intervals
		AdHost.freshProcess();
		// With outage set, the config request fails; the SDK still sends it, and after a second of
		// idle time it must stay out of server mode with its own interval of 75.
		server.catalog.getJSONObject("jalvatia").put("outage", true);
		// Cleared so that waitForRequest finds the request of this init and not the earlier one.
		server.requests.clear();
		JalvaTia.getInstance().init(activity, "YOUR_JALVATIA_ID", "");
		AdHost.waitForRequest(server, "GET /mrg/config/");
		AdHost.idleFor(1);
		assertFalse(JalvaTia.getInstance().isServerMode());
		assertEquals(75, JalvaTia.getInstance().getImpressInterval());
	}

	@Test
	public void virtualGoodsAreListedAndSpent() {
		AdHost.host();
		JSONObject goods = call(new VirtualGoodsRequest(), "GET");
		assertEquals("金币", goods.getJSONArray("goods").getJSONObject(0).getString("name"));
		String request = AdHost.waitForRequest(server, "GET /click/get_vg?");
		// The listing query must carry the app id and api_ver=2.
		assertTrue(request, request.contains("app_id=YOUR_JALVATIA_ID") && request.contains("api_ver=2"));

		// Spending 2 leaves 3 owned; a spend of 4 is more than those 3 and fails; the listing
		// still shows 3, so a refused spend changes nothing.
		JSONObject spent = spend("{\"id\":1,\"count\":2}");
		assertTrue(spent.getBooleanValue("success"));
		assertEquals(3, spent.getIntValue("owned"));
		assertFalse(spend("{\"id\":1,\"count\":4}").getBooleanValue("success"));
		assertEquals(3, call(new VirtualGoodsRequest(), "GET").getJSONArray("goods").getJSONObject(0).getIntValue("owned"));
	}
}
