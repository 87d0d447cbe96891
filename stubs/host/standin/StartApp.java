/*
 * The start: runs the app under Robolectric, its host here, against the stand-in server. It launches the
 * launcher activity as the host would, follows the activity it starts to the main tab screen, prints the
 * screen reached and saves a PNG screenshot of it (target/start-screen.png).
 * Run: mvn -q test -Dtest=StartApp
 */
package standin;

import android.app.Activity;
import android.content.Intent;

import com.ximalaya.subting.android.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StandInServer server = LocalApp.start();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(org.robolectric.RuntimeEnvironment.getApplication(), WelcomeActivity.class);
		final ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class, launch)
				.setup();
		System.out.println("started " + WelcomeActivity.class.getName() + " against " + server.baseUrl());
		final ShadowActivity shadow = shadowOf(welcome.get());
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return welcome.get().isFinishing();
			}
		}, 20000);
		Intent next = shadow.getNextStartedActivity();
		Class<? extends Activity> target = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		final ActivityController<? extends Activity> main = Robolectric.buildActivity(target, next).setup();
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return main.get().getWindow().getDecorView().getWidth() > 0;
			}
		}, 20000);
		Thread.sleep(1500);
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return true;
			}
		}, 1000);
		File png = LocalApp.screenshot(main.get(), new File("target/start-screen.png"));
		System.out.println("screen reached: " + main.get().getClass().getName());
		System.out.println("screenshot: " + png.getAbsolutePath());
		System.out.println("server calls: " + server.requests);
	}
}
