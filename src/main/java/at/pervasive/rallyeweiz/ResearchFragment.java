/*
 * Fragment that only inflates its fixed research layout without attaching it to the container,
 * leaving the framework to add it. It holds no state.
 */
package at.pervasive.rallyeweiz;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ResearchFragment extends Fragment
	{
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		// Inflate the layout
		return inflater.inflate(R.layout.frag_research, container, false);
		}
	
	}
