/*
 * Activity that passes its three fragment classes, research then contact then feedback, with an
 * array resource to its container base class when constructed.
 */
package at.pervasive.rallyeweiz;

import at.pervasive.rallyeweiz.messaging.FragmentContainerActivity;

public class AboutBase extends FragmentContainerActivity
	{
	
	private final Class<?>[] fragClasses = new Class<?>[] {ResearchFragment.class, ContactFragment.class, FeedbackFragment.class};
	
	public AboutBase()
		{
		this.setMyArguments(this.fragClasses, R.array.frame_aboutContainer);
		}
	
	}
