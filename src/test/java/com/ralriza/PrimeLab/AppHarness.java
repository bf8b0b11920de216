package com.ralriza.PrimeLab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralriza.PrimeLab.cloudservice.CloudService;
import com.ralriza.PrimeLab.devicectrl.PrimelabService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android would: the launcher activity AppRoot, then the services it asks for
 * (Robolectric only records startService).
 */
public class AppHarness {
	public static ActivityController<AppRoot> controller;
	/**
	 * Kept so stop() can destroy every service started here.
	 */
	private static final List<ServiceController<? extends Service>> services = new ArrayList<>();

	public static AppRoot start() {
		services.clear();
		controller = Robolectric.buildActivity(AppRoot.class).setup();
		startRequestedServices();
		idle();
		return controller.get();
	}

	/** Creates each service that the app asked for and that is not running yet. */
	public static void startRequestedServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent i;
		// Robolectric queues startService intents without running them; each one is taken off the
		// queue once.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			String name = i.getComponent().getClassName();
			// A non-null static instance makes the intent be skipped, so each service is built at
			// most once per run. Intents for other classes are dropped.
			if (name.equals(PrimelabService.class.getName()) && PrimelabService.getPrimelabService() == null) {
				// startCommand(0, 1): no flags, start id 1.
				services.add(Robolectric.buildService(PrimelabService.class, i).create().startCommand(0, 1));
			} else if (name.equals(CloudService.class.getName()) && CloudService.getCloudService() == null) {
				services.add(Robolectric.buildService(CloudService.class, i).create().startCommand(0, 1));
			}
		}
	}

	/** Stops the app: activity and services, so the next start is a new one. */
	public static void stop() {
		// Pause, stop and destroy, in the order Android uses.
		if (controller != null) controller.pause().stop().destroy();
		for (ServiceController<? extends Service> s : services) s.destroy();
		services.clear();
		controller = null;
	}

	public static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Back from another app: the activity pauses and resumes. */
	public static void resume() {
		controller.pause().resume();
		idle();
	}

	/** The texts of the TextViews below a view, in order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		if (v instanceof TextView) {
			// Hidden and empty TextViews are left out, so lists compare without placeholder texts.
			if (v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		}
		return out;
	}

	/** Saves a picture of the activity's window under target/. */
	public static File picture(AppRoot a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		// A fixed 480x800 exact layout gives the same picture size on every run.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// Relative to the working directory the tests run in.
		File f = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}
}
