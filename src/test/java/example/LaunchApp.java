package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import com.welvavex.gameserver.GameServer;
import com.welvavex.lying.maingame.cbsg.mi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part of a start: with the game server stand-in running at the app's setting, Android's
 * launcher resolves the manifest's launcher intent and starts that activity, then the service it
 * asks for. Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		GameServer.start(Uri.parse(app.getString(R.string.game_server_url)).getPort());
		try {
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(app.getPackageName());
			ActivityInfo info = app.getPackageManager().resolveActivity(launcher, 0).activityInfo;
			launcher.setClassName(info.packageName, info.name);
			Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launcher)
					.setup().get();
			System.out.println("started activity " + activity.getClass().getName());

			Intent asked = shadowOf(app).getNextStartedService();
			ServiceController<? extends Service> service = Robolectric.buildService(
					Class.forName(asked.getComponent().getClassName()).asSubclass(Service.class), asked).create()
					.startCommand(0, 1);
			System.out.println("started service " + service.get().getClass().getName());
			service.destroy();
		} finally {
			GameServer.stop();
		}
	}
}
