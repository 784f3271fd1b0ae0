/*
 * Draws a row of title TextViews, one per ViewPager page, and keeps the highlighted title in step
 * with the pager when registered as its page-change listener. Child index i is the title of page
 * i, and the titles list mirrors the children. Setup is either initWithTitles with a string array,
 * which selects page 0, or init followed by addPage calls, where the first added page becomes
 * selected. Tapping a title moves the pager, whose onPageSelected callback then moves the
 * highlight.
 */
package at.pervasive.rallyeweiz.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.pervasive.rallyeweiz.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class SwiperTitleBar extends LinearLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {

	private Typeface tf;
	private Context ctx;
	private ViewPager pager;
	private ArrayList<String> titles;
	
	private float selected_size;
	private float unselected_size;
	private int top_padding;
	private int selected_color;
	private int unselected_color;
	private int current_id;
	
	public SwiperTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.ctx = context;
		tf = Typeface.createFromAsset(context.getAssets(), "default_typeface.ttf");
		
    	TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SwiperTitleBar);
        try {
        	// The defaults are used as raw pixel values, since getDimension returns its default
        	// unchanged.
        	selected_size = ta.getDimension(R.styleable.SwiperTitleBar_selectedTitleSize, 14.0f);
        	unselected_size = ta.getDimension(R.styleable.SwiperTitleBar_unselectedTitleSize, 12.0f);
        	top_padding = ta.getDimensionPixelSize(R.styleable.SwiperTitleBar_topPadding, 6);
        	selected_color = ta.getColor(R.styleable.SwiperTitleBar_selectedTextColor, Color.WHITE);
        	unselected_color = ta.getColor(R.styleable.SwiperTitleBar_unselectedTextColor, Color.LTGRAY);
        } finally {
            ta.recycle();
        }
	}

	public final void initWithTitles(ViewPager vp, int titles_id) {
		Resources res = getResources();
		titles = new ArrayList<String>(Arrays.asList(res.getStringArray(titles_id)));
		pager = vp;
		current_id = 0;
		
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		
		for (String title : titles) {
			addTitleView(title);
		}
		setSelected(0);
	}
	
	public final void init(ViewPager vp) {
		titles = new ArrayList<String>();
		pager = vp;
		// -1 marks that no page exists yet, so the first addPage selects index 0.
		current_id = -1;
		
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	public final void addPage(String newtitle) {
		titles.add(newtitle);
		addTitleView(newtitle);
		
		if (current_id < 0) {
			current_id = 0;
			setSelected(current_id);
		}
	}
	
	public final boolean changeTitle(int pos, String newtitle) {
		if (pos < 0 || pos >= titles.size()) {
			return false;
		}
		
		// Uppercased with the German locale, matching the text set in addTitleView.
		newtitle = newtitle.toUpperCase(Locale.GERMAN);
		titles.set(pos, newtitle);
		TextView textView = (TextView) getChildAt(pos);
		textView.setText(newtitle);
		
		return true;
	}
	
	private void addTitleView(String title) {
		final TextView tv = new TextView(ctx);
        // Width comes from weight alone; setViewUnselected needs these params in place because it
        // casts and edits them.
        LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
        lp.gravity = Gravity.CENTER;
		tv.setLayoutParams(lp);
		tv.setText(title.toUpperCase(Locale.GERMAN));
		tv.setGravity(Gravity.CENTER);
		tv.setTypeface(tf);
		setViewUnselected(tv);
		tv.setBackgroundResource(R.drawable.pager_title_unselected);
		tv.setOnClickListener(this);
		this.addView(tv);
	}
	
	public final void removePage(int pageIndex) {
		removeViewAt(pageIndex);
		titles.remove(pageIndex);
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
		switch (state) {
		case ViewPager.SCROLL_STATE_IDLE:
			setSelected(current_id);
			break;
			
		// With a single page there is no other title to move to, so the color is kept.
		case ViewPager.SCROLL_STATE_DRAGGING:
			if (titles.size() > 1) {
				setUnsure(current_id);
			}
			break;
		}
	}
	
	@Override
	public final void onPageScrolled(int pos, float offset, int offsetPixels) {
	}
	
	@Override
	public final void onPageSelected(int pos) {
		// current_id still holds the previous page here, so the old title is reset before the new
		// one is highlighted.
		setUnselected(current_id);
		setSelected(pos);
		current_id = pos;
	}
	
	private void setSelected(int idx) {
		TextView cur = (TextView)getChildAt(idx);
		cur.setTextSize(TypedValue.COMPLEX_UNIT_PX, selected_size);
		cur.setPadding(0, top_padding, 0, 0);
		
		LayoutParams old_lp = (LayoutParams)cur.getLayoutParams();
		// Selected weight is 3 against 2 for the others; e.g. with three titles the selected one
		// takes 3/7 of the width and each other title 2/7.
		old_lp.weight = 3.0f;
		cur.setLayoutParams(old_lp);
		cur.setTextColor(selected_color);
		cur.setSelected(true);
	}
	
	private void setUnselected(int idx) {
		TextView old = (TextView)getChildAt(idx);
		setViewUnselected(old);
	}
	
	/**
	 * Only the color is dimmed; size and weight stay selected until the drag settles and IDLE
	 * restores the color, or a new page is selected.
	 */
	private void setUnsure(int idx) {
		TextView v = (TextView)getChildAt(idx);
		v.setTextColor(unselected_color);
	}
	
	private void setViewUnselected(TextView v) {
		v.setTextSize(TypedValue.COMPLEX_UNIT_PX, unselected_size);
		v.setPadding(0, 0, 0, 0);

		LayoutParams v_lp = (LayoutParams)v.getLayoutParams();
		v_lp.weight = 2.0f;
		v.setLayoutParams(v_lp);
		v.setTextColor(unselected_color);
		v.setSelected(false);
	}

	@Override
	public void onClick(View v) {
		int idx = indexOfChild(v);
		// Tapping the current title does nothing.
		if (idx != current_id) {
			pager.setCurrentItem(idx);
		}
	}
}
