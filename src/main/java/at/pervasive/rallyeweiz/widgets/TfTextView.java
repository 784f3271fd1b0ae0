/*
 * A TextView that, from either constructor, sets its typeface to the bundled asset font
 * default_typeface.ttf, for views made in code or inflated from XML.
 */
package at.pervasive.rallyeweiz.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TfTextView extends TextView {

	public TfTextView(Context context) {
		super(context);
		setTypeface(Typeface.createFromAsset(context.getAssets(), "default_typeface.ttf"));
	}

	public TfTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(Typeface.createFromAsset(context.getAssets(), "default_typeface.ttf"));
	}
}
