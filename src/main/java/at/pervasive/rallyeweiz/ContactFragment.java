/*
 * Builds the contact screen: it inflates the layout, shows a contact text and a legal notice
 * followed by license text, and wires six text views to three click listeners. Each listener reads
 * the clicked TextView's own text and turns it into a dial, email-chooser or browser intent. So
 * the visible text of each wired view is what gets dialed, addressed or opened. The license text
 * comes from Google Play services, or from a bundled asset when that call returns null.
 */
package at.pervasive.rallyeweiz;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ContactFragment extends Fragment
	{

	private View.OnClickListener phone_listener = new View.OnClickListener() {
		@Override public final void onClick(View v)
			{
			TextView tv = (TextView) v;
			Intent i = new Intent(Intent.ACTION_DIAL,
					Uri.parse(String.format("tel:%s", tv.getText().toString())));
			startActivity(i);
			}
		};

	private View.OnClickListener email_listener = new View.OnClickListener() {
		@Override public final void onClick(View v)
			{
			TextView tv = (TextView) v;
			Intent i = new Intent(Intent.ACTION_SEND);
			i.putExtra(Intent.EXTRA_EMAIL, new String[]{tv.getText().toString()});
			// The message/rfc822 type limits the chooser to apps that handle email-style messages.
			// The address goes in as a one-element array because EXTRA_EMAIL expects a String
			// array.
			i.setType("message/rfc822");
			startActivity(Intent.createChooser(i, null));
			}
		};

	private View.OnClickListener link_listener = new View.OnClickListener() {
		@Override public final void onClick(View v)
			{
			TextView tv = (TextView) v;
			String valid_link = "http://" + tv.getText().toString();
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(valid_link));
			startActivity(i);
			}
		};

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		View view = inflater.inflate(R.layout.frag_contact, container, false);
		Resources res = getResources();
		AQuery aq = new AQuery(view);

		// This returns null when Play services supplies no license info. In that case the bundled
		// Apache license asset is read instead.
		String legal_text = GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(getActivity());
		if (legal_text == null)
			{
			BufferedReader reader = null;
			try
				{
				reader = new BufferedReader(new InputStreamReader(getActivity().getAssets().open("apache_license_v2.txt")));
				String ln;
				legal_text = "";
				while((ln = reader.readLine()) != null)legal_text = legal_text + ln + "\n";
				}
			catch(IOException e) {legal_text = "";}
			finally {AQUtility.close(reader);}
			}

		// Set text in AQuery...
		aq.id(R.id.tv_contactText).text(R.string.contactText);
		aq.id(R.id.tv_legalInfo).text(String.format("%s\n\n%s", res.getString(R.string.legal_notice), legal_text));

		// Set onClick listeners for AQuery
		aq.id(R.id.tv_contactTel1).clicked(this.phone_listener);
		aq.id(R.id.tv_contactName1).clicked(this.phone_listener);
		aq.id(R.id.tv_contactEmail1).clicked(this.email_listener);
		aq.id(R.id.tv_contactEmailAdr1).clicked(this.email_listener);
		aq.id(R.id.tv_contactLink1).clicked(this.link_listener);
		aq.id(R.id.tv_contactLinkAdr1).clicked(this.link_listener);

		// Return inflated and initialized views
		return view;
		}
	
	}
