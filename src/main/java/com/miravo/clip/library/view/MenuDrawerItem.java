package com.miravo.clip.library.view;

import com.miravo.library.utility.General;

/**
 * One row of the navigation drawer: its title and the custom URL it opens.
 */
public class MenuDrawerItem {

	private String mTitle = null;
	private String mCustomURL = null;

	/**
	 * Either value may be null; both are stored and returned exactly as given.
	 */
	public MenuDrawerItem(String title, String customURL) {
		// A logging failure is swallowed here and cannot stop construction.
		try{General.Log.v();}catch(Exception e){}

		this.mTitle = title;
		this.mCustomURL = customURL;
	}

	public String getTitle() {
		try{General.Log.v();}catch(Exception e){}
		return this.mTitle;
	}

	public String getCustomURL() {
		try{General.Log.v();}catch(Exception e){}
		return this.mCustomURL;
	}
}
