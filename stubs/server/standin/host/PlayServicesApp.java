/*
 * Stand-in for the Google Play services app that a phone has installed: asked whether it is there
 * (GoogleApiAvailabilityLight, the library's check of Google's signed package, which the host
 * lacks), it answers that it is. Its location services are the stand-in in
 * stubs/lib/com/google/android/gms/location, which needs nothing more.
 */
package standin.host;

import android.content.Context;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailabilityLight.class)
public class PlayServicesApp {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return ConnectionResult.SUCCESS;
    }
}
