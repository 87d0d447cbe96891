/*
 * Stand-in server, part: playback and downloads: track details, the played report, share content, order numbers.
 */
package standin;

public class PlayRoutes implements StandInServer.Routes {

	@Override
	public void register(StandInServer server) {
	}
}
