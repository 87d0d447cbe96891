/*
 * Stand-in server, part: search, collected albums' update times and recommended apps.
 */
package standin;

public class SearchRoutes implements StandInServer.Routes {

	@Override
	public void register(StandInServer server) {
	}
}
