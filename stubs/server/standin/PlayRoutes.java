/*
 * Stand-in server, part: playback: track details, the played report, share content.
 */
package standin;

public class PlayRoutes implements StandInServer.Routes {

	@Override
	public void register(StandInServer server) {
	}
}
