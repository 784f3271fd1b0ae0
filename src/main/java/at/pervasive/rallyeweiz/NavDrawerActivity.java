package at.pervasive.rallyeweiz;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import at.pervasive.rallyeweiz.utils.Settings;

import java.util.Stack;

/** Activity to be extended by all top-level activities using the navigation drawer
 * 
 */
public class NavDrawerActivity extends ActionBarActivity implements Settings.HelpDialogListener
	{

	/**
	 * Passed to showHelpIfNecessary. Every subclass shares this same value.
	 */
	private final String LOG_TAG = "NavDrawerActivity";
	
	/** The view that is animated as soon as a dialog is closed. */
	private View animation_blob;

	/** The items of the drawer, in top-down order.
	 * @see #setNavDrawer(String[], Class[]) */
	private Class<?>[] targets;

	private DrawerLayout nav_drawer;
	
	/** The handler object used for creating a delay when switching views */
	private Handler handler;

	/** Stack holding the activities that have been opened.
	 * @see #addClassToStack(Class)
	 * @see #onKeyDown(int, KeyEvent) */
	private static Stack<Class<?>> classes = new Stack<Class<?>>();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		
        Settings.getInstance(getApplicationContext());
        Settings.showHelpIfNecessary(LOG_TAG, R.string.help_navDrawer, getSupportFragmentManager(), this);
		}

	/** Callback that is executed when the help dialog opened in {@link #onCreate} is closed.<br>
	 * This causes an animated blob to enter the UI and finish its animation with this activity's navigation drawer opening.
	 * @see Settings.HelpDialogListener
	 * @see Settings#showHelpIfNecessary(String, int, android.support.v4.app.FragmentManager, Settings.HelpDialogListener) */
	@Override public final void dialogClosed()
		{
		/* Prepare blob which is used to draw attention to the nav drawer.
		 * Configure blob so that it opens the nav drawer when its animation ends. */
		this.animation_blob = findViewById(R.id.iv_navDrawerBlob);
		// Raised above its siblings so the animation draws on top of the content.
		this.animation_blob.bringToFront();
		Animation help_anim = AnimationUtils.loadAnimation(this.getApplicationContext(), R.animator.blob_animation);
		help_anim.setAnimationListener(new Animation.AnimationListener()
			{
			@Override public final void onAnimationEnd(Animation arg0)
				{
				NavDrawerActivity.this.animation_blob.setVisibility(View.GONE);
				// nav_drawer is set only by setNavDrawer, so that must have run before the help
				// dialog closes.
				NavDrawerActivity.this.nav_drawer.openDrawer(Gravity.START);
				}

			@Override public final void onAnimationRepeat(Animation arg0) {}
			@Override public final void onAnimationStart(Animation arg0) {NavDrawerActivity.this.animation_blob.setVisibility(View.VISIBLE);}
			});
		this.animation_blob.startAnimation(help_anim);
		}
	
	
	/* Methods for Nav Drawer stuff */

	/** Sets the list of the navigation drawer.
	 * If the activity has no nav drawer, nothing happens.
	 * <p>
	 * Sets both the list title itself and the corresponding activities to open onItemClick.
	 * @param button_titles The desired titles of the buttons, in top-down order
	 * @param targets The corresponding activities to be opened onItemClick, in top-down order */
	public final void setNavDrawer(String[] button_titles, Class<?>[] targets)
		{
		// Indexed by list position, so it must match button_titles in length and order.
		this.targets = targets;
		
		ListView drawer_list = (ListView) findViewById (R.id.nav_drawer_list);
		// Looks the views up, so call this after setContentView. Without these views, the handler
		// and listener are never set.
		this.nav_drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

		// Only proceed if the nav_drawer and list views exist, i.e., only if the activity actually uses a nav_drawer
		if(drawer_list != null && this.nav_drawer != null)
			{
			this.handler = new Handler();
			
			// Set the adapter for the list view
		    // Create a simple array adapter which uses the text_nav_list textview as base and sets the content for that textview
			drawer_list.setAdapter(new ArrayAdapter<String>(this, R.layout.nav_drawer_listitem, R.id.text_nav_list, button_titles));
				
			// Set the listener for onItemClick
		    drawer_list.setOnItemClickListener(new DrawerItemClickListener());
			}
		}
	
	
	/** Manages the transitions from the navigation drawer to the activities.
	 * When an item is selected in the list, the corresponding activity is started after a delay.
	 * @see #onItemClick(AdapterView, View, int, long) */
	private final class DrawerItemClickListener implements ListView.OnItemClickListener
		{
		// Intent used to start the selected activity
		private Intent i;

		@Override
		public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
			// Set the intent for the new activity and add the flag bringing an existing instance to the front
			this.i = new Intent(NavDrawerActivity.this, NavDrawerActivity.this.targets[position]);
			NavDrawerActivity.addClassToStack(NavDrawerActivity.this.targets[position]);
			// Brings an existing instance forward instead of stacking another copy.
			this.i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			// Close the drawer
			NavDrawerActivity.this.nav_drawer.closeDrawers();
			
			// Start the target activity after a short delay
			NavDrawerActivity.this.handler.postDelayed(new Runnable()
				{ @Override public final void run()
					{
					// The 180 ms delay lets the drawer start closing before the new activity takes
					// over.
					startActivity(DrawerItemClickListener.this.i);
					} }, 180);
			}

		private DrawerItemClickListener() {}
		}

	/** Moves the given activity class to the top of the stack of opened activities.
	 * Only done on Android 4.4.2.
	 * @see #onKeyDown(int, KeyEvent) */
	public static void addClassToStack(Class<?> clazz)
		{
		// The comparison is exact, so other 4.4.x releases do not use the stack.
		if(Build.VERSION.RELEASE.equals("4.4.2"))
			{
			// Remove before push keeps each class at most once, with the newest on top. For
			// example, [A, B, C] plus B gives [A, C, B].
			NavDrawerActivity.classes.remove(clazz);
			NavDrawerActivity.classes.push(clazz);
			}
		}

	
	/** On Android 4.4.2, the back button returns to the previous activity on the stack of opened activities.
	 * @see #addClassToStack(Class) */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
		{
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK)
			{
			if(Build.VERSION.RELEASE.equals("4.4.2"))
				{
				// With one entry or none, back falls through to the default handling.
				if (NavDrawerActivity.classes.size() > 1)
					{
					/* Pop the current class from the stack - that is the class we're about to leave.
					 * Then open the prevous class in the stack. */
					NavDrawerActivity.classes.pop();
					Intent prev_activity = new Intent(this, classes.peek());
					
					/* Set flags which cause the prev_activity to be brought back rather than starting a new instance */
					if(classes.size() == 1) prev_activity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					else prev_activity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

					// Start prev_activity and inform superclass about handling of event
					startActivity(prev_activity);
					handled = true;
					}
				}
			}

		// Return the event handling back to superclass if event has not been handled yet
		return handled ? true : super.onKeyDown(keyCode, event);
		}
	}
