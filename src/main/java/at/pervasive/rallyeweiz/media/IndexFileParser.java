/*
 * Reads an XML image index into nested sorted maps: main categories hold sub categories, and each
 * sub category holds a list of Image entries with a thumbnail URL, a full-size URL and a
 * description. parse walks the pull-parser events once. It uses the IndexFile's current_main and
 * current_sub fields as cursors, so each sub lands in the most recent main and each img in the
 * most recent sub. Callers then read per-sub arrays through getThumbnails and getDescriptions, or
 * iterate categories directly.
 */
package at.pervasive.rallyeweiz.media;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class IndexFileParser {
    public final class IndexFile {
        // Map from subcategory name to the images of that subcategory, for
        // the main category currently being parsed.
        TreeMap< String, List<Image> > current_main;
        // Main categories, sorted in reverse order.
        TreeMap< String, TreeMap< String, List<Image> > > categories =
                new TreeMap< String, TreeMap< String, List<Image> > >(
                        Collections.reverseOrder());
        // Images of the subcategory currently being parsed.
        List<Image> current_sub;

        /**
         * Returns the thumbnail URLs of one sub category in document order; both names must exist,
         * as each lookup result is dereferenced directly.
         */
        public final String[] getThumbnails(String main, String sub) {
            List<String> thumbs = new ArrayList<String>();
            for (Image i : this.categories.get(main).get(sub))
                thumbs.add(i.thumbnail);

            return thumbs.toArray(new String[]{});
        }

        /**
         * Same traversal as getThumbnails, so entry i of both arrays belongs to the same image.
         */
        public final String[] getDescriptions(String main, String sub) {
            List<String> descs = new ArrayList<String>();
            for (Image i : this.categories.get(main).get(sub))
                descs.add(i.description);

            return descs.toArray(new String[]{});
        }
    }

    public final class Image {
        String thumbnail;
        String fullsize;
        String description;

        public Image(String thumb, String full, String desc) {
            this.thumbnail = thumb;
            this.fullsize = full;
            this.description = desc;
        }
    }

    /**
     * Returns null when the parser reports malformed XML, the reader fails, or an array index goes
     * out of bounds; otherwise the filled IndexFile, possibly with no categories.
     */
    public final IndexFile parse(InputStreamReader xml_stream) {
        IndexFile ifile = new IndexFile();

        String tagname; 
        boolean get_text = false;
        String thumb = "";
        String full = "";

        try {
            final XmlPullParserFactory factory =
                    XmlPullParserFactory.newInstance();
            final XmlPullParser parser = factory.newPullParser();
            parser.setInput(xml_stream );

            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch(event) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    tagname = parser.getName();
                    if(tagname.equals("main")){
                        String mainname = parser.getAttributeValue(
                                null, "name");
                        ifile.current_main =
                                new TreeMap< String, List<Image> >();
                        // A repeated main name replaces the earlier map and drops its subs; a
                        // repeated sub name below replaces its image list the same way.
                        ifile.categories.put(mainname, ifile.current_main);
                    } else if(tagname.equals("sub")){
                        String subname = parser.getAttributeValue(null, "name");
                        ifile.current_sub = new ArrayList<Image>();
                        ifile.current_main.put(subname, ifile.current_sub);
                    } else if(tagname.equals("img")){
                        thumb = parser.getAttributeValue(null, "tn");
                        full = parser.getAttributeValue(null, "full");
                        get_text = true;
                    }
                    break;
                case XmlPullParser.TEXT:
                    // Only the first text event after an img becomes its description. An img
                    // without text of its own takes the next text event instead, such as
                    // whitespace before the following tag, which trims to empty.
                    if (get_text) {
                        String desc = parser.getText().trim();
                        Image image = new Image(thumb, full, desc);
                        ifile.current_sub.add(image);
                        get_text = false;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e){
            return null;
        } catch (IOException e){
            return null;
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }

        return ifile;
    }
}
