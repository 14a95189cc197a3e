package com.pelmerio.commons.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;

/**
 * Stand-in for this project: replaces the com.pelmerio.commons JSON factory, handing the work to
 * Gson. A document is a Map, List, String, Number, Boolean or a Gson JsonElement.
 */
public class JsonFactory {

	public boolean isNull(Object json) {
		return json instanceof JsonNull;
	}

	/**
	 * Compact JSON text when compact is true, else indented.
	 */
	public String toJson(Object json, boolean compact) throws JsonException {
		GsonBuilder b = new GsonBuilder().serializeNulls();
		if(!compact) {
			b.setPrettyPrinting();
		}
		Gson gson = b.create();
		try {
			return gson.toJson(json);
		} catch(JsonParseException ex) {
			throw new JsonException(ex);
		}
	}
}
