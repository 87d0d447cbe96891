/*
 * Stand-in server, part: browsing: the sub-app feed, categories, tags, albums and their tracks, broadcasters.
 */
package standin;

public class BrowseRoutes implements StandInServer.Routes {

	@Override
	public void register(StandInServer server) {
	}
}
