/*
 * Wraps a JSONObject and returns its JSON text from toString; a static table maps string keys to
 * lists of holders.
 */
package com.elmetia.storage;

import android.annotation.TargetApi;

import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONObject;

@TargetApi(3)
public class JsonHolder {
	private JSONObject json = new JSONObject();
	
	static private Hashtable<String, Vector<JsonHolder>> instances = new Hashtable<String, Vector<JsonHolder>>();


	static public synchronized void register(Object caller, String id, String first, String second, String third) {
		
	}


	@Override
	public String toString() {
		// A new holder prints "{}".
		return json.toString();
	}
	
	
}
