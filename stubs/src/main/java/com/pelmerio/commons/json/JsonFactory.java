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
	// Gson instances are thread-safe, and costly enough to build once
	private static final Gson COMPACT = new GsonBuilder().serializeNulls().create();
	private static final Gson INDENTED = new GsonBuilder().serializeNulls().setPrettyPrinting().create();

	public boolean isNull(Object json) {
		return json instanceof JsonNull;
	}

	/**
	 * Compact JSON text when compact is true, else indented.
	 */
	public String toJson(Object json, boolean compact) throws JsonException {
		try {
			return (compact ? COMPACT : INDENTED).toJson(json);
		} catch(JsonParseException ex) {
			throw new JsonException(ex);
		}
	}
}
