package com.mivorio.dev540217.app734194;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric creates the app from its manifest, this launches the manifest's launcher
 * activity and writes a picture of its screen to target/screens/. With -Dentry="a list entry's
 * text" it then taps that entry, as a user would, and pictures the screen it opens.
 * Run: mvn test -Dtest=AppStart [-Dentry="Audio 1"]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		picture(launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
		String entry = System.getProperty("entry");
		if (entry != null && !entry.isEmpty()) {
			// The local stream and feed servers, media for the tracks, and the system's part:
			// binds reach AudioService and started services run.
			ScreenTestSupport.start();
			ScreenTestSupport.bindAudioService();
			Activity dashboard = Robolectric.buildActivity(Dashboard000.class).setup().get();
			ListView list = findList(dashboard.getWindow().getDecorView());
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (entry.equals(String.valueOf(list.getAdapter().getItem(i)))) {
					shadowOf(list).performItemClick(i);
				}
			}
			Activity screen = launch(shadowOf(dashboard).getNextStartedActivity());
			ScreenTestSupport.runStartedServices();
			picture(screen);
			ScreenTestSupport.stop();
		}
	}

	private static Activity launch(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().visible().get();
	}

	private static void picture(Activity activity) throws Exception {
		View screen = activity.getWindow().getDecorView();
		screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, screen.getWidth(), screen.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + file.getAbsolutePath());
	}

	private static ListView findList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}
}
