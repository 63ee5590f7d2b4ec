package com.miravo.clip.library.json.model;

import com.miravo.library.utility.General;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A clip of the feed's stream as the feed adapters hold it; its own type tells feed rows from
 * other items.
 */
public class FeedStreamJSONObject extends JSONObject {

	/**
	 * An empty object that the caller fills.
	 */
	public FeedStreamJSONObject() {
		super();
		try{General.Log.v();}catch(Exception e){}
	}

	/**
	 * Throws JSONException when json is not a JSON object. The logging never throws out of the
	 * constructor.
	 */
	public FeedStreamJSONObject(String json) throws JSONException {
		super(json);
		try{General.Log.v();}catch(Exception e){}
	}
}
