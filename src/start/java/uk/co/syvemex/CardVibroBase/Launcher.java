/*
 * main prepares the process-wide state and then hands this class to JUnit, so Robolectric builds
 * the Android environment and runs launch as if it were a test. The "sensor.address" property is
 * set before runClasses, so it is already in place for everything that run starts. launch finds
 * the launcher activity through the package manager rather than naming it, draws its window, then
 * walks the view tree with printTexts. The process exit status is 0 only when that one run passed.
 */
package uk.co.syvemex.CardVibroBase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import sensor.SensorStandIn;

/**
 * Starts the app as its host would: the sensor stand-in on loopback with the "sensor.address"
 * setting pointed at it, then, under Robolectric, the application and the launcher activity of
 * the manifest. It writes a screenshot of the screen to target/screenshot-main.png and prints the
 * texts the screen shows. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class Launcher {

	public static void main(String[] args) throws Exception {
		// The last two arguments give the sine the sensor sends, 100 Hz at 10000 counts, the same
		// figures the tests pass to Phone.sensor.
		SensorStandIn sensor = new SensorStandIn(0, false, 100, 10000);
		sensor.start();
		System.setProperty("sensor.address", "127.0.0.1," + sensor.port());
		System.out.println("Sensor stand-in listening on 127.0.0.1," + sensor.port());
		Result result = JUnitCore.runClasses(Launcher.class);
		for (org.junit.runner.notification.Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		// System.exit ends the process while the SensorStandIn is still started, as nothing here
		// stops it; failure traces are printed first.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
		// asSubclass throws ClassCastException if the manifest's launcher component is not an
		// Activity; a package with no launcher activity leaves intent null.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
		// Running the tasks posted to the main looper during startup makes the screenshot and
		// texts include them.
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		// The decor view has its size only after setup lays it out at the configured 411x731 dp; a
		// zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screenshot-main.png")) {
			// PNG is lossless, so the quality argument 100 has no effect; the write fails if the
			// target directory does not exist.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName()
				+ ", activity: " + launcher.getName() + ", screenshot: target/screenshot-main.png");
		System.out.println("Title: " + activity.getTitle());
		printTexts(root);
	}

	/**
	 * Visits views depth-first in layout order; a view that is not VISIBLE is skipped together
	 * with its whole subtree, and empty texts are not printed.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
