/*
 * Tests the site picture flow: the owner taps Change picture, the app sends a pick intent, and the
 * test answers it with a content URI. Gallery serves that URI and points at a JPEG the test writes
 * to the cache directory. The app must scale the picture to 400 pixels high, send it to the
 * server, and show the image it gets back on the site page. Gallery.picture must be set before the
 * answer because the provider's query reads it.
 */
package com.calnelio.gtoaccess.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;
import com.calnelio.gtoaccess.RunningApp;
import com.calnelio.gtoaccess.UserSteps;
import com.calnelio.gtoaccess.activity.NavigationActivity;
import com.linearproaccess.smartcontrol.R;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The owner picks a picture for the site; it goes to the server and comes back from the photo store. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class SiteImageTest {
    /**
     * Site id whose Img-0 entry is checked.
     */
    static final String HOME = "26A06651-80FA-44D9-9590-59BE07708CCE";

    /** The phone's media store: the file of a picked picture, in the DATA column that the app reads. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so the test can set it before the app queries; query dereferences it, so it must
         * not be null then.
         */
        static File picture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The single row holds only the path, so it fits a projection of one column.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {picture.getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * The write methods change nothing; the test only needs the app to read.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Rule
    public final RunningApp app = new RunningApp();

    @Test
    public void ownerPicksAPictureThatTheSiteShowsFromThePhotoStore() throws Exception {
        NavigationActivity sites = UserSteps.logIn(app.host, "alice");
        Gallery.picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "house.jpg");
        // A 1200x900 source: scaled to 400 high, 400*1200/900 = 533.3, which gives the 533 checked
        // below.
        Bitmap photo = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 60, 40));
        // The file is written before the pick so the path in the cursor exists when the app reads
        // it.
        try (FileOutputStream out = new FileOutputStream(Gallery.picture)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Registers Gallery under the authority "media", which the URI in the answer names, so the
        // app's query reaches it.
        Robolectric.setupContentProvider(Gallery.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        app.host.tap("Change picture");
        // The last intent the app sent outside must be a pick.
        assertEquals(Intent.ACTION_PICK, app.host.outside.get(app.host.outside.size() - 1).getAction());
        app.host.answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));

        // scaled to 400 pixels high before it was sent
        UserSteps.until(app.host, () -> shown(sites) != null && shown(sites).getHeight() == 400);
        // The server must hold the site id followed by ",site-image" under Img-0.
        assertEquals(HOME + ",site-image", app.server.site(HOME).get("Img-0"));
        assertEquals(533, shown(sites).getWidth());
        assertEquals(400, shown(sites).getHeight());
    }

    /** The picture that the site page shows, or null. */
    private static Bitmap shown(NavigationActivity sites) {
        Drawable image = ((ImageView) sites.findViewById(R.id.homeImageView)).getDrawable();
        // A null drawable or any other kind counts as nothing shown, so the wait keeps polling.
        return image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap() : null;
    }
}
