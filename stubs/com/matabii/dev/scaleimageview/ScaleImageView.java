/* Stand-in for com.matabii.dev.scaleimageview.ScaleImageView (not served): a plain ImageView
 * without the pinch zoom. */
package com.matabii.dev.scaleimageview;

import android.content.Context;
import android.widget.ImageView;

public class ScaleImageView extends ImageView {
	public ScaleImageView(Context context) {
		super(context);
	}
}
