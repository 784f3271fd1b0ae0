/*
 * Shows a swipeable full-screen gallery of the image URLs passed in the launching Intent, starting
 * at the given index. A ViewPager adapter creates a zoomable view per page and loads its URL
 * through AQuery. The AQuery callback marks the page in loaded and, for the page on screen,
 * cancels the delayed slow-connection toast and hides the progress view. Arrow buttons and swipes
 * both move the pager, and its page listener keeps idx, the "n/total" counter and arrow visibility
 * in step.
 */
package at.pervasive.rallyeweiz.media;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.pervasive.rallyeweiz.R;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.matabii.dev.scaleimageview.ScaleImageView;

import java.util.Locale;

import org.apache.http.HttpStatus;

public class PhotoActivity extends FragmentActivity {
    private String[] images;
    /**
     * Index of the page on screen, written by arrow clicks and onPageSelected; the image callback
     * compares against it to decide whether to hide progress.
     */
    private int idx;
    private ViewPager pager;
    private Handler handler;
    /**
     * Posted in onCreate after download_warning_delay and removed when the current page's image
     * arrives or the activity is destroyed, so it only shows if that image is late.
     */
    private Runnable slow_conn_warning = new Runnable() {
        @Override
        public final void run() {
            Toast.makeText(PhotoActivity.this, R.string.error_media_loading,
                           Toast.LENGTH_SHORT).show();
        }
    };
    private View progress;
    private Resources res;
    /**
     * Passed as AQuery's memory-cache flag; false when the extra is absent, as with the viewer
     * launched from PhotoFragment.
     */
    private boolean cache_pics;

    private ImageButton left;
    private ImageButton right;
    private TextView pic_number_tv;
    // Pages whose image callback has already run.
    private boolean[] loaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        this.res = this.getResources();

        this.idx = getIntent().getIntExtra(
                "at.pervasive.rallyeweiz.media:PHOTO_EXTRA_INDEX", 0);
        this.images = getIntent().getStringArrayExtra(
                "at.pervasive.rallyeweiz.media:PHOTO_EXTRA_URLS");
        this.cache_pics = getIntent().getBooleanExtra(
                "at.pervasive.rallyeweiz.media:PHOTO_EXTRA_CACHE", false);

        // One flag per page, all false at start.
        this.loaded = new boolean[this.images.length];
        this.pager = (ViewPager) this.findViewById(R.id.photo_pager);
        this.pager.setAdapter(new PhotoPagerAdapter());
        // setCurrentItem runs before the page listener is attached, so the counter for the start
        // page is set by hand below and the arrows by checkLeftRight at the end.
        this.pager.setCurrentItem(this.idx);

        this.pic_number_tv = (TextView) this.findViewById(R.id.picture_number);
        // E.g. index 0 of 5 URLs shows "1/5".
        this.pic_number_tv.setText(String.format(Locale.GERMAN, "%d/%d",
                                   this.idx+1, this.images.length));
        
        this.progress = this.findViewById(R.id.photo_progress);
        // TODO: shouldn't this be set to invisible somehow?

        this.handler = new Handler();
        this.handler.postDelayed(this.slow_conn_warning,
                this.res.getInteger(R.integer.download_warning_delay));

        final AQuery aq = new AQuery(this);
        aq.id(R.id.photo_close).clicked(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                PhotoActivity.this.finish();
            }
        });

        this.left = (ImageButton) aq.id(R.id.picture_left).getView();
        aq.id(R.id.picture_left).clicked(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                final int old_idx = pager.getCurrentItem();
                // Clamped at 0, so on the first page idx equals old_idx and the click changes
                // nothing.
                PhotoActivity.this.idx = Math.max(old_idx-1, 0);

                if(idx != old_idx){
                    // Progress is shown only for arrow moves to a page not yet loaded; swipes
                    // never show it.
                    if(!loaded[idx])
                        progress.setVisibility(View.VISIBLE);
                    // the pager's onPageSelected updates the counter and arrows
                    pager.setCurrentItem(idx);
                }
            }
        });

        this.right = (ImageButton) aq.id(R.id.picture_right).getView();
        aq.id(R.id.picture_right).clicked(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                final int old_idx = pager.getCurrentItem();
                // E.g. 5 images on page 4: min(5, 4) is 4, so nothing changes.
                idx = Math.min(old_idx+1, images.length-1);

                if(idx != old_idx){
                    if(!loaded[idx])
                        progress.setVisibility(View.VISIBLE);
                    // the pager's onPageSelected updates the counter and arrows
                    pager.setCurrentItem(idx);
                }
            }
        });

        // A swipe changes the page as the arrows do.
        this.pager.setOnPageChangeListener(
                new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public final void onPageSelected(int position) {
                PhotoActivity.this.idx = position;
                pic_number_tv.setText(String.format(Locale.GERMAN, "%d/%d",
                                      position+1, images.length));
                checkLeftRight();
            }
        });

        // Needs left and right to be assigned, hence its place after both lookups.
        checkLeftRight();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Keeps the warning from firing after the activity is gone.
        this.handler.removeCallbacks(this.slow_conn_warning);
    }

    /**
     * Hides the left arrow on the first page and the right one on the last; with a single image
     * both are hidden.
     */
    private void checkLeftRight() {
        if(this.idx == 0)
            this.left.setVisibility(View.GONE);
        else this.left.setVisibility(View.VISIBLE);
        if(this.idx == this.images.length-1)
            this.right.setVisibility(View.GONE);
        else this.right.setVisibility(View.VISIBLE);
    }

    private final class PhotoPagerAdapter extends PagerAdapter {
        @Override
        public final Object instantiateItem(ViewGroup container,
                                            int position) {
            ScaleImageView siv = new ScaleImageView(PhotoActivity.this);
            siv.setLayoutParams(new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(siv);
     
            AQuery aq = new AQuery(PhotoActivity.this);
            // Memory caching follows cache_pics and file caching is off; each page gets its own
            // callback bound to its position.
            aq.id(siv).image(PhotoActivity.this.images[position],
                             PhotoActivity.this.cache_pics, false, 0, 0,
                             new ImageLoadedCallback(position));
     
            // The view itself is the page key, which isViewFromObject compares by identity.
            return siv;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, 
                                      Object object) {
            container.removeView((View) object);
        }
     
        @Override
        public final int getCount() {
            return PhotoActivity.this.images.length;
        }
     
        @Override
        public final boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    private final class ImageLoadedCallback extends BitmapAjaxCallback {
        private int position;

        public ImageLoadedCallback(int position) {
            super();
            this.position = position;
        }

        @Override
        public final void callback(String url, ImageView iv, Bitmap bm,
                                   AjaxStatus status) {
            // The bitmap is set and the page marked loaded even when the status code is not 200,
            // so a failed page also counts as loaded and shows the error toast.
            iv.setImageBitmap(bm);
            PhotoActivity.this.loaded[this.position] = true;
            if(status.getCode() != HttpStatus.SC_OK) {
                Toast.makeText(PhotoActivity.this,
                               R.string.error_image_download,
                               Toast.LENGTH_SHORT).show();
            }

            // Pages loaded in the background, such as the pager's neighbours, neither hide
            // progress nor cancel the warning.
            if(this.position == PhotoActivity.this.idx) {
                PhotoActivity.this.handler.removeCallbacks(
                        PhotoActivity.this.slow_conn_warning);

                if(PhotoActivity.this.progress.getVisibility()
                        == View.VISIBLE) {
                    PhotoActivity.this.progress.setVisibility(View.GONE);
                }
            }
        }
    }
}
