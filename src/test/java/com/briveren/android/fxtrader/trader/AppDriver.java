/*
 * Test helper that owns a StubServer and the Robolectric controllers for the login and main
 * screens, and offers the waits, taps and look-ups the end-to-end tests share. Calls follow the
 * app's flow: openLogin or loginToMain first, then tab and fragment only once main is set, and
 * close last. close shuts the app down through whichever activity exists and then stops the
 * server. The static waits idle the paused main looper so that work posted from socket threads
 * reaches the views.
 */
package com.briveren.android.fxtrader.trader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.briveren.android.fxtrader.stub.StubServer;
import com.briveren.android.fxtrader.trader.fulbright.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app as a user would, against the stand-in server on 127.0.0.1. */
public class AppDriver {
	public final StubServer server;
	public ActivityController<LoginActivity> login;
	public ActivityController<MainActivity> main;

	public AppDriver() throws Exception {
		server = StubServer.start();
		// With ticking off, the tests move prices themselves with setPrice.
		server.setTicking(false);
	}

	/** Idles the main looper while the socket threads run, until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// Polls every 20 ms for up to 15 s. Each round idles the main looper first, because
		// Robolectric runs posted tasks only when told to, and checks the condition after that.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try { Thread.sleep(20); } catch (InterruptedException e) { return; }
		}
	}

	/** Idles the main looper for the given time while the other threads run. */
	public static void pause(long millis) {
		long end = System.currentTimeMillis() + millis;
		// Unlike Thread.sleep, this keeps running main-looper tasks for the whole pause.
		waitFor(millis + " ms", () -> System.currentTimeMillis() >= end);
	}

	/** From now on collects what other threads throw and don't catch; on a device each of these ends the app. */
	public static List<Throwable> watchThreads() {
		List<Throwable> thrown = new CopyOnWriteArrayList<>();
		// Sets the process-wide default handler and does not put the previous one back. The list
		// is copy-on-write because handler threads add to it while the test reads it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> { e.printStackTrace(); thrown.add(e); });
		return thrown;
	}

	public LoginActivity openLogin() {
		login = Robolectric.buildActivity(LoginActivity.class).setup();
		return login.get();
	}

	/** Types the id and password on the login screen and taps Login. */
	public void typeAndLogin(String id, String password) {
		LoginActivity a = login.get();
		((EditText) a.findViewById(R.id.txtLoginId)).setText(id);
		((EditText) a.findViewById(R.id.txtPassword)).setText(password);
		a.findViewById(R.id.btnLogin).performClick();
	}

	/** Logs in and opens MainActivity with the intent the login screen started. */
	public MainActivity loginToMain(String id, String password) {
		openLogin();
		typeAndLogin(id, password);
		Intent[] started = new Intent[1];
		// Robolectric records the started intent rather than launching it; the lambda keeps it so
		// MainActivity is built with the same extras.
		waitFor("MainActivity started", () -> (started[0] = shadowOf(login.get()).getNextStartedActivity()) != null);
		main = Robolectric.buildActivity(MainActivity.class, started[0]).setup();
		return main.get();
	}

	/** Selects MainActivity's tab i and returns the view of its fragment once it is shown. */
	public View tab(int i, Class<? extends Fragment> type) {
		MainActivity m = main.get();
		m.getActionBar().getTabAt(i).select();
		Fragment[] f = new Fragment[1];
		waitFor("tab " + i, () -> {
			for (Fragment x : m.getFragmentManager().getFragments())
				if (type.isInstance(x) && x.getView() != null) f[0] = x;
			return f[0] != null;
		});
		return f[0].getView();
	}

	/** MainActivity's fragment of this type, or null. */
	public <T extends Fragment> T fragment(Class<T> type) {
		for (Fragment f : main.get().getFragmentManager().getFragments())
			if (type.isInstance(f)) return type.cast(f);
		return null;
	}

	/** Detaches and attaches the fragment again, as a return from the back stack does, and returns its new view. */
	public View recreateView(Fragment f) {
		// commitNow on each step tears the view down and rebuilds it synchronously, so views taken
		// before this call are stale afterwards.
		f.getFragmentManager().beginTransaction().detach(f).commitNow();
		f.getFragmentManager().beginTransaction().attach(f).commitNow();
		return f.getView();
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Draws the activity's window into a PNG under target/screenshots. */
	public static void screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Clamped to 1 x 1 because createBitmap rejects a zero width or height, as a window not
		// yet laid out would give.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		// The path is relative to the working directory. mkdirs' result is ignored, so an existing
		// directory is fine.
		File dir = new File("target/screenshots");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	public void close() {
		// Shuts down through the main activity when one was built, otherwise through login; with
		// neither, only the server stops.
		if (main != null) ((FxClientApp) main.get().getApplication()).shutdown();
		else if (login != null) ((FxClientApp) login.get().getApplication()).shutdown();
		server.stop();
	}
}
