package mam.reader.ilibrary;

import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.signIn;
import static mam.reader.ilibrary.AppTesting.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.login.IntroActivity;

/**
 * The start command (README): runs SplashActivity against the stand-in server, follows the screens
 * it opens, up to the intro for a new user and up to the main screen for one with a saved token,
 * and saves a PNG of each screen to target/screens/.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	static final File SCREENS = new File("target/screens");

	@Test
	public void newUser() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = nextStarted(splash);
		save(splash, "1-splash");
		save(AppTesting.launch(IntroActivity.class, next), "2-intro");
	}

	@Test
	public void signedInUser() throws Exception {
		signIn("token-rina-1");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = nextStarted(splash);
		LandingPageActivity main = AppTesting.launch(LandingPageActivity.class, next);
		waitFor(() -> AppTesting.app().getPrefs().contains("email"));
		save(main, "3-main");
	}

	static void save(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		SCREENS.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(SCREENS, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
