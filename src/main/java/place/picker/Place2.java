/*
 * Holds one place in the picker as a serializable value: title, address, coordinates, a distance
 * used only for ordering, and two path strings. Instances are shown in list rows, kept as the
 * current selection, and placed in an Intent bundle when the picker returns its result.
 */
package place.picker;

import java.io.Serializable;

public class Place2 implements Serializable, Comparable<Place2> {
    private String title;
    private String address;
    private double latitude;
    private double longitude;
    private double distance;

    private String originalPath;
    private String thumbnailPath;

    @Override
    public int compareTo(Place2 o) {
        // Both distances are cast to int before comparing, so fractions are dropped. For example,
        // 3.9 and 3.2 both become 3 and compare equal, while 3.9 against 4.1 compares 3 with 4. A
        // Java cast clamps values outside the int range to its limits and turns NaN into 0.
        return Integer.valueOf((int) distance).compareTo(Integer.valueOf((int) o.distance));
    }

    public String getAddress() {
        return address;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "MXPlace{" +
                "title='" + title + '\'' +
                ", address='" + address + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", distance=" + distance +
                ", originalPath='" + originalPath + '\'' +
                ", thumbnailPath='" + thumbnailPath + '\'' +
                '}';
    }
}
