/*
 * Stand-in server, part: browsing and search: the catalog, categories, tags, albums, broadcasters, search, update times, recommended apps.
 */
package standin;

public class BrowseRoutes implements StandInServer.Routes {

	@Override
	public void register(StandInServer server) {
	}
}
