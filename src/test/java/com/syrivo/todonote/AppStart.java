package com.syrivo.todonote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ExpandableListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, as the launcher would, with the stand-in providers in place,
 * and writes a picture of its window to target/taskmaster.png. Then, as the real TabHost does, it
 * starts the activity of the current tab from its TabSpec intent and writes target/tab.png. The
 * start view comes from -Dstart.view (Tasks, Calendar or Notes).
 * Run: mvn test -Dtest=AppStart [-Dstart.view=Notes]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("DEFAULT_START_VIEW", System.getProperty("start.view", "Tasks")).commit();
		StandIns.register();
		TaskMaster taskMaster = Robolectric.buildActivity(TaskMaster.class).setup().get();
		writePicture(taskMaster, "taskmaster.png");
		Intent tab = shadowOf(shadowOf(taskMaster.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		Activity tabActivity = Robolectric.buildActivity(Class.forName(tab.getComponent().getClassName())
				.asSubclass(Activity.class), tab).setup().get();
		if (tabActivity instanceof ExpandableListActivity) {
			// The inbox opens with its groups closed: open the first, as a tap on it does.
			((ExpandableListActivity) tabActivity).getExpandableListView().expandGroup(0);
			shadowOf(Looper.getMainLooper()).idle();
		}
		writePicture(tabActivity, "tab.png");
	}

	static void writePicture(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote " + file.getAbsolutePath());
	}
}
