/*
 * Contract for objects that save themselves to a JSON object and restore their state from one.
 */
package com.cylelix.quiz.core.data.model;

import org.json.JSONException;
import org.json.JSONObject;

public interface ArchivableObject
{
	JSONObject archiveObject() throws JSONException;
	void configureObjectFromArchive(JSONObject archive) throws JSONException;
}
