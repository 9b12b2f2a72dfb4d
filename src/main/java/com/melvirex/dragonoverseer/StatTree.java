package com.melvirex.dragonoverseer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The tree of the 21 dragon stats, as the screens read it from the "StoredInfo" preferences:
 * "statlist1" to "statlist21" name the stats in the order of the stat arrays sent to and read from
 * the server, and each stat has a "type" (how a spent point spreads: whole, half or quarter), its
 * two children "sub1" and "sub2" and its "parent". Names are stored as shown on the stat info
 * panel; the readers lowercase them. "dragon powers" is the root above the three main stats.
 */
public class StatTree {

	// name, type, parent, sub1, sub2
	static final String[][] STATS = {
		{"physique", "whole", "Dragon Powers", "Vitality", "Strength"},
		{"vitality", "half", "Physique", "Agility", "Endurance"},
		{"agility", "quarter", "Vitality", "", ""},
		{"endurance", "quarter", "Vitality", "", ""},
		{"strength", "half", "Physique", "Speed", "Muscularity"},
		{"speed", "quarter", "Strength", "", ""},
		{"muscularity", "quarter", "Strength", "", ""},
		{"mind", "whole", "Dragon Powers", "Wisdom", "Intelligence"},
		{"wisdom", "half", "Mind", "Knowledge", "Discipline"},
		{"knowledge", "quarter", "Wisdom", "", ""},
		{"discipline", "quarter", "Wisdom", "", ""},
		{"intelligence", "half", "Mind", "Logic", "Insight"},
		{"logic", "quarter", "Intelligence", "", ""},
		{"insight", "quarter", "Intelligence", "", ""},
		{"spirit", "whole", "Dragon Powers", "Will", "Perception"},
		{"will", "half", "Spirit", "Inspiration", "Imagination"},
		{"inspiration", "quarter", "Will", "", ""},
		{"imagination", "quarter", "Will", "", ""},
		{"perception", "half", "Spirit", "Empathy", "Mindfullness"},
		{"empathy", "quarter", "Perception", "", ""},
		{"mindfullness", "quarter", "Perception", "", ""}};

	/** Writes the tree into "StoredInfo"; the stat values themselves are left as they are. */
	public static void store(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("StoredInfo", 0).edit();
		for (int i = 0; i < STATS.length; i++) {
			String stat = STATS[i][0];
			editor.putString("statlist" + (i + 1), stat);
			editor.putString(stat + "type", STATS[i][1]);
			editor.putString(stat + "parent", STATS[i][2]);
			editor.putString(stat + "sub1", STATS[i][3]);
			editor.putString(stat + "sub2", STATS[i][4]);
		}
		editor.putString("dragon powerssub1", "Physique");
		editor.putString("dragon powerssub2", "Mind");
		editor.putString("dragon powerssub3", "Spirit");
		editor.commit();
	}
}
