package com.syrivo.todonote;

import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * A QuickAction whose items stand in a column. An item may be marked as the selected one, and
 * its title may be drawn in its own typeface or pixel size.
 */
public class QuickAction2 extends QuickAction {

	public QuickAction2(View anchor) {
		super(anchor, R.layout.popup, R.layout.action_item_2);
	}

	@Override
	protected void bindItem(ActionItem action, View item, TextView title) {
		if (action.getFont() != null) {
			title.setTypeface(action.getFont());
		}
		if (action.getFontPxSize() > 0) {
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, action.getFontPxSize());
		}
		if (action.isSelected()) {
			item.findViewById(R.id.actionitemlayout).setBackgroundResource(R.drawable.action_item_selected);
		}
	}
}
