package at.pervasive.vcm.app.map.course;

import com.google.android.gms.maps.model.LatLng;

/**
 * Plain data holder filled by KMLParser; each field stays null or false until its element has
 * closed.
 */
public final class Placemark {

    /**
     * Whether or not the placemark is a MultiGeometry
     */
    public boolean isMultiGeometry;

    /**
     * Placemark's coordinates
     */
    public LatLng[] coordinates;

    /**
     * Description of the placemark
     */
    public String description;

    /**
     * Name of parsed placemark
     */
    public String name;
}
