/*
 * Activity that passes its two fragment classes, photo then video, together with an array resource
 * to its container base class when constructed.
 */
package at.pervasive.rallyeweiz;

import at.pervasive.rallyeweiz.media.PhotoFragment;
import at.pervasive.rallyeweiz.media.VideoFragment;
import at.pervasive.rallyeweiz.messaging.FragmentContainerActivity;

public class MediaBase extends FragmentContainerActivity
	{
	
	private final Class<?>[] fragClasses = new Class<?>[] {PhotoFragment.class, VideoFragment.class};
	
	public MediaBase()
		{
		this.setMyArguments(this.fragClasses, R.array.f_mediaContainer);
		}
	
	}
