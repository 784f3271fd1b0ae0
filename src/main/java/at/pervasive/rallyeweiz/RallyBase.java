/*
 * Activity that passes its results and teams fragment classes, in that order, with an array
 * resource to its container base class on construction.
 */
package at.pervasive.rallyeweiz;

import at.pervasive.rallyeweiz.messaging.FragmentContainerActivity;
import at.pervasive.rallyeweiz.teams.TeamsFragment;

public class RallyBase extends FragmentContainerActivity
	{

	private final Class<?>[] fragClasses = new Class<?>[] {ResultsFragment.class, TeamsFragment.class};
	
	public RallyBase()
		{
		this.setMyArguments(this.fragClasses, R.array.f_rallyBaseContainer);
		}
	
	}
