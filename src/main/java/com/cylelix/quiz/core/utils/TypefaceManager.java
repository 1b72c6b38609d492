/*
 * Keeps a registry of Typeface objects under string keys and applies them to TextViews. Typefaces
 * are registered directly or loaded from asset files through the Context given to
 * initTypefaceManager. They are looked up by key later, when views are configured.
 */
package com.cylelix.quiz.core.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class TypefaceManager {
	
	private static TypefaceManager sharedInstance = null;
	private Map<String,Typeface> mapTypefaces = new HashMap<String,Typeface>();
	private Context context = null;
	
	
	public static void initTypefaceManager(Context context) {
		sharedInstance = new TypefaceManager(context);
	}
	
	public static TypefaceManager sharedInstance() {
		return sharedInstance;
	}
	
	
	
	private TypefaceManager(Context context) {
		this.context = context;
	}
	
	
	
	public void registerTypeface(String key, Typeface typeface) {
		// Registering a key that already exists replaces the earlier typeface.
		mapTypefaces.put(key, typeface);
	}
	
	public void registerTypeface(String key, String assetTypefaceFile) {
		// The asset path is relative to the app's assets folder and is loaded once, at
		// registration.
		registerTypeface(key, Typeface.createFromAsset(context.getAssets(), assetTypefaceFile));
	}
	
	public Typeface typefaceForKey(String key) {
		// Returns null for an unregistered key. setTypeface(null) then gives the view the default
		// typeface.
		return mapTypefaces.get(key);
	}
	
	public void configureViewTypeface(TextView view, String key) {
		view.setTypeface(typefaceForKey(key));
	}
	
	public void configureViewTypeface(View parentView, int subviewId, String key) {
		// The subview must exist and must be a TextView. Otherwise the cast or the setTypeface
		// call throws.
		TextView view = (TextView)parentView.findViewById(subviewId);
		view.setTypeface(typefaceForKey(key));
	}
	
	
	
	
	
	
}
