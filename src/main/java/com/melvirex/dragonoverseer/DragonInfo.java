package com.melvirex.dragonoverseer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One card of an effect (trait) list. The key is the 3-digit effect id ("101"); it is kept with an
 * "e" in front, the prefix of the effect's "StoredInfo" entries ("e101name", "e101image"), so
 * getKey().substring(1) is the id again and key.charAt(1) its rarity digit.
 * Rank is the card's sprite index, count the icon's sprite index, slot the card's place in the list.
 */
public class DragonInfo
{
	String key = "e000";
	String name = "", info = "";
	int level = 0;
	float value = 0;  // duration
	float weight = 0;
	int rank = 0;
	int count = 0;
	int slot = 0;
	int index = 0;
	boolean flagged = false;
	boolean visible = true;
	boolean locked = false;

	Context context;

	public DragonInfo(Context gamecontext, String importedKey) {

		context = gamecontext;
		key = "e" + importedKey;

		SharedPreferences stored_data = context.getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);

		name = stored_data.getString(key + "name", "Name Not Found");
		info = stored_data.getString(key + "info", "");

	}

	public String getKey() { return key; }
	public String getName() { return name; }
	public String getInfo() { return info; }
	public String getLevelLabel() { return "Level: " + level; }

	public int getLevel() { return level; }
	public void setLevel(int i) { level = i; }
	public float getValue() { return value; }
	public void setValue(float f) { value = f; }
	public float getWeight() { return weight; }
	public void setWeight(float f) { weight = f; }
	public int getRank() { return rank; }
	public void setRank(int i) { rank = i; }
	public int getCount() { return count; }
	public void setCount(int i) { count = i; }
	public int getSlot() { return slot; }
	public void setSlot(int i) { slot = i; }

	public boolean isFlagged() { return flagged; }
	public void setFlagged(boolean b) { flagged = b; }
	public boolean isVisible() { return visible; }
	public void setVisible(boolean b) { visible = b; }
	public boolean isLocked() { return locked; }
	public void setLocked(boolean b) { locked = b; }

	// The hall of fame's rows (HomeHallofFame) use their own names for the same fields. A row is
	// built with setSlot(row sprite), setLevel(row sprite) and setLocked(row number).
	public int getSpriteId() { return slot; }
	public int getOverlaySpriteId() { return level; }
	public void setLocked(int i) { index = i; }
	public int getIndex() { return index; }
	public boolean isShown() { return visible; }
	public void setActive(boolean b) { visible = b; }
	public boolean isExpanded() { return flagged; }
	public void setExpanded(boolean b) { flagged = b; }
	public int getMaxLifespan() { return level; }
	public float getTimeLeft() { return value; }

}
