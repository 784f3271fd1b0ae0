/*
 * Base fragment for ViewPager pages that reacts to visibility hints. Becoming visible shows a
 * pending toast once, starts a single-thread executor running updater with the configured delays,
 * and notifies the listener. Becoming hidden or pausing stops that executor. Subclasses set
 * updater, initial_delay, delay and unit before the page is first shown.
 */
package at.pervasive.rallyeweiz.messaging;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ViewPagerFragment extends Fragment {
	// Information if a toast message is needed
	private boolean	toast_needed = false;
	private int		toast_string_id = 0;
	private int 		toast_length = 0;
	
	private int idxInPager = -1;
	// Some Fragments need to be updated whilst they're visible in a ViewPager
	public ScheduledThreadPoolExecutor stpe = null;
	public Runnable updater;
	public int initial_delay;
	public int delay;
	public TimeUnit unit;
	
	// Need a way to notify the hosting Activity when we're visible or hidden
	public interface FragmentVisibilityListener {
		void becameVisible();
		void becameInvisible();
	}
	FragmentVisibilityListener visibility_listener;
		
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser); 
        if (isVisibleToUser) {
			if(this.toast_needed){
				Toast.makeText(getActivity(), getResources().getString(this.toast_string_id), this.toast_length).show();
				this.toast_needed = false;
			}
			// The null check keeps a repeated visible hint from starting a second executor.
			if((updater != null) && (stpe == null)){
		        stpe = new ScheduledThreadPoolExecutor(1);
		        stpe.scheduleWithFixedDelay(updater, initial_delay, delay, unit);
			}
			
			if(visibility_listener != null) visibility_listener.becameVisible();
        } else {
        	if(stpe != null){
    			// shutdownNow interrupts any running update; resetting to null lets the next
    			// visible hint create a new executor.
    			stpe.shutdownNow();
    			stpe = null;
        	}
			if(visibility_listener != null) visibility_listener.becameInvisible();
        }
    }

    @Override
	public void onPause(){
		super.onPause();
		
		// Updates stop on pause and restart only on a later visible hint.
		if(stpe != null){
			stpe.shutdownNow();
			stpe = null;
		}
	}

	public final void setIndexInPager(int idx){ idxInPager = idx; }
}
