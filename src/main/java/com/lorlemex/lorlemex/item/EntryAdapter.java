/*
 * Renders each Item as a plain TextView, bold on a light grey background for section headers, and
 * marks section rows disabled through isEnabled so they can't be tapped.
 */
package com.lorlemex.lorlemex.item;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows section headers, which can't be tapped, and the entries below them.
 */
public class EntryAdapter extends ArrayAdapter<Item> {

	public EntryAdapter(Context context, List<Item> items) {
		// Resource 0: nothing is inflated, because getView builds its own views.
		super(context, 0, items);
	}

	@Override
	public boolean isEnabled(int position) {
		return !getItem(position).isSection();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item item = getItem(position);
		TextView view = new TextView(getContext());
		view.setPadding(24, 24, 24, 24);
		if (item.isSection()) {
			// isSection decides the cast: true means a SectionItem, false an EntryItem.
			view.setText(((SectionItem) item).title);
			view.setTypeface(Typeface.DEFAULT_BOLD);
			view.setBackgroundColor(Color.LTGRAY);
		} else {
			view.setText(((EntryItem) item).title);
		}
		return view;
	}
}
