package at.pervasive.vcm.app.map.course;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a KML asset with SAX. Each accepted Placemark goes to the bound listeners as soon as it
 * closes, and the whole list goes to them at the end.
 */
public final class KMLParser {

    /**
     * The KML file, this parser opens and parses
     */
    private final String kmlfile;
    /**
     * The Context to open assets in
     */
    private final Context c;

    // XML Parser stuff
    private SAXParser parser;
    /**
     * The handler object is reused across parse() calls; startDocument resets current and parents
     * for each run.
     */
    DefaultHandler handler = new DefaultHandler() {

        /**
         * Placemark currently being parsed
         */
        Placemark current;
        /**
         * Nesting-stack for tree nodes
         */
        LinkedList<String> parents;
        /**
         * Current XML data's text
         */
        StringBuilder txt = new StringBuilder();
        /**
         * Whether or not current placemark is a MultiGeometry
         */
        boolean isMultiGeometry;

        @Override
        public final void startDocument () throws SAXException {
            // A fresh Placemark here lets name or coordinates found outside any Placemark be
            // stored without a null check.
            current = new Placemark();
            parents = new LinkedList<String>();
        }

        @Override
        public final void endDocument () throws SAXException {
            fireFinishedParsing();
        }

        @Override
        public final void characters(char[] ch, int start, int length) throws SAXException {
            // SAX may deliver one text node in several chunks, so text is appended here and
            // cleared only when an element ends. Whitespace between tags lands in it too, and
            // removeBlanks strips it.
            txt.append(ch, start, length);
        }

        @Override
        public final void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {
            if (localName.equalsIgnoreCase("Placemark")) {
                current = new Placemark();
                parents.addLast("Placemark");
                // This is cleared for each Placemark. It becomes true only when a MultiGeometry
                // closes inside it, which happens before the Placemark itself closes.
                isMultiGeometry = false;
            } else if (localName.equalsIgnoreCase("Point")) {
                parents.addLast("Point");
            } else if (localName.equalsIgnoreCase("Style")) {
                parents.addLast("Style");
            } else if (localName.equalsIgnoreCase("LineString")) {
                parents.addLast("LineString");
            } else if (localName.equalsIgnoreCase("MultiGeometry")) {
                parents.addLast("MultiGeometry");
            } else if (localName.equalsIgnoreCase("LineStyle")) {
                parents.addLast("LineStyle");
            }
        }

        @Override
        public final void endElement(String uri, String localName, String qName)
                throws SAXException {
            if (localName.equalsIgnoreCase("Placemark")) {
                // With the default flag 3, every placemark matches either the first or the second
                // branch.
                if (isMultiGeometry  && KMLParser.this.isFlagSet(2)) {
                    // Placemark with track
                    placemarks.add(current);
                    for (KMLParseListener kpl : listeners) {
                        kpl.onPlacemarkParsed(current);
                    }
                } else if (!isMultiGeometry && KMLParser.this.isFlagSet(1)) {
                    // Placemark is just a node
                    placemarks.add(current);
                    for (KMLParseListener kpl : listeners) {
                        kpl.onPlacemarkParsed(current);
                    }
                } else if (KMLParser.this.isFlagSet(3)) {
                    // Placemark is area
                    placemarks.add(current);
                    for (KMLParseListener kpl : listeners) {
                        kpl.onPlacemarkParsed(current);
                    }
                }

                // anyway - remove placemark parent
                parents.removeLast();
            } else if (localName.equalsIgnoreCase("Point")) {
                // Each pop pairs with a push in startElement; adding a tag to only one side
                // unbalances the stack.
                parents.removeLast();
            } else if (localName.equalsIgnoreCase("Style")) {
                parents.removeLast();
            } else if (localName.equalsIgnoreCase("LineStyle")) {
                parents.removeLast();
           } else if (localName.equalsIgnoreCase("MultiGeometry")) {
                isMultiGeometry = true;
                current.isMultiGeometry = true;

                parents.removeLast();
            } else if (localName.equalsIgnoreCase("LineString")) {
                parents.removeLast();
            } else if (localName.equalsIgnoreCase("coordinates")) {
                // Trimming first keeps split from producing an empty first or last entry, which
                // would fail to parse.
                String as = removeBlanks(txt.toString());
                current.coordinates = coordFromString(as);
            } else if (localName.equalsIgnoreCase("description")) {
                current.description = removeBlanks(txt.toString());
            } else if (localName.equalsIgnoreCase("name")) {
                current.name = removeBlanks(txt.toString());
            }
            // reset text accumulator
            txt.setLength(0);
        }
    };

    /**
     * List of all parsed placemarks
     */
    public LinkedList<Placemark> placemarks;

    /**
     * List of listeners bound to this parser
     */
    private final LinkedList<KMLParseListener> listeners;

    // flags: 1 = nodes, 2 = tracks
    private int flag;

    /**
     * Returns true if this flag is set.
     * @param mode The flag to be checked, e.g. 1 for nodes, 2 for tracks.
     * @return true if flag is set, false otherwise.
     */
    public final boolean isFlagSet (final int mode) {
        // This is a bitmask test, e.g. flag 3 & mode 2 = 2, so it is true.
        return (this.flag & mode) != 0;
    }

    /**
     * Construct a new KML-parser with the given parameters.
     * @param assetpath The assets-URI of the file to parse.
     * @param c The context to open assets in.
     */
    public KMLParser(String assetpath, Context c) {
        this.kmlfile = assetpath;
        this.listeners = new LinkedList<KMLParser.KMLParseListener>();
        this.placemarks = new LinkedList<Placemark>();
        this.c = c;

        // defaults to parse everything
        flag = 3;
    }

    /**
     * Parse the KMLFile.
     */
    public final void parse() {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // Without namespace awareness, localName may be empty and none of the tag tests would
        // match.
        spf.setNamespaceAware(true);

        // Each parse starts a new list; lists already handed to listeners are left as they were.
        placemarks = new LinkedList<Placemark>();
        try {
            parser = spf.newSAXParser();
            InputStream in = c.getAssets().open(kmlfile);
            parser.parse(in, handler);
        } catch (SAXException e) {
            // After a parse error endDocument is not reached, so listeners still get a finish call
            // here with the placemarks read so far.
            fireFinishedParsing();
        } catch (IOException e) {
            fireFinishedParsing();
        } catch (ParserConfigurationException e) {
            fireFinishedParsing();
        }
    }

    /**
     * Called once parsing has finished; walks over the bound listeners.
     */
    public final void fireFinishedParsing () {
        for (KMLParser.KMLParseListener kpl : listeners) {
            kpl.onFinishedParsing(placemarks);
        }
    }

    /**
     * Utility-method to remove spaces, tabs, newlines from front
     * and end of string.
     * @param original The string to remove the blanks from
     * @return The string without blanks surounding it.
     */
    private static String removeBlanks (String original) {
        StringBuilder buffer = new StringBuilder(original);
        // Only '\n', ' ' and '\t' count as blanks; '\r' is kept.
        while (buffer.length() > 0 &&
                (buffer.charAt(0) == '\n' ||
                buffer.charAt(0) == ' ' ||
                buffer.charAt(0) == '\t')) {
            buffer.deleteCharAt(0);
        }
        while (buffer.length() > 0 &&
                (buffer.charAt(buffer.length() - 1) == '\n' ||
                buffer.charAt(buffer.length() - 1) == ' ' ||
                buffer.charAt(buffer.length() - 1) == '\t')) {
            buffer.deleteCharAt(buffer.length() - 1);
        }
        return buffer.toString();
    }

    /**
     * Creates a LatLng-array for this string
     * @param string String with coordinates in the 'long,lat,0\n'
     * @return Array with the coordinates. Lengths is (number of \n chars) + 1
     */
    private static LatLng[] coordFromString (String string) {
        String[] strings = string.split("\n");
        LatLng[] points = new LatLng[strings.length];
        for (int i = 0; i < strings.length; ++i) {
            // trim removes indentation and a trailing '\r' left by CRLF line ends.
            String coord = strings[i].trim();
            String[] coords = coord.split(",");
            // KML writes longitude first, so "16.37,48.21,0" becomes LatLng(48.21, 16.37) and any
            // altitude is ignored. A line without a comma, or with non-numeric text, throws a
            // runtime exception that parse() does not catch.
            double lng = Double.parseDouble(coords[0]);
            double lat = Double.parseDouble(coords[1]);
            points[i] = new LatLng(lat, lng);
        }
        return points;
    }

    /**
     * Listener type held by a KMLParser.
     */
    public static interface KMLParseListener {
        /**
         * Receives a parsed placemark
         * @param pm The parsed placemark
         */
        void onPlacemarkParsed (final Placemark pm);
        /**
         * Receives the list of all placemarks
         * @param placemarks List of all placemarks
         */
        void onFinishedParsing (final LinkedList<Placemark> placemarks);
    }
}
