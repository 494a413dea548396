/*
 * An AutoCompleteTextView subclass whose performCompletion override only calls the parent, so
 * completion behaves like the standard widget.
 */
package com.sytavik.dhcity;

import android.content.Context;
import android.widget.AutoCompleteTextView;

public class MyAutoCompleteTextView extends AutoCompleteTextView{

	public MyAutoCompleteTextView(Context context) {
		super(context);
	}
	
	@Override
	public void performCompletion(){
		super.performCompletion();
	}

}
