package at.pervasive.rallyeweiz.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class MapAwareViewPager extends ViewPager {

	public MapAwareViewPager(Context context) {
		super(context);
	}

	public MapAwareViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Views whose class name starts with "maps." are reported as
	 * scrollable, so the ViewPager does not intercept touch events
	 * meant for Map elements. All other views are handled as usual.
	 */
	@Override
    protected final boolean canScroll(View v, boolean checkV, int dx, int x, int y) {

		// Matching on the runtime class name needs no compile-time reference to the map classes.
		// True makes the pager leave the drag to that view.
		return v.getClass().getName().startsWith("maps.") ? true : super.canScroll(v, checkV, dx, x, y);
	}
	
}
