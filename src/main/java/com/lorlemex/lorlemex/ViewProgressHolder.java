/*
 * Groups an id with a ProgressBar and seven TextView references as plain package-visible fields,
 * with no logic of its own.
 */
package com.lorlemex.lorlemex;

import android.widget.ProgressBar;
import android.widget.TextView;

public class ViewProgressHolder{
	int id;
	ProgressBar progressbar;
	TextView textfilename;
	TextView textprogress;
	TextView texttam;
	TextView textporcent;
	TextView textvel;
	TextView texttime;
	TextView textstatus;
}
