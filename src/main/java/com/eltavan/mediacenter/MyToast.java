/*
 * Builds a toast whose custom view comes from the dialog_error layout and shows the given text;
 * style 2 gives a transparent, short toast in the bottom-right corner, and any other value gives a
 * centred, long one.
 */
package com.eltavan.mediacenter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MyToast extends Toast 
{
    public MyToast(Context context, int style, String title) 
    {   
    	super(context);
    	    	
    	View view = LayoutInflater.from(context).inflate(R.layout.dialog_error, null);
    	
    	RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.layout);
    	TextView text = (TextView)view.findViewById(R.id.tx);
    	text.setText(title);
   	    	
    	switch(style)
    	{  
		   case 2:
		   	layout.setBackgroundColor(Color.TRANSPARENT);
		   	this.setGravity(Gravity.RIGHT|Gravity.BOTTOM, 8, 0);			
			this.setDuration(Toast.LENGTH_SHORT);			   	
		   	break;
		   default:		   		   
		   	this.setGravity(Gravity.CENTER, 0, 0);			
			this.setDuration(Toast.LENGTH_LONG);
			break;		
    	}
    	
    	// The inflated view replaces the toast's default view, so the text set above is what
    	// appears.
    	this.setView(view);
    }
}
