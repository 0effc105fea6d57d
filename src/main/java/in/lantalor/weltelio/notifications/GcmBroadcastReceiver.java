package in.lantalor.weltelio.notifications;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.moengage.push.PushManager;

import in.lantalor.weltelio.b.PushTracker;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    private String helpshiftAction = "HS_ON_MESSAGE";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("WELTELIO", "Received broadcast");
        if(null != intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            String origin = bundle.getString("origin");
            if(null != origin && origin.equals("helpshift")) {
                if (Build.VERSION.SDK_INT >= 16) {
                    com.helpshift.a_2.a(context, intent);
                }
            }else {
                if ((!com.moengage.pushbase.push.b_2.a(intent) && !"com.google.android.c2dm.intent.REGISTRATION".equals(action))) {
                    ComponentName comp = new ComponentName(context.getPackageName(),
                            GcmIntentService.class.getName());
                    startWakefulService(context, (intent.setComponent(comp)));
                    setResultCode(Activity.RESULT_OK);
                } else {
                    PushManager.a().b().handleReceivedIntent(context, intent);
                    PushTracker.handleIntent(context, intent);
                }

            }
        }
    }
}
