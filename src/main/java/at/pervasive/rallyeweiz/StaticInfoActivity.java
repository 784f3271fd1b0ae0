/*
 * Shows a bundled HTML page from the app's assets in a WebView and lets that page's scripts drive
 * the app through a bridge object named weizapp. The asset name arrives as an intent extra. Bridge
 * methods either open other screens (map, teams, photos, video, dialer, mail, browser) or load
 * another asset into the same WebView. Bridge calls arrive off the UI thread, so map, team and
 * page switches are posted to the handler created in onCreate.
 */
package at.pervasive.rallyeweiz;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import at.pervasive.rallyeweiz.media.PhotoActivity;
import at.pervasive.rallyeweiz.media.VideoActivity;

public class StaticInfoActivity extends FragmentActivity {

	// handler used to post navigation between activities
	private Handler handler;
	private Resources res;
	private WebView wv;
	
	
	/**
	 * Called when the activity is first created.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.static_info_activity);
		
		res = getResources();
		wv = (WebView) findViewById(R.id.static_content);
		Intent intent = getIntent();
		// Path relative to the assets folder, supplied by the buttons of StaticInfoBase under the
		// same extra key.
		String content = intent.getStringExtra("at.pervasive.rallyeweiz.EXTRA_CONTENT");

		wv.getSettings().setJavaScriptEnabled(true);
		// The interface is registered before loadUrl because only pages loaded after registration
		// see the weizapp object.
		wv.addJavascriptInterface(new JSInterface(), "weizapp");
		wv.loadUrl(String.format("file:///android_asset/%s", content));
		wv.setBackgroundColor(Color.TRANSPARENT);
		
		// Created on the UI thread, so runnables posted from bridge methods run where activities
		// may be started and the WebView may be touched.
		handler = new Handler();
	}

	
	
	
    /**
     * Only the methods annotated with JavascriptInterface are callable from page scripts.
     */
    public final class JSInterface {
        int int_param;

        @JavascriptInterface
        public final void map(double lon, double lat, int zoom){
            // The page passes longitude first, but the setter below takes latitude first. The
            // target is stored statically on RallyMapActivity before the start. REORDER_TO_FRONT
            // brings an existing map instance forward instead of stacking a new one. The start
            // runs on the UI thread after 180 ms.
            final Intent i = new Intent(StaticInfoActivity.this, RallyMapActivity.class);
        	RallyMapActivity.setMapLocationZoom(lat, lon, zoom);
        	i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    		handler.postDelayed(new Runnable() {
    			public final void run() {startActivity(i);}
    		}, 180L);        	
        }
        
        @JavascriptInterface
        public final void mapSs(int ss){
            // Same flow as map, but the map is given the ss value as its target instead of
            // coordinates.
            final Intent i = new Intent(StaticInfoActivity.this, RallyMapActivity.class);
        	RallyMapActivity.setMapTargetSS(ss);
        	i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    		handler.postDelayed(new Runnable() {
    			public final void run() {startActivity(i);}
    		}, 180L);        	
        }
        
        @JavascriptInterface
        public final void teams(){
        	final Intent i = new Intent(StaticInfoActivity.this, RallyBase.class);
        	// RallyBase receives the TeamsFragment class name as the requested subpage.
        	i.putExtra("at.pervasive.rallyeweiz.messaging.FragmentContainerActivity.REQUESTED_SUBPAGE_EXTRA", "at.pervasive.rallyeweiz.teams.TeamsFragment");
        	i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    		handler.postDelayed(new Runnable() {
    			public final void run() {startActivity(i);}
    		}, 180L);        	
        }
        
        @JavascriptInterface
        public final void info(int page){
        	// The page number is kept in a field because the posted runnable reads it later on the
        	// UI thread, where the WebView must be used.
        	int_param = page;
        	
        	handler.post(new Runnable(){
        		public final void run(){
                	String[] static_content_files = res.getStringArray(R.array.static_info_files);
                	// page is 1-based: page 1 loads the first entry of static_info_files. Zero,
                	// negatives or numbers past the array length are ignored.
                	if(int_param > 0 && int_param <= static_content_files.length){
                		wv.loadUrl(String.format("file:///android_asset/%s", static_content_files[int_param-1]));
                	}
        		}
        	});
        }
        
        @JavascriptInterface
        public final void openInBrowser(String link){
        	// Hands the link to whichever app handles ACTION_VIEW for its scheme; started
        	// directly, not through the handler.
        	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        	startActivity(i);
        }
    	
        @JavascriptInterface
        public final void gallery(String[] images){
        	Intent i = new Intent(StaticInfoActivity.this, PhotoActivity.class);
        	i.putExtra("at.pervasive.rallyeweiz.media:PHOTO_EXTRA_URLS", images);
        	// The photo viewer opens on the first image, with the cache extra set to true.
        	i.putExtra("at.pervasive.rallyeweiz.media:PHOTO_EXTRA_INDEX", 0);
        	i.putExtra("at.pervasive.rallyeweiz.media:PHOTO_EXTRA_CACHE", true);
        	startActivity(i);
        }

        @JavascriptInterface
        public final void video(String url){
        	Intent i = new Intent(StaticInfoActivity.this, VideoActivity.class);
        	i.putExtra("at.pervasive.rallyeweiz.media:VIDEO_EXTRA_URL", url);
        	startActivity(i);
        }
        
        @JavascriptInterface
        public final void call(String number){
        	// ACTION_DIAL only opens the dialer with the number filled in; it does not place the
        	// call.
        	Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s", number)));
        	startActivity(i);
        }
        
        @JavascriptInterface
        public final void emailTo(String recipient){
        	Intent i = new Intent(Intent.ACTION_SEND);
        	i.putExtra(Intent.EXTRA_EMAIL, new String[] {recipient});
        	i.setType("message/rfc822");
        	// The message/rfc822 type targets mail apps, and the chooser has no title since null
        	// is passed.
        	startActivity(Intent.createChooser(i, null));
        }
    }
    
    
}
