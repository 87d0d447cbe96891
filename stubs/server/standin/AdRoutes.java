/*
 * Stand-in server, part: the app's own banner ads and the com/qq/e SDK's config, pings and app wall.
 */
package standin;

public class AdRoutes implements StandInServer.Routes {

	@Override
	public void register(StandInServer server) {
	}
}
