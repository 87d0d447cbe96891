/*
 * Stand-in server, part: the com/jalvatia SDK's ad server (reached as a proxy).
 */
package standin;

public class JalvaRoutes implements StandInServer.Routes {

	@Override
	public void register(StandInServer server) {
	}
}
