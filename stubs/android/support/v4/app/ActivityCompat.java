// Stands in for the Android support library's android.support.v4.app.ActivityCompat (not served on
// Maven Central), as far as the zxing-android-embedded scanner calls it: asks the user for
// permissions through the activity.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
