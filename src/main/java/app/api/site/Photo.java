package app.api.site;

import android.media.ExifInterface;
import android.text.TextUtils;
import app.api.config.EnvironmentConfig;

/** Salient details for a photo associated with a site. */
public class Photo extends BaseRecord {
    /** Local path to file containing this photo. */
    private String path = null;

    private String url = "";

    /**
     * The URL is taken only when the record has exactly three fields. Otherwise getUrl builds one
     * from the GUID.
     */
    Photo(String[] f) throws SiteFormatException {
        super(f);
        // A third field holding an http(s) address is the full URL rather than just the GUID.
        if (f.length ==3 && (f[2].contains("http://") || f[2].contains("https://"))) {
            url = f[2];
        }

    }

    /**
     * Maps the EXIF orientation to clockwise degrees. It returns 0 for a missing tag, an
     * unreadable file and any other orientation value, including mirrored ones.
     */
    public static int getExifRotation(String fullPath) {
        try {
            ExifInterface exif = new ExifInterface(fullPath);
            String s = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            if (!TextUtils.isEmpty(s)) {
                switch (Integer.parseInt(s)) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                }
            }
        } catch (Exception e) {
            // Do nothing
        }
        return 0;
    }

    /** Initializes record fields given a list of pipe-separated fields, and a local file path. */
    Photo(String[] fields, String filePath) throws SiteFormatException {
        super(fields);
        path = filePath;
    }

    @Override protected int getFieldCount() {
        return super.getFieldCount() + 1/*path*/;
    }

    /**
     * Returns null instead of fields when there is no local path, so callers must handle a photo
     * that cannot be written.
     */
    @Override String[] toFields(String[] reuse) {
        String[] fields = super.toFields(resizeArray(reuse, getFieldCount()));
        int i = super.getFieldCount();
        if (path != null && !path.isEmpty()) {
            fields[i++] = path;
        } else {
            // If no local path is specified, no photo is saved.
            return null;
        }
        return fields;
    }

    public String getUrl() {
        if (!url.isEmpty())
            return url;

        // Without an explicit URL, the address is the current environment's storage URL followed
        // by the GUID.
        return EnvironmentConfig.getCurrent().storageUrl + getGuid();
    }

    public void setPath(String path) {
        this.path = path;
    }
}
