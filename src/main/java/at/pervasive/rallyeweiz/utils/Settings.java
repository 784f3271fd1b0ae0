/*
 * Keeps one shared instance holding the app's resources and a private SharedPreferences file named
 * after the app_name string, offering int values keyed by string resource IDs and once-only help
 * dialogs keyed by a tag. showHelpIfNecessary reads the static instance, so getInstance must run
 * first. A help dialog is shown while its tag's flag is true, which is the default. Pressing OK
 * stores false both in the in-memory map and in the preferences, so it is not shown again, while
 * Cancel leaves the flag so it reappears next time. Either button then hands control back through
 * the listener.
 */
package at.pervasive.rallyeweiz.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import at.pervasive.rallyeweiz.R;

import java.util.HashMap;
import java.util.Map;

public final class Settings {

	/**
	 * Receives dialogClosed after either button of a help dialog is pressed.
	 */
	public static interface HelpDialogListener {
		public void	dialogClosed();
	};
	
	public static final class HelpDialogFragment extends DialogFragment {
		private int main_text;
		String tag;
		HelpDialogListener callback;
		Handler handler;
		
		/**
		 * Must be called before the fragment is shown; the Handler is bound to the calling
		 * thread's Looper, so the callbacks later run on that thread.
		 */
		public final void setParameters(String _tag, int _main_text, HelpDialogListener _callback) {
			tag = _tag;
			main_text = _main_text;
			callback = _callback;
			handler = new Handler();
		}
		
	    @Override
	    public final Dialog onCreateDialog(Bundle savedInstanceState) {
	    	
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        // A zero resource ID means no message is set, leaving a dialog with only the two
	        // buttons.
	        if (main_text != 0) {
		        builder.setMessage(main_text);
	        }
	        
	        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	            public final void onClick(DialogInterface dialog, int id) {
	            	me.show_dialog.put(tag, false);
	            	SharedPreferences.Editor editor = me.prefs.edit();
	            	editor.putBoolean(tag, false);
	            	editor.commit();
	            	if (callback != null) {
	            		// Posting defers dialogClosed until after this click handler has returned.
	            		handler.post(new Runnable() {
							@Override
							public final void run() {
								callback.dialogClosed();
							}
	            		});
	            	}
	            }
	        });
	        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	            public final void onClick(DialogInterface dialog, int id) {
	            	if (callback != null) {
	            		handler.post(new Runnable() {
							@Override
							public final void run() {
								callback.dialogClosed();
							}
	            		});
	            	}
	            }
	        });
	        if (callback != null) {
	    		handler.post(new Runnable() {
					@Override
					public final void run() {
					}
	    		});
	    	}

	        return builder.create();
	    }
	}
	
	
	static Settings me;
	public Resources res;
	public SharedPreferences prefs;
	/**
	 * Cache of per-tag show flags, filled lazily from the preferences so each tag is read from
	 * them at most once.
	 */
	Map<String, Boolean> show_dialog;
	
	@SuppressLint("UseSparseArrays") 
	private Settings(Context ctx) {
		res = ctx.getResources();
		show_dialog = new HashMap<String, Boolean>();
		prefs = ctx.getSharedPreferences(res.getString(R.string.app_name), Context.MODE_PRIVATE);
	}
	
	/**
	 * Only the first call's context is used; later calls return the same instance and ignore their
	 * argument.
	 */
	public static final Settings getInstance(Context ctx) {
		if (me == null) {
			me = new Settings(ctx);
		}
		return me;
	}
	
	/**
	 * Keys that were never stored read as 0.
	 */
	public final int getInt(int key_resource) {
		return prefs.getInt(res.getString(key_resource), 0);
	}
	
	public final void putInt(int key_resource, int value) {
		prefs.edit().putInt(res.getString(key_resource), value).commit();
	}
	
	public static final void showHelpIfNecessary(String tag, int dialog_resource, FragmentManager fmanager, HelpDialogListener listener) {
		
		boolean show;
		if (me.show_dialog.containsKey(tag)) {
			show = me.show_dialog.get(tag);
		} else {
			show = me.prefs.getBoolean(tag, true); 
			me.show_dialog.put(tag, show);
		}
		if (show && dialog_resource != 0) {
            HelpDialogFragment gdf = new HelpDialogFragment();
            gdf.setParameters(tag, dialog_resource, listener);
            gdf.setCancelable(false);
            gdf.show(fmanager, "settings_dialog_"+tag);
		}
	}
}
