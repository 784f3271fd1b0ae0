/*
 * Builds a browsable media menu from an index file. The index text is fetched through FileCache,
 * handed to data_listener, parsed on a background ParseIndexFileTask, and turned into a list of
 * main categories with their sub categories. Tapping a sub category fills the shared thumbnails,
 * images and descriptions arrays and shows them in a grid in place of the menu; tapping a grid
 * cell opens PhotoActivity or VideoActivity with those URLs. While visible, the fragment acts as
 * the host's back-button listener, so back closes the grid first. VideoFragment reuses all of this
 * with another index URL and the video flag set.
 */
package at.pervasive.rallyeweiz.media;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import at.pervasive.rallyeweiz.MediaBase;
import at.pervasive.rallyeweiz.R;
import at.pervasive.rallyeweiz.media.IndexFileParser.Image;
import at.pervasive.rallyeweiz.media.IndexFileParser.IndexFile;
import at.pervasive.rallyeweiz.messaging.FragmentContainerActivity;
import at.pervasive.rallyeweiz.messaging.ViewPagerFragment;
import at.pervasive.rallyeweiz.networking.FileCache;

import com.androidquery.AQuery;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class PhotoFragment extends ViewPagerFragment
    implements FragmentContainerActivity.BackButtonListener {
    private Resources res;
    // The category menu.
    private ScrollView categories;
    // The activity containing this fragment.
    private MediaBase my_base_activity;
    private FileCache cache;
    private boolean fragment_visible;
    /**
     * True between a CategoryOpener click and hideGrid; onBackButton reads it.
     */
    private boolean grid_visible;

    /**
     * Shown in menu and grid cells while a thumbnail loads or while its loading is delayed.
     */
    private Bitmap placeholder;

    private ParseIndexFileTask image_task;

    private GridView grid;
    private LinearLayout grid_layout;

    private Animation slide_in;
    private Animation fade_in;
    private Animation slide_out;
    private Animation fade_out;

    private View root;

    // Saved in the subtask, we need it later.
    private IndexFile ifile;
    /**
     * Filled only by a task run with the video flag, i.e. in VideoFragment; CategoryOpener picks
     * it or ifile by that flag.
     */
    private IndexFile vfile;

    // List of urls of the images loaded into the ImageAdapter
    // Those change depending on which category gets selected.
    private String[] thumbnails;
    /**
     * Full-size URLs of the open sub category, read by the grid click listener at click time.
     */
    String[] images;
    private String[] descriptions;

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        this.root = inflater.inflate(R.layout.fragment_photos, container,
                                     false);

        // The grid starts hidden, so back is not consumed until a category is opened.
        this.grid_visible = false;

        this.res = this.getResources();

        // With another host activity my_base_activity stays null and every back-button
        // registration is skipped.
        if (this.getActivity() instanceof MediaBase)
            this.my_base_activity = (MediaBase) this.getActivity();

        this.grid_layout = (LinearLayout) this.root.findViewById(
                R.id.video_grid_layout);
        this.grid = (GridView) this.root.findViewById(R.id.video_grid);
        this.categories = (ScrollView) this.root.findViewById(R.id.video_list);

        this.slide_in = AnimationUtils.loadAnimation(
                this.getActivity().getApplicationContext(), R.anim.slide_in_bottom);
        this.fade_out = AnimationUtils.loadAnimation(
                this.getActivity().getApplicationContext(), R.anim.fade_out);
        this.slide_out = AnimationUtils.loadAnimation(
                this.getActivity().getApplicationContext(), R.anim.slide_out_bottom);
        this.fade_in = AnimationUtils.loadAnimation(
                this.getActivity().getApplicationContext(), R.anim.fade_in);

        AQuery aq = new AQuery(this.getActivity());
        this.placeholder = aq.getCachedImage(R.drawable.pic_placeholder);

        ImageButton close_grid_btn = (ImageButton) this.grid_layout.findViewById(
                R.id.close_grid);
        close_grid_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                hideGrid();
            }
        });

        this.cache = FileCache.getInstance(this.getActivity().getApplicationContext());
        // getIndexfileURL is overridden by VideoFragment, so the same call loads the video index
        // there; the result arrives in data_listener.
        this.cache.getData(this.getIndexfileURL(this.res), "",
                this.res.getInteger(R.integer.index_cache_time),
                this.data_listener,
                FileCache.CacheType.CACHE);

        return this.root;
    }

    @Override
    public final void onResume() {
        super.onResume();
    
        // Any time we return to this activity, register again as the back
        // button listener.
        if(this.fragment_visible && this.my_base_activity != null)
            this.my_base_activity.setBackButtonListener(this);
    }
    
    @Override
    public final void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.fragment_visible = isVisibleToUser;
        // setUserVisibleHint can run before onCreateView has set my_base_activity; then nothing is
        // registered here, and onResume does it later because fragment_visible is already true.
        if(this.my_base_activity != null){
            if(isVisibleToUser)
                this.my_base_activity.setBackButtonListener(this);
            else this.my_base_activity.clearBackButtonListener();
        }
    }

    /**
     * Created with the fragment instance, so it exists before onCreateView passes it to the cache
     * and onDestroyView cancels it.
     */
    final FileCache.DataReceivedListener data_listener =
            new FileCache.DataReceivedListener() {
                @Override
                public final void onDataReceived(final String data) {
                    // Empty data hides the loading bar here; parseIndexFile then shows the error
                    // toast.
                    if (data == null || data.length() == 0) {
                        View loading_bar = PhotoFragment.this.root.findViewById(
                                R.id.loading_bar);
                        if (loading_bar != null)
                            loading_bar.setVisibility(View.GONE);
                    }
                    PhotoFragment.this.parseIndexFile(data);
                }

                @Override
                public final String onUpdateReceived(final String oldData,
                                                     final String newData) {
                    return null;
                }
            };

    /**
     * Only non-empty data with an attached activity starts a task; the false flag makes the result
     * land in ifile and mark its categories as photos.
     */
    protected void parseIndexFile(final String data){
        if(this.getActivity() == null ||
                data == null || data.length() == 0) {
            if (this.getActivity() != null)
                Toast.makeText(this.getActivity(), R.string.error_image_download,
                               Toast.LENGTH_SHORT).show();
        } else {
            this.image_task = new ParseIndexFileTask();
            // doInBackground reads the arguments by position: index 0 is the XML text, index 1 the
            // video flag.
            this.image_task.execute(
                    new Object[] {data, false});
        }
}

    protected String getIndexfileURL(final Resources resources) {
        return resources.getString(R.string.indexfile_url);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
    
        if (this.my_base_activity != null)
            this.my_base_activity.clearBackButtonListener();
    
        // cancel(true) keeps a running parse from reaching onPostExecute once the view is gone,
        // since AsyncTask calls onCancelled instead.
        if(this.image_task != null)
            this.image_task.cancel(true);
    
        this.cache.cancel(this.data_listener);
    }

    private final class CategoryOpener implements OnClickListener {
        private String main;
        private String sub;
        private boolean is_video;

        public CategoryOpener(String main, String sub, boolean is_video) {
            this.main = main;
            this.sub = sub;
            this.is_video = is_video;
        }

        @Override
        public final void onClick(View v) {
            IndexFile tmp;
            if(this.is_video)
                tmp = vfile;
            else tmp = ifile;

            PhotoFragment.this.thumbnails = tmp.getThumbnails(
                    this.main, this.sub);

            // All three arrays come from the same list in the same order, so grid position i
            // matches thumbnail, full-size URL and description i.
            List<String> full = new ArrayList<String>();
            for (Image i : tmp.categories.get(this.main).get(this.sub))
                full.add(i.fullsize);

            PhotoFragment.this.images = full.toArray(new String[]{});
            PhotoFragment.this.descriptions = tmp.getDescriptions(
                    this.main, this.sub);

            PhotoFragment.this.grid.setAdapter(new ImageAdapter(
                        PhotoFragment.this.thumbnails,
                        this.is_video));

            PhotoFragment.this.grid_visible = true;
            // Swaps the views: the menu fades out and is gone, the grid slides in; grid_visible
            // lets back reverse this.
            PhotoFragment.this.categories.startAnimation(
                    PhotoFragment.this.fade_out);
            PhotoFragment.this.categories.setVisibility(View.GONE);

            PhotoFragment.this.grid_layout.startAnimation(
                    PhotoFragment.this.slide_in);
            PhotoFragment.this.grid_layout.setVisibility(View.VISIBLE);
        }
    }

    public final class ParseIndexFileTask extends
            AsyncTask< Object, Integer, IndexFile > {
        private boolean is_video;

        @Override
        protected final IndexFile doInBackground(Object... data) {
            IndexFileParser parser = new IndexFileParser();

            String xml_string = (String) data[0];
            this.is_video = (Boolean) data[1];

            // getBytes and InputStreamReader both use the platform default charset, so the text
            // decodes as it was.
            ByteArrayInputStream s =
                new ByteArrayInputStream(xml_string.getBytes());

            return parser.parse(new InputStreamReader(s));
        }

        protected final void onPostExecute(IndexFile ifile) {
            // The result is stored before the attached check, so even a null parse replaces an
            // earlier file.
            if (this.is_video) 
                PhotoFragment.this.vfile = ifile;
            else PhotoFragment.this.ifile = ifile;

            // Once the fragment is no longer attached to an activity,
            // getActivity() is null and there is nothing left to fill.
            if (PhotoFragment.this.getActivity() == null)
                return;

            // An index that could not be read is handled as an empty one.
            if (ifile == null) {
                // Traced: onDataReceived(null) hides the loading bar, then parseIndexFile(null)
                // shows the download error toast.
                PhotoFragment.this.data_listener.onDataReceived(null);
                return;
            }

            LinearLayout main = (LinearLayout)
                    PhotoFragment.this.root.findViewById(
                            R.id.video_category_list);
            LayoutInflater inflater =
                    PhotoFragment.this.getActivity().getLayoutInflater();

            List<String> main_keys =
                new ArrayList< String >(ifile.categories.keySet());

            // Mains follow the reverse order of categories, subs the ascending order of each inner
            // map.
            for (String m : main_keys) {
                LinearLayout main_item = (LinearLayout) inflater.inflate(
                        R.layout.item_main_category, main, false);
                ((TextView) main_item.findViewById(R.id.category_name))
                        .setText(m);
                List<String> sub_keys = new ArrayList< String >(
                        ifile.categories.get(m).keySet());
                for (String s : sub_keys) {
                    LinearLayout sub_item = (LinearLayout) inflater.inflate(
                            R.layout.item_sub_category,
                            main_item, false);
                    AQuery sub_query = new AQuery(sub_item);
                    sub_query.id(R.id.sub_category_name).text(s);
                    String[] thumbnails = ifile.getThumbnails(m, s);
                    // A sub with no images is inflated but not added, so it leaves no menu entry;
                    // a main whose subs are all empty still shows its title.
                    if(thumbnails.length == 0) {
                        continue;
                    }

                    // TODO: Considering the first image in a sub category
                    // index as TN does appear quite hacky.
                    sub_item.setOnClickListener(new CategoryOpener(
                                m, s, this.is_video));

                    main_item.addView(sub_item);
                    // The first image's thumbnail stands for the sub, loaded with file caching but
                    // no memory caching, ic_loading as fallback and the placeholder shown
                    // meanwhile.
                    sub_query.id(R.id.sub_category_image).image(
                            thumbnails[0], false, true, 0, R.drawable.ic_loading,
                            PhotoFragment.this.placeholder,
                            AQuery.FADE_IN_NETWORK);
                }
                main.addView(main_item);
            }

            // Reads images at click time, so it opens whichever sub category was opened last; the
            // video flag comes from the adapter CategoryOpener set.
            PhotoFragment.this.grid.setOnItemClickListener(
                    new OnItemClickListener() {
                        @Override
                        public void onItemClick(final AdapterView<?> parent,
                                                 final View v,
                                                 final int position,
                                                 final long id) {
                            ImageAdapter ia = (ImageAdapter)
                                    parent.getAdapter();
                            PhotoFragment.this.openViewer(
                                position, PhotoFragment.this.images,
                                ia.isVideo());
                        }
                });

            // Hidden only after the menu is filled.
            View loading_bar = PhotoFragment.this.root.findViewById(
                    R.id.loading_bar);
            if (loading_bar != null)
                loading_bar.setVisibility(View.GONE);
        }
    }

    /**
     * Reverses the swap in CategoryOpener.onClick and clears grid_visible, so the next back press
     * is not consumed here.
     */
    private void hideGrid() {
        this.grid_visible = false;
        this.grid_layout.startAnimation(this.slide_out);
        this.grid_layout.setVisibility(View.GONE);
        this.categories.startAnimation(this.fade_in);
        this.categories.setVisibility(View.VISIBLE);
    }

    /**
     * Grid adapter over thumbnail URLs; descriptions are read from the fragment's array by the
     * same position, so both must have equal length, as CategoryOpener ensures.
     */
    public final class ImageAdapter extends BaseAdapter {
        private final String[] thumbs;
        private final boolean is_video;

        public ImageAdapter(String[] thumbnails, boolean is_video) {
            super();
            this.thumbs = thumbnails;
            this.is_video = is_video;
        }

        @Override
        public final int getCount() {
            return this.thumbs.length;
        }

        @Override
        public Object getItem(int position) {
            // Items are never looked up; the click listener works by position alone.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public final View getView(int position, View convertView,
                ViewGroup parent) {
            View v = convertView;

            // Reuses a recycled cell when the grid offers one; otherwise inflates item_thumbnail.
            if (v == null) {
                LayoutInflater inflater =
                        PhotoFragment.this.getActivity().getLayoutInflater();
                v = inflater.inflate(R.layout.item_thumbnail, parent, false);
            }
            AQuery aq = new AQuery(v);

            // shouldDelay lets AQuery postpone the network load during fast scrolling; meanwhile
            // the cell shows the placeholder and an empty description.
            if(aq.shouldDelay(position, v, parent, this.thumbs[position])) {
                aq.id(R.id.thumbnail).image(PhotoFragment.this.placeholder);
                aq.id(R.id.thumbnail_descr).text("");
            } else {
                // Only the thumbnail is loaded here, without memory or file
                // caching; the full-size image is loaded by the viewer.
                aq.id(R.id.thumbnail).image(this.thumbs[position], false, false,
                        0, R.drawable.ic_loading,
                        PhotoFragment.this.placeholder, AQuery.FADE_IN_NETWORK);
                aq.id(R.id.thumbnail_descr).text(
                        PhotoFragment.this.descriptions[position]);
            }

            return v;
        }

        public final boolean isVideo() {
            return this.is_video;
        }
    }

    /**
     * Videos get only the URL at position; photos get the index and the whole array so the viewer
     * can page through the sub category. No cache extra is set, so PhotoActivity keeps memory
     * caching off.
     */
    protected final void openViewer(int position, String[] images, boolean is_video) {
        Intent intent;
        if(is_video){
            intent = new Intent(this.getActivity(), VideoActivity.class);
            intent.putExtra("at.pervasive.rallyeweiz.media:VIDEO_EXTRA_URL",
                            images[position]);
        } else {
            intent = new Intent(this.getActivity(), PhotoActivity.class);
            intent.putExtra("at.pervasive.rallyeweiz.media:PHOTO_EXTRA_INDEX",
                            position);
            intent.putExtra("at.pervasive.rallyeweiz.media:PHOTO_EXTRA_URLS",
                            images);
        }
        this.startActivity(intent);
    }

    /**
     * Returns true only when it closed the grid; false leaves the back press unhandled here.
     */
    public final boolean onBackButton() {
        boolean handled = false;
        if (this.grid_visible) {
            this.hideGrid();
            handled = true;
        }
        return handled;
    }
}
