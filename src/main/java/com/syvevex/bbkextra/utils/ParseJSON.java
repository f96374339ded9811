/*
 * Reads JSON from a raw resource, a stream or a string into one parsed value, which asJSONObject
 * or asJSONArray return only when it has that type and otherwise log and return null. Read and
 * parse failures print a stack trace and leave parsedObject null.
 */
package com.syvevex.bbkextra.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// This is just a helper
public class ParseJSON {
    private static final String LOG_TAG = "ParseJSON";
    
    Object parsedObject;
    
    public ParseJSON(int res) { fromRes(res); }
    public ParseJSON(InputStream is) { fromStream(is); }
    public ParseJSON(String s) { fromString(s); }
    
    void fromRes(int res) {
    	Context c = MoonApp.getAppContext(); 
    	// Requires MoonApp's static context, so it works only after MoonApp.onCreate.
    	InputStream is = c.getResources().openRawResource(res);
    	fromStream(is);
    }
    
    /**
     * Decodes as UTF-8 in 1024-char chunks; the stream is closed in finally even on failure, and
     * an IOException returns before any parsing.
     */
    void fromStream(InputStream is) {
    	Writer writer = new StringWriter();
        char[] buffer = new char[1024];

        try {
        	Reader reader = new BufferedReader(
        			new InputStreamReader(is, "UTF-8"));
        	int n;
        	while ((n = reader.read(buffer)) != -1) {
        		writer.write(buffer, 0, n);
        	}
       } catch (IOException e) {
        	e.printStackTrace();
        	return;
        } finally {
        	try { is.close(); } catch (IOException e) { }
        }
        
        String ret = writer.toString();
        fromString(ret);
    }

    void fromString(String json) {
       try {
    	   // nextValue parses only the first JSON value; a bare string or number is stored but
    	   // rejected by both accessors.
    	   parsedObject = new JSONTokener(json).nextValue();
       } catch (JSONException e) {
    	   e.printStackTrace();
       }
    }

    
    public JSONObject asJSONObject() {
    	JSONObject result = null;
    	if ((parsedObject != null) && (parsedObject instanceof JSONObject))
    		result = (JSONObject) parsedObject;
    	else
     		Log.e(LOG_TAG,"unable to parse appinfo");
    	return result;
    }

    public JSONArray asJSONArray() {
    	JSONArray result = null;
    	if ((parsedObject != null) && (parsedObject instanceof JSONArray))
    		result = (JSONArray) parsedObject;
    	else
     		Log.e(LOG_TAG,"unable to parse appinfo");
    	return result;
    }
    
}
