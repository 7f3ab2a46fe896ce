/*
 * One option row of a format: its title, badge icon, the SelectionItem choices, and the chosen
 * one, which the chooser reassigns when the user picks.
 */
package app.share;

import android.graphics.Bitmap;

import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import java.util.List;

class FormatOption { 
	String title;
	Bitmap icon;
	List options;
	SelectionItem selected;
	
	public FormatOption(String title, Bitmap icon, List options, SelectionItem selected) {
		this.title = title;
		this.icon = icon;
		this.options = options;
		this.selected = selected;
	}
};
