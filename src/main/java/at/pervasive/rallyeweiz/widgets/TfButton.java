/*
 * A Button that, from either constructor, swaps its typeface for the bundled asset font
 * default_typeface.ttf, so buttons from code and XML look alike.
 */
package at.pervasive.rallyeweiz.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class TfButton extends Button {

	public TfButton(Context context) {
		super(context);
		setTypeface(Typeface.createFromAsset(context.getAssets(), "default_typeface.ttf"));
	}

	public TfButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(Typeface.createFromAsset(context.getAssets(), "default_typeface.ttf"));
	}
}
