package com.syrivo.todonote;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One entry of a QuickAction or QuickAction2 popup: its title, icon and click listener, and for
 * QuickAction2 whether it is the selected one and the typeface or pixel size of its title.
 */
public class ActionItem {

	private String title;
	private Drawable icon;
	private View.OnClickListener listener;
	private boolean selected;
	private Typeface font;
	private int fontPxSize;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public View.OnClickListener getOnClickListener() {
		return listener;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public Typeface getFont() {
		return font;
	}

	public void setFont(Typeface font) {
		this.font = font;
	}

	public int getFontPxSize() {
		return fontPxSize;
	}

	public void setFontPxSize(int fontPxSize) {
		this.fontPxSize = fontPxSize;
	}
}
