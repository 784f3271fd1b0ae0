package at.pervasive.rallyeweiz.server_interface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import at.pervasive.rallyeweiz.data_collection.location.LocationCollectorService;
import at.pervasive.rallyeweiz.messaging.MessagePollingService;

//WARNING: No static variables
public class RestartServicesBroadcastReceiver extends BroadcastReceiver {
	
	/**
	 * Starts both background services on any broadcast this receiver gets. Calling startService on
	 * a running service only delivers another start command.
	 */
	@Override
	public void onReceive(Context ctx, Intent intent) {
		//Create the service handler
		Intent locService = new Intent(ctx, LocationCollectorService.class);
		//Start and run the service
		ctx.startService(locService);
		
		
		Intent msgService = new Intent(ctx, MessagePollingService.class);
		//Start and run the service
		ctx.startService(msgService);
	}
	
}
