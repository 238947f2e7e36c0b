/*
 * Runs EditCategoriesActivity and checks adding, deleting and refusing category names against the
 * stored list. Each action is followed by a main-looper idle so the toast, list and database
 * reflect it before they are read. stored() reads the categories back through a separate adapter
 * and always closes it.
 */
package com.syrivo.todonote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syrivo.todonote.db.TaskMasterDbAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditCategoriesTest {

	/** As TaskList's categories button starts it. */
	private static EditCategoriesActivity start() {
		// Started with a plain explicit intent and no extras.
		EditCategoriesActivity activity = Robolectric.buildActivity(EditCategoriesActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EditCategoriesActivity.class)).setup().get();
		// Runs posted work so the list is filled before the count is checked.
		idle();
		return activity;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void add(EditCategoriesActivity activity, String name) {
		((EditText) activity.findViewById(R.id.categoryname)).setText(name);
		activity.findViewById(R.id.addcategory).performClick();
		idle();
	}

	private static ArrayList<String> stored() {
		TaskMasterDbAdapter db = new TaskMasterDbAdapter(RuntimeEnvironment.getApplication()).open();
		try {
			return db.fetchAllCategories();
		} finally {
			db.close();
		}
	}

	@Test
	public void aCategoryIsAddedAndDeleted() {
		EditCategoriesActivity activity = start();
		assertEquals(activity.getString(R.string.categories),
				((TextView) activity.getWindow().findViewById(R.id.headerTitleTxtVw)).getText().toString());
		ListView list = (ListView) activity.findViewById(R.id.categorieslist);
		// Three seed categories.
		assertEquals(3, list.getCount());

		add(activity, "Home");
		assertEquals("New category 'Home' created", ShadowToast.getTextOfLatestToast());
		// The new name is stored and listed in sorted order, between "Errands" and "Personal".
		assertEquals(Arrays.asList("Errands", "Home", "Personal", "Work"), stored());
		assertEquals(4, list.getCount());
		// The name field is cleared after a successful add.
		assertEquals("", ((EditText) activity.findViewById(R.id.categoryname)).getText().toString());

		// Position 1 is "Home" because the list follows the sorted order.
		shadowOf(list).performItemClick(1);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ViewGroup) popup.getContentView().findViewById(R.id.tracks)).getChildAt(0).performClick();
		idle();
		assertEquals("Category 'Home' Deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Errands", "Personal", "Work"), stored());
		assertEquals(3, list.getCount());
	}

	@Test
	public void aBlankOrExistingNameIsRefused() {
		EditCategoriesActivity activity = start();
		// An empty name is refused with the blank-name message.
		add(activity, "");
		assertEquals(activity.getString(R.string.categorynameblank), ShadowToast.getTextOfLatestToast());
		// A name already stored is refused, and the list is unchanged.
		add(activity, "Work");
		assertEquals("Category 'Work' already exists", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Errands", "Personal", "Work"), stored());
	}
}
