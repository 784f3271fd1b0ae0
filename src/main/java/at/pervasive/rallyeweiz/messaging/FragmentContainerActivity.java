package at.pervasive.rallyeweiz.messaging;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.ViewGroup;

import at.pervasive.rallyeweiz.NavDrawerActivity;
import at.pervasive.rallyeweiz.R;
import at.pervasive.rallyeweiz.StartPage;
import at.pervasive.rallyeweiz.widgets.SwiperTitleBar;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Subclasses must call setMyArguments() before calling super.onCreate() in their own onCreate() handler!
 */
public abstract class FragmentContainerActivity extends NavDrawerActivity {
	/**
	 * Intent extra holding the fully qualified class name (Class.getName()) of the page to open on
	 * start.
	 */
	public final static String REQUESTED_SUBPAGE_EXTRA = "at.pervasive.rallyeweiz.messaging.FragmentContainerActivity.REQUESTED_SUBPAGE_EXTRA";
	
	private Class<?> originalFragClasses[];
	private int titles;
	private int first_title;
	
	/**
	 * Mutable copy of the page classes; an index here is also the pager position and the title bar
	 * index, so addPage and removePage change all three together.
	 */
	private ArrayList<Class<?>> fragClasses;
	private SwiperAdapter adapter;
	
	private SwiperTitleBar titlebar;
	private ViewPager pager;
	
	public interface BackButtonListener {
		/**
		 * Return true to absorb the event (it will not be passed on to the system)
		 * @return false to allow the event to be handled by the system
		 */
		public boolean onBackButton();
	}
	private BackButtonListener bblistener;
	
	//pass in arrays of class references
	public final void setMyArguments(final Class<?> frags[], final int titles_array) {
		// onCreate() copies this array, so it must be set before super.onCreate() runs.
		originalFragClasses = frags;
		titles = titles_array;
		// With first_title below zero, onCreate() takes the titles from the titles array.
		first_title = -1;
	}
	
	/**
	 * Switches to the given page when run.
	 */
	private final class PageChanger implements Runnable {
		private Class<?> page;
		
		public PageChanger(final Class<?> page) {
			this.page = page;
		}
		
		@Override
		public final void run() {
			FragmentContainerActivity.this.changePage(page);
		}
	}
	
	public final boolean pageExists(final Class<?> frag) {
		return fragClasses.contains(frag);
	}
	
	public final boolean addPage(final Class<?> frag, final String title) {
		fragClasses.add(frag);
		titlebar.addPage(title);
		// getCount() returns this field, so it must match fragClasses before
		// notifyDataSetChanged() is called.
		adapter.fragmentCount = fragClasses.size();
		adapter.notifyDataSetChanged();
		return true;
	}
	
	public final boolean removePage(final Class<?> frag) {
		int idx;
		
		// Pages are found by class and indexOf returns the first match; addPage() does not reject
		// duplicates, so callers check pageExists() first.
		if ((idx = fragClasses.indexOf(frag)) < 0) {
			return false;
		}
		
		fragClasses.remove(idx);
		titlebar.removePage(idx);
		adapter.fragmentCount = fragClasses.size();
		adapter.notifyDataSetChanged();
		return true;
	}
	
	public final boolean changeTitle(final Class<?> frag, final String title) {
		int idx;
		
		if ((idx = fragClasses.indexOf(frag)) < 0) {
			return false;
		}
		
		return titlebar.changeTitle(idx, title);
	}
	
	public final boolean changePage(final Class<?> frag) {
		int idx;
		
		if ((idx = fragClasses.indexOf(frag)) < 0) {
			return false;
		}
		
		pager.setCurrentItem(idx);
		
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//construct the layout
		setContentView(R.layout.fragment_host);
		
		//setup navigation drawer
		setNavDrawer(getResources().getStringArray(R.array.msg_drawer_items), StartPage.CLASSES);
		
		//setup the fragments
		fragClasses = new ArrayList<Class<?>>(Arrays.asList(originalFragClasses));
		adapter = new SwiperAdapter(getSupportFragmentManager(), fragClasses.size());
		
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		
		titlebar = (SwiperTitleBar) findViewById(R.id.title_bar);
		if (first_title >= 0) {
			titlebar.init(pager);
			titlebar.addPage(getResources().getString(first_title));
		} else {
			titlebar.initWithTitles(pager, titles);
		}
		// Registered after the title bar is initialised, so page swipes update a title bar that
		// already has its titles.
		pager.setOnPageChangeListener(titlebar);
		
		final String subpage_request = getIntent().getStringExtra(REQUESTED_SUBPAGE_EXTRA);
		if (subpage_request != null) {
			// The loop does not break, so every class whose name matches posts its own page
			// change.
			for (Class<?> c : fragClasses) {
				if (c.getName().equals(subpage_request)) {
					/*
					 * wait a few ms, otherwise the fragment pager
					 * is not properly initialized yet
					 */
					(new Handler()).postDelayed(new PageChanger(c), 300L);
				}
			}
		}
	}
	
	public final void setBackButtonListener(final BackButtonListener bbl) {
		bblistener = bbl;
	}
	
	public final void clearBackButtonListener() {
		bblistener = null;
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean absorbed = false;
		
	    // Only the back key goes to the listener; every other key goes straight to the default
	    // handling.
	    if((keyCode == KeyEvent.KEYCODE_BACK)
	    		&& (bblistener != null)) {
	    	absorbed = bblistener.onBackButton();
	    }
	    
	    if (!absorbed) {
			return super.onKeyDown(keyCode, event);
		} else {
			return true;
		}
    }
	
	private final class SwiperAdapter extends FragmentStatePagerAdapter {
		int fragmentCount;
		
		public SwiperAdapter(final FragmentManager fm, final int size) {
			super(fm);
			fragmentCount = size;
		}

		@Override
		public final Fragment getItem(final int pos) {
			Fragment fragment;
			try {
				// Needs an accessible no-argument constructor; if one is missing, null is returned
				// for that position.
				fragment = (Fragment) fragClasses.get(pos).newInstance();
				
				if (fragment instanceof ViewPagerFragment) {
					((ViewPagerFragment) fragment).setIndexInPager(pos);
				}
				
				return fragment;
			} catch (InstantiationException e) {
				// no instance could be created, fall through to null
			} catch (IllegalAccessException e) {
				// no instance could be created, fall through to null
			}
			
			return null;
		}

		@Override
		public final int getCount() {
			return fragmentCount;
		}
		
		@Override
		public final int getItemPosition(final Object object) {
			// a removed page's fragment is dropped, the others keep their place
			final int idx = fragClasses.indexOf(object.getClass());
			return idx < 0 ? POSITION_NONE : idx;
		}
		
		@Override
		public final void destroyItem(final ViewGroup container, final int position, final Object object) {
			/*
			 * the support library's FragmentStatePagerAdapter may throw IllegalStateException(s) here;
			 * swallow them.
			 */
			try {
				super.destroyItem(container, position, object);
			} catch (IllegalStateException e) {
			}
		}
		
	}
}
