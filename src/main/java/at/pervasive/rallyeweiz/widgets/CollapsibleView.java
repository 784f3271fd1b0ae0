/*
 * Builds a vertical card with a clickable title TextView above a vertical content layout, and
 * toggles the content's visibility when the title is tapped. Children declared in XML are moved
 * into the content layout once inflation finishes, and addContent appends more at runtime.
 * Collapsing also collapses any expanded CollapsibleView sitting directly in the content. Views
 * can form an accordion group: a master created with setAsSiblingMaster lists itself and each view
 * passed to addSibling, each other member points back to it through setAsSiblingSlave, and
 * expanding any member makes the master collapse the rest.
 */
package at.pervasive.rallyeweiz.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.pervasive.rallyeweiz.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CollapsibleView extends LinearLayout implements View.OnClickListener {

	private String title;
	private boolean collapsed;	
	private TextView titleView;
	private LinearLayout contents;
	
	private HashMap<String, String> meta;
	
	/**
	 * Number of children this view creates itself (title and content, so 2 after init);
	 * onFinishInflate treats every later child as user content.
	 */
	private int privateViews;
	private CollapsibleView master;
	private ArrayList<CollapsibleView> siblings;
	
	public CollapsibleView(Context ctx) {
		super(ctx);
		init(ctx, null);
	}
	
	public CollapsibleView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		init(ctx, attrs);
	}
	
	private void init(Context ctx, AttributeSet attrs) {

		privateViews = 0;
		meta = new HashMap<String, String>();
		
		Resources res = getResources();

		// some size related defaults
		int def_size = (int) TypedValue.applyDimension(
			    TypedValue.COMPLEX_UNIT_DIP, 18, res.getDisplayMetrics());
		int def_margin = res.getDimensionPixelSize(R.dimen.fragment_padding);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(def_margin, def_margin, def_margin, def_margin);
		setLayoutParams(layoutParams);

		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);

		// default title size
		float titleSize = def_size;
        int titleColor = res.getColor(R.color.card_text);
		
		// get custom attributes
    	if (attrs != null) {
    		TypedArray ta = ctx.obtainStyledAttributes(attrs, R.styleable.CollapsibleView);
	        try {
	        	title = ta.getString(R.styleable.CollapsibleView_collapsibleTitleText);
	        	// Views declared without this attribute, and views built in code, start collapsed.
	        	collapsed = ta.getBoolean(R.styleable.CollapsibleView_collapsedByDefault, true);
	        	// getDimension returns pixels, matching the COMPLEX_UNIT_PX used below; the 18dp
	        	// default is converted to pixels the same way, e.g. 36px at density 2.
	        	titleSize = ta.getDimension(R.styleable.CollapsibleView_titleSize, titleSize);
	        	titleColor = ta.getColor(R.styleable.CollapsibleView_titleColor, titleColor);
	        } finally {
	            ta.recycle();
	        }
    	} else {
    		collapsed = true;	
    	}

		int title_pad_topbottom = res.getDimensionPixelSize(R.dimen.title_pad_topbottom);
		int title_pad_left = res.getDimensionPixelSize(R.dimen.title_pad_left);
		int title_pad_right = res.getDimensionPixelSize(R.dimen.title_pad_right);
		int content_margin_left = res.getDimensionPixelSize(R.dimen.content_margin_left);
		int content_pad = res.getDimensionPixelSize(R.dimen.content_padding);

		// set up clickable title view
    	LayoutParams titleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		titleParams.setMargins(def_margin, def_margin, def_margin, 0);
		titleView = new TextView(ctx);
		titleView.setLayoutParams(titleParams);
		titleView.setBackgroundResource(R.drawable.expander_close_holo_light);
		titleView.setPadding(title_pad_left, title_pad_topbottom, title_pad_right, title_pad_topbottom);
    	if (title != null) {
    		titleView.setText(title);
    	}
    	titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        titleView.setTextColor(titleColor);
		titleView.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "default_typeface.ttf"));
		titleView.setOnClickListener(this);
		titleView.setGravity(Gravity.RIGHT);
		this.addView(titleView);
		privateViews++;

		// and declare content linear layout
		contents = new LinearLayout(ctx);
    	LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    	contentParams.setMargins(content_margin_left, 0, def_margin, def_margin);
		contents.setLayoutParams(contentParams);
		contents.setOrientation(VERTICAL);
		contents.setGravity(Gravity.RIGHT);
        contents.setBackgroundResource(R.drawable.expander_open_holo_light);
        contents.setPadding(content_pad, content_pad, content_pad, content_pad);
		this.addView(contents);
		privateViews++;
    	
		if (collapsed) {
			setCollapsedState();
		} else {
			setUncollapsedState();
		}
	}
	
	@Override
	public void onFinishInflate() {
		
		//move views declared in the XML into the contents
		while (getChildCount() > privateViews) {
			// Always takes the child right after the private ones, since each removal shifts the
			// rest down; e.g. with three XML children the count goes 5, 4, 3 and index 2 is moved
			// three times, keeping their order.
			View v = getChildAt(privateViews);
			this.removeViewAt(privateViews);
			contents.addView(v);
		}
	}
	
	public final void addContent(View v) {
		contents.addView(v);
	}
	
	public final void clearContent() {
		contents.removeAllViews();
	}

	public void setTitleText(String text) {
		titleView.setText(text);
	}

	public CharSequence getTitleText() {
		return titleView.getText();
	}

	public final void addTitleDrawable(int res_id, int padding) {
		titleView.setCompoundDrawablesWithIntrinsicBounds(res_id, 0, 0, 0);
		titleView.setCompoundDrawablePadding(padding);
	}

	/**
	 * Applies the state and then informs the master, if any; the master acts only on reports of
	 * expansion.
	 */
	public void setCollapsed(boolean coll) {
		if (coll) {
			setCollapsedState();
		} else {
			setUncollapsedState();
		}
		if (master != null) {
			master.sibling_changed(this, collapsed); 
		}
	}
	
	public void setTitleSize(float size) {
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

    public void setTitleColor(int color) {
        titleView.setTextColor(color);
    }

	@Override
	public void onClick(View v) {
		setCollapsed(!collapsed);
	}

	private void setCollapsedState() {
		collapsed = true;
		titleView.setSelected(false);
		contents.setVisibility(GONE);
		
		for (int i=0 ; i<contents.getChildCount() ; i++) {
			View v = contents.getChildAt(i);
			// Exact class match, so subclasses of CollapsibleView are not collapsed here.
			if (v.getClass().equals(this.getClass())) {
				
				CollapsibleView tmp = (CollapsibleView)v;
				// The private state setter is used, so nested views do not report to any master of
				// their own.
				if (!tmp.collapsed) {
					tmp.setCollapsedState();
				}
			}
		}
	}
	
	private void setUncollapsedState() {
		collapsed = false;
		titleView.setSelected(true);
		contents.setVisibility(VISIBLE);
	}
	
	public final void setAsSiblingMaster() {
		siblings = new ArrayList<CollapsibleView>();
		siblings.add(this);
		master = this;
	}
	
	/**
	 * Ignored unless setAsSiblingMaster was called first; the added view must also be given this
	 * view through setAsSiblingSlave to report its own changes.
	 */
	public final void addSibling(CollapsibleView sibling) {
		if (siblings != null) {
			siblings.add(sibling);
		}
	}
	
	public void setAsSiblingSlave(CollapsibleView master) {
		this.master = master;
	}
	
	/**
	 * Only expansion (coll false) triggers anything: every other listed view is collapsed through
	 * the private setter, which does not call back into this method, so no recursion occurs.
	 */
	private final void sibling_changed(CollapsibleView sibling, boolean coll) {
		if (siblings != null && !coll) { 
			for (CollapsibleView view : siblings) {
				if (view != sibling) {
					view.setCollapsedState();
				}
			}
		}
		return;
	}
}
