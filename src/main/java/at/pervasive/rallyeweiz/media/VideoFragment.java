/*
 * Shows the video index through PhotoFragment's menu and grid, makes the video header visible, and
 * loads the index from video_indexfile_url.
 */
package at.pervasive.rallyeweiz.media;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import at.pervasive.rallyeweiz.R;

public class VideoFragment extends PhotoFragment {
    @Override
    public final View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        View header = v.findViewById(R.id.video_top);
        header.setVisibility(View.VISIBLE);

        return v;
    }

    @Override
    protected final void parseIndexFile(String data) {
        if(data == null || data.length() == 0) {
            Toast.makeText(this.getActivity(), R.string.error_image_download,
                           Toast.LENGTH_SHORT).show();
        } else {
            ParseIndexFileTask task = new ParseIndexFileTask();
            // The true flag stores the result in vfile and makes grid taps open VideoActivity; the
            // task is kept local, so image_task stays null and onDestroyView has none to cancel.
            task.execute(new Object[] {data, true});
        }
    }

    @Override
    protected final String getIndexfileURL(Resources resources) {
        return resources.getString(R.string.video_indexfile_url);
    }
}
