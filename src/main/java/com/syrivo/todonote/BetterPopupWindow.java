package com.syrivo.todonote;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup anchored to a view. A subclass builds its content in onCreate, which runs each time the
 * popup is shown, and hands it on with setContentView.
 */
public abstract class BetterPopupWindow {

	protected View anchor;
	private final PopupWindow window;

	public BetterPopupWindow(View anchor) {
		this.anchor = anchor;
		window = new PopupWindow(anchor.getContext());
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setFocusable(true);
		window.setOutsideTouchable(true);
	}

	/** Builds the content and passes it to setContentView. */
	protected abstract void onCreate();

	public void setContentView(View root) {
		window.setContentView(root);
	}

	/** Shows the popup below the anchor, growing down from its top. */
	public void showLikePopDownMenuFromTop(int xOffset, int yOffset) {
		show(R.style.Animations_GrowFromTop, xOffset, yOffset);
	}

	/** Shows the popup by the anchor, growing up from its bottom. */
	public void showLikePopDownMenuFromBottom(int xOffset, int yOffset) {
		show(R.style.Animations_GrowFromBottom, xOffset, yOffset);
	}

	private void show(int animStyle, int xOffset, int yOffset) {
		onCreate();
		window.setAnimationStyle(animStyle);
		window.showAsDropDown(anchor, xOffset, yOffset);
	}

	public void dismiss() {
		window.dismiss();
	}
}
