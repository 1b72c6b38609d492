/*
 * Ignores any click on this listener that arrives while a previous onOneClick call is still
 * running, and re-enables clicks once that call returns.
 */
package com.cylelix.quiz.core.utils;

import android.view.View;

abstract public class OnOneClickListener implements View.OnClickListener {

	private boolean clickable = true;
	
	
	@Override
	public void onClick(View v) {
		if (clickable) {
			clickable = false;
			onOneClick(v);
			clickable = true;
		}
	}
	
	public abstract void onOneClick(View v);
	
	
	
}
