/*
 * Stand-in server, part: downloads — the order number of a track in its album.
 */
package standin;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

public class DownloadRoutes implements StandInServer.Routes {

	@Override
	public void register(StandInServer server) {
		server.route("GET", "/mobile/album/track/order_num", new StandInServer.Handler() {
			@Override
			public void handle(StandInServer.Call call) throws IOException {
				JSONObject answer = new JSONObject(true);
				JSONObject track = call.server.findTrack(Long.parseLong(call.param("trackId")));
				if (track == null || track.getLongValue("albumId") != Long.parseLong(call.param("albumId"))) {
					answer.put("ret", 1);
					answer.put("msg", "no such track in the album");
				} else {
					JSONObject data = new JSONObject();
					data.put("orderNum", track.getIntValue("orderNum"));
					answer.put("ret", 0);
					answer.put("data", data);
				}
				call.json(answer);
			}
		});
	}
}
