/*
 * Holds paths, dimensions, timing and a name for one media item, each set through its own setter,
 * apart from the start time, which has none. toString prints every field, including the start
 * time, as MediaInfo[mPath=…,mName=…,] with a trailing comma.
 */
package app.pdf.form;

public class MediaInfo {
    private String path;
    private String backgroundPath;
    private String thumbnailPath;
    private int width;
    private int height;
    /**
     * There is no getter or setter for this field, so it stays 0 and appears only in toString.
     */
    private long startTime;
    private long length;
    private String name;

    public String getBackgroundPath() {
        return backgroundPath;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setBackgroundPath(String backgroundPath) {
        this.backgroundPath = backgroundPath;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getLength() {
        return length;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public String getPath() {
        return path;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public String toString() {
        return (new StringBuffer(MediaInfo.class.getSimpleName())).append("[").append("mPath=").append(this.path).append(",mBackgroundPath=").append(this.backgroundPath).append(",mThumbnailPath=").append(this.thumbnailPath).append(",mWidth=").append(this.width).append(",mHeight=").append(this.height).append(",mStartTime=").append(this.startTime).append(",mLength=").append(this.length).append(",mName=").append(this.name).append(",").append("]").toString();
    }
}
