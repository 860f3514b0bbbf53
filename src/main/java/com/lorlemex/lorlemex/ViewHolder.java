/*
 * Bundles an id, a tipo value and three ImageView references as plain fields, with no behavior.
 */
package com.lorlemex.lorlemex;

import android.widget.ImageView;

public class ViewHolder
{
	int id;
	int tipo;
	ImageView imageview;
	ImageView selectimg;
	ImageView videoimg;
}
