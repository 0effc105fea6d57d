// Stands in for the Android support library's android.support.v4.content.ContextCompat (not served
// on Maven Central), as far as the zxing-android-embedded scanner calls it: asks the context
// whether this process holds a permission.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
