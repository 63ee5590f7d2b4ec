package com.miravo.clip.library.json.model;

import com.miravo.library.utility.General;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A featured clip, holding the few keys FeedFragment copies for the featured list and cover flow.
 */
public class FeedFeaturedJSONObject extends JSONObject {

	/**
	 * An empty object that the caller fills with the copied keys.
	 */
	public FeedFeaturedJSONObject() {
		super();
		try{General.Log.v();}catch(Exception e){}
	}

	/**
	 * Throws JSONException when json is not a JSON object. The logging never throws out of the
	 * constructor.
	 */
	public FeedFeaturedJSONObject(String json) throws JSONException {
		super(json);
		try{General.Log.v();}catch(Exception e){}
	}
}
