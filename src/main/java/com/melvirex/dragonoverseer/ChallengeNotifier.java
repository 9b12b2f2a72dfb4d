/*
 * Posts two kinds of status-bar notifications built from a colon-separated message: a challenge
 * notice and a new-points notice. Each method first checks its own on/off flag in the "StoredInfo"
 * preferences. It then pulls its fields out of the raw text with FieldParser.getFieldValue and
 * builds a notification whose tap opens StartScreen as a launcher-style start. The challenge
 * notice uses id 1 and the points notice id 2. A new message of one kind therefore replaces the
 * earlier notice of that kind and leaves the other in place.
 */
package com.melvirex.dragonoverseer;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.melvirex.dragonoverseer.full.R;

public class ChallengeNotifier {

	public static void showChallengeNotification(Context context, String rawData)
	{
		SharedPreferences prefs = context.getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
		// Challenge notices are on unless false has been stored; the points notice below defaults
		// to off.
		Boolean enabled = prefs.getBoolean("notificationchallenges", true);
		if (enabled)
		{
        	String opponentName = FieldParser.getFieldValue(rawData, "_USERNAME", 0);
        	String pointsDifference = FieldParser.getFieldValue(rawData, "_DIFFICULTY", 0);
        	String challengeType = FieldParser.getFieldValue(rawData, "_TYPE", 0);
        	FieldParser.getFieldValue(rawData, "_TIMER", 0);

        	// For a type other than "arena" or "friendly" the text stays empty and the notice
        	// shows only the opponent name. Example: type arena with difference 12 gives "<name>
        	// challenge you to a battle in the Arena! Difference in total spent points: 12".
        	String challengeText = "";
        	if (String.valueOf(challengeType).equals("arena")) {
        		challengeText += " challenge you to a battle in the Arena!";
			} else if (String.valueOf(challengeType).equals("friendly")) {
				challengeText += " challenge you to a Duel!";
			}
        	if (String.valueOf(challengeType).equals("arena")) {
			    challengeText += " Difference in total spent points: " + pointsDifference;
			}
        	
			Intent intent = new Intent(context, StartScreen.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// Request code 0 and flags 0; both methods build an equal intent, so the system hands
			// them the same PendingIntent.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
			
			android.support.v4.app.NotificationCompat.Builder mNotification = new android.support.v4.app.NotificationCompat.Builder(context, "challenges")
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle("You are Challenged!")
			.setContentText(opponentName + challengeText);
		// 1 is the high priority level, one step above the points notice's default 0.
		mNotification.setPriority(1);
		mNotification.setContentIntent(pendingIntent);
		mNotification.setAutoCancel(true);
		
			NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notifyMgr.notify(1, mNotification.build());
		}
	}
	
	public static void showPointsNotification(Context context, String rawData)
	{
		SharedPreferences prefs = context.getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
		Boolean enabled = prefs.getBoolean("notificationpoints", false);
		if (enabled)
		{
        	// An absent field gives an empty string, which Integer.valueOf rejects with a
        	// NumberFormatException, so the message must carry a number here.
        	int bonusPoints = Integer.valueOf(FieldParser.getFieldValue(rawData, "_REPLENISHED", 0));

        	String pointsText = "New action, move and battle-points available!";
        	// Only a count above zero is shown; for example, 3 gives "(3 times)", while zero or a
        	// negative count keeps the plain text.
        	if (bonusPoints > 0)
        		pointsText = "New action, move and battle-points! (" + bonusPoints + " times)";
        	
			Intent intent = new Intent(context, StartScreen.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
			
			android.support.v4.app.NotificationCompat.Builder mNotification = new android.support.v4.app.NotificationCompat.Builder(context, "points")
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle("New Points!")
			.setContentText(pointsText);
		mNotification.setPriority(0);
		mNotification.setContentIntent(pendingIntent);
		mNotification.setAutoCancel(true);
		
			NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notifyMgr.notify(2, mNotification.build());
		}
	}
	
}
