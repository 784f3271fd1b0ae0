package at.pervasive.rallyeweiz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * The most generic dialog ever...
 */
public final class GenericDialogFragment extends DialogFragment
	{
	
	/**
	 * Interface definition for a callback to be invoked when a generic dialog's button
	 * is pressed.
	 * 
	 * <p>
	 * Implement this interface in order to define the action(s) executed when
	 * (a) the positive button is pressed, and/or (b) the negative button is pressed.
	 */
	public interface GenericDialogListener
		{
		/** Method executed when the positive button is pressed. */
		void onDialogPositive();

		/** Method executed when the negative button is pressed. */
		void onDialogNegative();
		}

	private GenericDialogListener dl;
	private int main_text;
	private int yes;
	private int no;

	/**
	 * Must be called before the dialog is shown. The listener given here survives only until the
	 * fragment is recreated.
	 */
	public final void setParameters(GenericDialogListener dl, int main_text, int yes, int no)
		{
		this.dl = dl;
		this.main_text = main_text;
		this.yes = yes;
		this.no = no;
		}

	@Override
	public final void onSaveInstanceState(Bundle outState)
		{
		super.onSaveInstanceState(outState);
		// Only the three text ids are saved; the listener cannot go into the Bundle.
		outState.putIntArray("texts", new int[] { this.main_text, this.yes, this.no });
		}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState)
		{
		// Recreated by the framework (e.g. after a rotation): the texts come back from the
		// saved state, and the activity that shows the dialog is its listener.
		if (savedInstanceState != null && savedInstanceState.containsKey("texts"))
			{
			int[] texts = savedInstanceState.getIntArray("texts");
			this.main_text = texts[0];
			this.yes = texts[1];
			this.no = texts[2];
			// After recreation, the hosting activity must implement GenericDialogListener, or this
			// cast throws ClassCastException.
			this.dl = (GenericDialogListener) this.getActivity();
			}

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

		// Main text?
		if (this.main_text != 0) builder.setMessage(this.main_text);

		// Positive button will always exist
		builder.setPositiveButton(this.yes, new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int id)
					{
					GenericDialogFragment.this.dl.onDialogPositive();
					}
			});
		builder.setNegativeButton(this.no, new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int id)
					{
					GenericDialogFragment.this.dl.onDialogNegative();
					}
			});

		// Create the AlertDialog object and return it
		return builder.create();
		}

	}
