// Stand-in for the android-viewbadger library, which no registry serves: a small count label
// shown over the top right corner of a target view.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

	private final View target;

	public BadgeView(Context context, View target) {
		super(context);
		this.target = target;
		setBackgroundColor(Color.RED);
		setTextColor(Color.WHITE);
		setVisibility(View.GONE);
	}

	public void show() {
		if (getParent() == null) {
			// The target is wrapped in a frame that holds it and the badge.
			ViewGroup parent = (ViewGroup) target.getParent();
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams params = target.getLayoutParams();
			parent.removeView(target);
			FrameLayout frame = new FrameLayout(getContext());
			parent.addView(frame, index, params);
			frame.addView(target, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		}
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
