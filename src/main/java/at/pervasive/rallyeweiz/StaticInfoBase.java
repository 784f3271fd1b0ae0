/*
 * Navigation-drawer screen that builds one button per bundled info page and opens
 * StaticInfoActivity on the chosen asset. Titles and file names come from two string arrays paired
 * by index.
 */
package at.pervasive.rallyeweiz;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class StaticInfoBase extends NavDrawerActivity {

	private String[] static_content_files;
	private Resources res;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.static_info_base);

		res = getResources();

		setNavDrawer(res.getStringArray(R.array.nav_drawer_items), StartPage.CLASSES);

		static_content_files = res.getStringArray(R.array.static_info_files);
		LinearLayout ll = (LinearLayout) findViewById(R.id.static_info_ll);
		String[] btn_texts = res.getStringArray(R.array.static_info_titles);
		
		// sanity checks
		if(btn_texts.length == static_content_files.length){
			for(int i=0; i<static_content_files.length; i++){
				// Inflated against the container but not attached, so the layout params from
				// simple_button apply; addView then appends it.
				Button tmpbtn = (Button) LayoutInflater.from(this).inflate(R.layout.simple_button, ll, false);
				tmpbtn.setText(btn_texts[i]);
				tmpbtn.setOnClickListener(new ButtonListener(static_content_files[i]));
				ll.addView(tmpbtn);
			}
		}
	}
	
	private final class ButtonListener implements View.OnClickListener {
		private String file;
		
		/**
		 * Holds the asset file name for one button; StaticInfoActivity reads the same extra key to
		 * load it.
		 */
		public ButtonListener(String file){
			this.file = file;
		}
		
		@Override
		public final void onClick(View v) {
			Intent intent = new Intent(v.getContext(), StaticInfoActivity.class);
			intent.putExtra("at.pervasive.rallyeweiz.EXTRA_CONTENT", file);
			startActivity(intent);
		}
		
	} // end button listener
}
