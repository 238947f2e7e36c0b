/*
 * Lists categories from the database in a ListView, adds a category typed into a text field, and
 * deletes one through a popup shown when a row is tapped. loadCategories creates the adapter on
 * the first call and afterwards swaps in a fresh list from the database, so the database must be
 * opened before that first call. Before creating a category, its name is checked against the
 * adapter's in-memory list.
 */
package com.syrivo.todonote;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrivo.todonote.db.TaskMasterDbAdapter;

import java.util.ArrayList;

public class EditCategoriesActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private TaskMasterDbAdapter mDbHelper;
	private Button mAddCategory;
	private EditText mCategoryName;
	private ListView mListView;
	private CustomListAdapter adapter;
	private QuickAction2 qa;

	// --------------START CUSTOM TITLE BAR METHODS -------------------//

	protected void requestCustomTitle() {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	}

	protected void setCustomTitle(String msg) {
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_titlebar);
		TextView tv = (TextView) getWindow().findViewById(
				R.id.headerTitleTxtVw);
		tv.setText(msg);
	}

	// --------------END CUSTOM TITLE BAR METHODS -------------------//

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestCustomTitle();
		setContentView(R.layout.editcategories);
		setCustomTitle(getString(R.string.categories));

		mDbHelper = new TaskMasterDbAdapter(this);
		mDbHelper.open();

		mListView = (ListView) findViewById(R.id.categorieslist);
		loadCategories();
		mListView.setOnItemClickListener(this);

		mAddCategory = (Button) findViewById(R.id.addcategory);
		mAddCategory.setOnClickListener(this);

		mCategoryName = (EditText)findViewById(R.id.categoryname);
	}

	public void onClick(View v) {
		if (v == mAddCategory) {

			String catName = mCategoryName.getText().toString();
			// Only the exact empty string is rejected; a name made of spaces gets through.
			if ("".equals(catName)) {
				Toast.makeText(this, getString(R.string.categorynameblank),
						Toast.LENGTH_SHORT).show();
			} else if (adapter.categoriesList.contains(catName)) {
				Toast.makeText(this, "Category '" + catName
						+ "' already exists", Toast.LENGTH_LONG).show();
				mCategoryName.selectAll();
			} else {
				mDbHelper.createCategory(catName);
				Toast.makeText(this,
						"New category '" + catName + "' created",
						Toast.LENGTH_LONG).show();
				// loadCategories already notifies the adapter through updateAdapter; afterwards
				// the field is cleared for the next entry.
				loadCategories();
				adapter.notifyDataSetChanged();
				mCategoryName.setText("");
			}
		}
	}

	public void onItemClick(AdapterView parent, View v, int pos, long id) {
		Log.d("", "OnItem Selected");
		// The name is read before the popup opens and is kept final, so the delete action removes
		// the row that was tapped.
		final String selectedCat = adapter.categoriesList.get(pos);
		ActionItem deleteCat = new ActionItem();
		deleteCat.setTitle(getString(R.string.delete));
		deleteCat.setIcon(getResources().getDrawable(R.drawable.trash_can_25));
		deleteCat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				qa.dismiss();
				mDbHelper.deleteCategory(selectedCat);
				Toast.makeText(getApplicationContext(),
						"Category '" + selectedCat
								+ "' Deleted", Toast.LENGTH_LONG).show();
				// Reloads from the database so the deleted name leaves the list.
				loadCategories();
			}
		});
		// Anchors the popup at the tapped row's icon.
		qa = new QuickAction2(v.findViewById(R.id.listitemicon));
		qa.addActionItem(deleteCat);
		qa.show();
	}

	private void loadCategories() {
		if(adapter == null){
			adapter = new CustomListAdapter(this, mDbHelper
					.fetchAllCategories());
			mListView.setAdapter(adapter);
		}else{
			adapter.updateAdapter(mDbHelper.fetchAllCategories());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}

	@Override
	public void onDestroy() {
		mDbHelper.close();
		super.onDestroy();
	}

	private static class CustomListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		private Bitmap mCategoryIcon;

        private ArrayList<String> categoriesList;

		public CustomListAdapter(Context context, ArrayList<String> categoriesList) {
			mInflater = LayoutInflater.from(context);
			mCategoryIcon = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.tag_green);
			this.categoriesList = categoriesList;
		}

		/**
		 * Empties the list held so far, then takes the new one and redraws.
		 */
		public void updateAdapter(ArrayList<String> categoriesList){
			if(this.categoriesList != null){
				this.categoriesList.clear();
			}
			this.categoriesList = categoriesList;
			this.notifyDataSetChanged();
		}
		
		public int getCount() {
			return categoriesList.size();
		}

		public Object getItem(int position) {
			return categoriesList.get(position);
		}

		/**
		 * Uses the row position as the id.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses recycled row views, keeping their child views in a ViewHolder tag to skip
		 * repeated lookups. Every row shows the same bitmap, which is decoded once in the
		 * constructor.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.simplelistitem, null);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.listitemtitle);
                holder.icon = (ImageView) convertView.findViewById(R.id.listitemicon);
                convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.text.setText((String)getItem(position));
            holder.icon.setImageBitmap(mCategoryIcon);
            return convertView;
		}

		static class ViewHolder {
			TextView text;
			ImageView icon;
		}
	}


}
