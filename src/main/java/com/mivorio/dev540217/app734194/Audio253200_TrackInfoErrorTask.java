/*
 * Runnable that removes dialog 3 from the owner and shows the unable_to_get_track_info message as
 * a long toast, using the owner as the context.
 */
package com.mivorio.dev540217.app734194;

import android.widget.Toast;

final class Audio253200_TrackInfoErrorTask implements Runnable {

	  final Audio253200 owner;
	  
	  Audio253200_TrackInfoErrorTask(Audio253200 owner) {
	    super();
	    this.owner = owner;
	  }
	  
	  @Override
	  public final void run() {

		  	owner.removeDialog(3);
		  	
		  	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG) 
        		.show();
		  		  			
	  }
	  
	}
