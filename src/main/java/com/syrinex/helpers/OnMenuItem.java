/*
 * Shared menu handler: an activity passes its context and the selected item, and the item's ID
 * picks which activity to start from that context.
 */
package com.syrinex.helpers;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import com.syrinex.R;
import com.syrinex.activities.HomeActivity;
import com.syrinex.activities.MainActivity;
import com.syrinex.activities.MenuOptionsActivity;

public class OnMenuItem {

	public static boolean context(Context context, MenuItem item){
		// Handle item selection
	    switch (item.getItemId()) {
	    case R.id.action_options:
	        Intent optionsIntent = new Intent(context, MenuOptionsActivity.class);
	        context.startActivity(optionsIntent);
	        break;
	    case R.id.action_backToMap:
	    	Intent mapIntent = new Intent(context, MainActivity.class);
	        context.startActivity(mapIntent);
	    	break;
	    case android.R.id.home:
	    	Intent homeIntent = new Intent(context, HomeActivity.class);
	        context.startActivity(homeIntent);
	    	break;
	    	
	    }
	    // Returns true for every item, even an ID matching no case, so callers treat every
	    // selection as handled.
	    return true;
	}
}
