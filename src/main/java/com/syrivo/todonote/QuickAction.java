/*
 * Builds a popup from an inflated layout whose R.id.tracks group gets one inflated row per
 * ActionItem. The constructor sets up the window once, addActionItem appends rows, and show or
 * showAsDropDown choose a side and hand off to showAt. showAt measures the content, centers it on
 * the anchor within the screen width, shows the arrow for that side with its margin set to point
 * at the anchor's center, and applies the window animation chosen from animStyle and the side.
 */
package com.syrivo.todonote;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup menu of ActionItems in a row, anchored to a view, with an arrow that points at it.
 * setAnimStyle picks how the window grows: 1 from the left, 2 from the right, any other from the
 * center.
 */
public class QuickAction {

	private final View anchor;
	/**
	 * Content view set on the window once in the constructor; showAt measures it and toggles its
	 * arrows on every show.
	 */
	private final View root;
	private final ViewGroup track;
	private final int itemLayout;
	private final LayoutInflater inflater;
	private final PopupWindow window;
	/**
	 * Left at 0 unless setAnimStyle is called, which selects the center animations in
	 * windowAnimation.
	 */
	private int animStyle;
	private boolean animateTrack;

	public QuickAction(View anchor) {
		this(anchor, R.layout.quickaction, R.layout.action_item);
	}

	/**
	 * The layout must contain R.id.tracks as a ViewGroup plus R.id.arrow_up and R.id.arrow_down,
	 * and itemLayout must contain R.id.icon and R.id.title, because those ids are looked up and
	 * cast without null checks.
	 */
	protected QuickAction(View anchor, int layout, int itemLayout) {
		this.anchor = anchor;
		this.itemLayout = itemLayout;
		inflater = LayoutInflater.from(anchor.getContext());
		root = inflater.inflate(layout, null);
		track = (ViewGroup) root.findViewById(R.id.tracks);
		window = new PopupWindow(anchor.getContext());
		window.setContentView(root);
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setFocusable(true);
		window.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem action) {
		// Inflating against track without attaching gives the row track's layout params; addView
		// at the end attaches it.
		View item = inflater.inflate(itemLayout, track, false);
		ImageView icon = (ImageView) item.findViewById(R.id.icon);
		TextView title = (TextView) item.findViewById(R.id.title);
		if (action.getIcon() != null) {
			icon.setImageDrawable(action.getIcon());
		} else {
			icon.setVisibility(View.GONE);
		}
		title.setText(action.getTitle());
		// Runs before the listener is set and the row is added, so a subclass styles the row
		// before it is shown.
		bindItem(action, item, title);
		item.setOnClickListener(action.getOnClickListener());
		track.addView(item);
	}

	/** Lets a subclass show more of the item than its icon and title. */
	protected void bindItem(ActionItem action, View item, TextView title) {
	}

	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}

	/** When set, the items slide in along the track as the popup opens. */
	public void animateTrack(boolean animateTrack) {
		this.animateTrack = animateTrack;
	}

	/** Shows the popup below the anchor where it fits, else above it. */
	public void show() {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		// MeasureSpec.UNSPECIFIED is 0, which is also a full spec with size 0 and no limit, so
		// root is measured at its natural size.
		root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int screenHeight = anchor.getResources().getDisplayMetrics().heightPixels;
		int height = root.getMeasuredHeight();
		// Goes below when the popup fits under the anchor, or when there is not room above it.
		// With a 1920 px screen, an anchor top of 1500, an anchor height of 100 and a 400 px
		// popup: 2000 > 1920 and 1500 >= 400, so it goes above.
		showAt(location[1] + anchor.getHeight() + height <= screenHeight || location[1] < height);
	}

	/** Shows the popup below the anchor. */
	public void showAsDropDown() {
		showAt(true);
	}

	public void showQuickActionForNotes() {
		show();
	}

	public void dismiss() {
		window.dismiss();
	}

	private void showAt(boolean below) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		// Both arrows are set on every call, since an earlier show may have hidden either one.
		ImageView arrow = (ImageView) root.findViewById(below ? R.id.arrow_up : R.id.arrow_down);
		root.findViewById(below ? R.id.arrow_down : R.id.arrow_up).setVisibility(View.GONE);
		arrow.setVisibility(View.VISIBLE);
		root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		DisplayMetrics dm = anchor.getResources().getDisplayMetrics();
		int width = Math.min(root.getMeasuredWidth(), dm.widthPixels);
		int anchorCenter = location[0] + anchor.getWidth() / 2;
		// Centers on the anchor, then clamps into the screen. With a 1080 px screen, a 600 px
		// width and an anchor center of 100, 100 - 300 = -200 becomes 0; with an anchor center of
		// 1000, 700 becomes 480.
		int x = Math.max(0, Math.min(anchorCenter - width / 2, dm.widthPixels - width));
		int y = below ? location[1] + anchor.getHeight() : location[1] - root.getMeasuredHeight();
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();
		// Measured relative to the popup's left edge so the arrow's center meets the anchor's
		// center. With x = 0, an anchor center of 100 and a 40 px arrow, the margin is 80.
		params.leftMargin = Math.max(0, anchorCenter - x - arrow.getMeasuredWidth() / 2);
		window.setAnimationStyle(windowAnimation(below));
		if (animateTrack) {
			track.startAnimation(AnimationUtils.loadAnimation(anchor.getContext(), R.anim.rail));
		}
		// NO_GRAVITY makes x and y absolute screen coordinates.
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	private int windowAnimation(boolean below) {
		switch (animStyle) {
		case 1:
			return below ? R.style.Animations_PopDownMenu_Left : R.style.Animations_PopUpMenu_Left;
		case 2:
			return below ? R.style.Animations_PopDownMenu_Right : R.style.Animations_PopUpMenu_Right;
		default:
			return below ? R.style.Animations_PopDownMenu_Center : R.style.Animations_PopUpMenu_Center;
		}
	}
}
