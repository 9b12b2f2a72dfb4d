/*
 * Relaunches the app by asking AlarmManager to open StartScreen five seconds from now and then
 * ending the process with System.exit. The static StartScreen.ready flag gates the method: the
 * restart runs only while it is false, and it is set to true first, so later calls in the same
 * process do nothing. A null context or package manager, or any exception, is only logged.
 */
package com.melvirex.dragonoverseer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

public class AppRestarter {

    public static void restartApp(Context context) {

        try {
            if (!StartScreen.ready) {
                if (context != null) {
                    StartScreen.ready = true;
                    PackageManager pm = context.getPackageManager();
                    if (pm != null) {
                        Intent mStartActivity = new Intent(context, StartScreen.class);
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        int mPendingIntentId = 223344;
                        // FLAG_CANCEL_CURRENT cancels an existing matching PendingIntent with this
                        // request code before creating the new one, so only the latest request is
                        // kept.
                        PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // The system holds this wall-clock alarm, so it still fires after the
                        // process exits below.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 5000, mPendingIntent);
                        System.exit(0);
                    } else {
                        Log.e("2", "Was not able to restart application, PM null");
                    }
                } else {
                    Log.e("3", "Was not able to restart application, Context null");
                }
            }
        } catch (Exception ex) {
            Log.e("4", "Was not able to restart application");
        }
    }

}
