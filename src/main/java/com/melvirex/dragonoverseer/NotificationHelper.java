/*
 * Posts two kinds of status-bar notifications, challenges and point refills, each gated by a flag
 * in the "StoredInfo" preferences. Each method pulls fields out of a raw info string through
 * FieldParser and builds a message. It posts that message with a PendingIntent that opens
 * StartScreen as the launcher would. Challenges use ID 1 on the "challenges" channel and points
 * use ID 2 on "points", so a new notification of the same kind replaces the previous one.
 */
package com.melvirex.dragonoverseer;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import com.melvirex.dragonoverseer.full.R;

public class NotificationHelper {

    public static void notifyChallenge(Context context, String rawinfo) {
        final NotificationManager mNM;
        SharedPreferences settings = context.getSharedPreferences("StoredInfo", 0);
        // Challenge notices are on unless the user turned them off, while the points flag below
        // defaults to false.
        if (settings.getBoolean("notificationchallenges", true)) {
            String username = FieldParser.getFieldValue(rawinfo, "_USERNAME", 0);
            String difficulty = FieldParser.getFieldValue(rawinfo, "_DIFFICULTY", 0);
            String type = FieldParser.getFieldValue(rawinfo, "_TYPE", 0);
            String message = "";
            FieldParser.getFieldValue(rawinfo, "_TIMER", 0);
            // String.valueOf turns a null type into "null", so these comparisons do not throw. An
            // unknown type leaves the message empty, and only the username is shown.
            if (String.valueOf(type).equals("arena")) {
                message = message + " challenge you to a battle in the Arena!";
            } else if (String.valueOf(type).equals("friendly")) {
                message = message + " challenge you to a Duel!";
            }
            // each difficulty step doubles the range of allowed point difference
            int difflevel = Math.abs(Integer.valueOf(difficulty).intValue());
            int maxdiff = 5;
            int mindiff = 0;
            // Traced: difficulty 0 gives 0-5, 1 gives 5-10, 2 gives 10-20, and 3 gives 20-40.
            while (difflevel > 0) {
                mindiff = maxdiff;
                maxdiff = 2 * maxdiff;
                difflevel--;
            }
            if (String.valueOf(type).equals("arena")) {
                message = message + " Difference in total spent points: " + String.valueOf(mindiff) + "-" + String.valueOf(maxdiff) + "%";
            }
            Intent intent = new Intent(context, StartScreen.class);
            intent.setAction("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.LAUNCHER");
            // Request code 0 with no flags, and both methods build an identical intent, so they
            // get the same PendingIntent back.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
            NotificationCompat.Builder mBuilder2 = new NotificationCompat.Builder(context, "challenges")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle("You are Challenged!")
                    .setContentText(username + message)
                    .setPriority(1)
                            // Set the intent that will fire when the user taps the notification
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true);
            mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNM.notify(1, mBuilder2.build());
        }
    }

    public static void notifyPoints(Context context, String rawinfo) {
        final NotificationManager mNM;
        SharedPreferences settings = context.getSharedPreferences("StoredInfo", 0);
        if (settings.getBoolean("notificationpoints", false)) {
            // A missing or non-numeric count throws here. Zero or negative counts keep the generic
            // text.
            int replenished = Integer.valueOf(FieldParser.getFieldValue(rawinfo, "_REPLENISHED", 0));
            String message = "New action, move and battle-points available!";
            if (replenished > 0) {
                message = "New action, move and battle-points! (" + replenished + " times)";
            }
            Intent intent = new Intent(context, StartScreen.class);
            intent.setAction("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.LAUNCHER");
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
            NotificationCompat.Builder mBuilder2 = new NotificationCompat.Builder(context, "points")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle("New Points!")
                    .setContentText(message)
                    .setPriority(0)
                            // Set the intent that will fire when the user taps the notification
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true);
            mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNM.notify(2, mBuilder2.build());
        }
    }

}
