/*
 * The host's part of README's start command, not a test: with the replacement server running, it
 * launches the app under Robolectric as the device, the way a phone starts the launcher activity,
 * lets the splash timer run out and prints the screen that the app reaches.
 */
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelsanex.matchmismatch.splash.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Server.start();
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		System.out.println("Started " + splash.getClass().getSimpleName());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		Intent next = shadowOf(splash).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(screen, next).setup().get();
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view instanceof Button && view.isShown())
			System.out.println("  button \"" + ((Button) view).getText() + "\" "
					+ (view.isEnabled() ? "enabled" : "disabled"));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
