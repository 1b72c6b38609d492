/*
 * Sets a vertical linear-gradient shader on a TextView's text paint, with both gradient colors
 * read from the configuration key texts.color.normal.text. The single instance comes from
 * initTextViewUtils, and sharedInstance returns null before that runs.
 */
package com.cylelix.quiz.core.utils;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.widget.TextView;

import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;

public class TextViewUtils {

	private static TextViewUtils sharedInstance = null;
	private Context context = null;
	
	
	
	

	public static TextViewUtils sharedInstance() {
		return sharedInstance;
	}

	public static void initTextViewUtils(Context context) {
		sharedInstance = new TextViewUtils(context);
	}


	private TextViewUtils(Context context) {
		this.context = context;
	}
	
	
	public void configureTextColorAsGradient(TextView view) {
		
		int[] colors = new int[2];
		colors[0] = ConfigurationManager.sharedInstance().colorForKey("texts.color.normal.text");
		colors[1] = ConfigurationManager.sharedInstance().colorForKey("texts.color.normal.text");
		// The gradient runs from y=0 to the view's current height, so the view should already be
		// laid out. Both ends use the same color, so the text renders in one solid color.
		Shader textShader=new LinearGradient(0, 0, 0, view.getHeight() , colors, null, Shader.TileMode.REPEAT); 
		view.getPaint().setShader(textShader);
		
	}
	
}
