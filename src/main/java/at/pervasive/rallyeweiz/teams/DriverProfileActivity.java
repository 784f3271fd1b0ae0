/*
 * Shows one driver's profile from a JSON string passed in the intent extra
 * "at.pervasive.rallyeweiz.teams.EXTRA_DRIVER_JSON". onCreate fills in the name, the country with
 * its flag, the birthday, car, residency, description and picture, accepting either of two key
 * layouts for several fields. It then wires the Facebook, Twitter and homepage buttons. Each
 * button opens its link when the value is non-empty; otherwise it shows a greyed-out icon and gets
 * no click handler.
 */
package at.pervasive.rallyeweiz.teams;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import at.pervasive.rallyeweiz.R;
import at.pervasive.rallyeweiz.Utils;

import com.androidquery.AQuery;

import org.json.JSONException;

public class DriverProfileActivity extends FragmentActivity {
	private Resources res;
	
	/**
	 * Kept as fields so the click listeners can read them after onCreate returns.
	 */
	private String fb_id;
	private String twitter_id;
	private String homepage;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_profile_activity);
		
		res = getResources();
		
		AQuery aq = new AQuery(this);
		
		Bitmap preset = aq.getCachedImage(R.drawable.profile_icon_default_white);
		
		// Views are filled top to bottom, and the first missing key throws; every view after that
		// point keeps its layout default.
		try {
			// Several values come from one of two layouts: "name" or "firstname" plus "lastname",
			// "nationality" or "nat", "car" or "vehicle_brand" plus "vehicle_model", and "pic" or
			// an image URL built from "driver_id".
			DriverJSON djson = new DriverJSON(getIntent().getStringExtra("at.pervasive.rallyeweiz.teams.EXTRA_DRIVER_JSON"));
			

			//NAME
			aq.id(R.id.up_name).text((djson.main.has("name")) ? djson.main.getString("name") : djson.main.getString("firstname")+" "+djson.main.getString("lastname"));
			
			//COUNTRY
			Utils.CountryInfo cinfo = Utils.getCountryInfo(res, getPackageName(), (djson.main.has("nationality")) ? djson.main.getString("nationality") : djson.main.getString("nat"));
			aq.id(R.id.up_country).text(cinfo.name);
			// The flag drawable goes on the right side of the country text.
			aq.id(R.id.up_country).getTextView().setCompoundDrawablesWithIntrinsicBounds(null, null, cinfo.flag, null);
	
			//BIRTHDAY
			aq.id(R.id.up_age).text(djson.main.getString("birthday"));
			
			//CAR
			aq.id(R.id.up_car).text( (djson.main.has("car")) ? djson.main.getString("car") : djson.main.getString("vehicle_brand")+" "+djson.main.getString("vehicle_model") );
	
			//RESIDENCY
			aq.id(R.id.up_residency).text(djson.main.getString("residency"));
			
			//TEAM DESCRIPTION
			aq.id(R.id.up_team_description).text(djson.main.getString("text"));
			
			//IMAGE
			aq.id(R.id.driver_pic_imageview).image(
					(djson.main.has("pic")) ? djson.main.getString("pic") : Teams.getImageUrl(djson.main.getInt("driver_id"), res),
					true,
					true,
					0,
					R.drawable.profile_icon_default_white,
					preset,
					-1); 
	
			//FACEBOOK
			fb_id = djson.main.getString("facebook");
			if(fb_id.length() > 0) {
				aq.id(R.id.up_facebook).clicked(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						Intent intent;
						// getPackageInfo throws when the Facebook app is not installed, which
						// switches the intent to the web profile URL.
						try {
							//Test the Facebook app is there
							getPackageManager().getPackageInfo("com.facebook.katana", 0);
						    
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("fb://profile/%s", fb_id)));
						} catch (Exception e) {
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://www.facebook.com/%s", fb_id)));
						}
						startActivity(intent);
					}
				});
			} else {
				//No facebook link, then grey out
				aq.id(R.id.up_facebook).image(R.drawable.media_facebook_off);
			}
	
			//TWITTER
			twitter_id = djson.main.getString("twitter");
			if(twitter_id.length() > 0) {
				
				aq.id(R.id.up_twitter).clicked(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						Intent intent;
						try {
							//Test the Twitter app is there
							getPackageManager().getPackageInfo("com.twitter.android", 0);
							
					        intent = new Intent(Intent.ACTION_VIEW);
					        intent.setClassName("com.twitter.android", "com.twitter.android.ProfileActivity");
					        
					        // A non-numeric Twitter value makes parseLong throw; that, or a
					        // missing Twitter app, falls back to the web URL with the value used
					        // as the handle.
					        intent.putExtra("user_id", Long.parseLong(twitter_id));
						} catch (Exception e) {
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://twitter.com/%s", twitter_id)));
						}
						startActivity(intent);
					}
				});
			} else {
				//No twitter link, then grey out
				aq.id(R.id.up_twitter).image(R.drawable.media_twitter_off);
			}
	
	
			//HOMEPAGE
			homepage = djson.main.getString("www");
			if(homepage.length() > 0) {
				aq.id(R.id.up_homepage).clicked(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						Intent intent;
						// The "www" value is used unchanged as the URI to view.
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(homepage));
						startActivity(intent);
					}
				});
			} else {
				// Gets the same greyed-out treatment as the other two buttons when no homepage is
				// given.
				aq.id(R.id.up_homepage).image(R.drawable.media_home_off);
			}
		} catch (JSONException e) {
		}
	}
}
