/*
 * Holds one item's details, read from the "StoredInfo" preferences with the item code as the key
 * prefix. The constructor stores the code, reads name, info, category, rarity and image, then
 * calls loadNotes to fill the four notes. Quality, slot id, inventory name and flag are set
 * afterwards by the caller, and setQuality also looks up a display name for the quality.
 */
package com.melvirex.dragonoverseer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class InventoryItem
{

	// Info Read In
	String name = "", info = "", rarity = "";
	String[] notes = new String[4];  // 4 notes a piece
	String category = "";
	
	String code = "000000";
	String inventory = "inventory";
	String image = "items_food_berries_cloudberries";
	String label = ""; // Unused
	boolean active = false;
	int quality = 0;
	String qualityName = "";
	int slotId = -1;
	boolean flagged = false;
	
	Context context;
	
	
	public InventoryItem(Context gamecontext, String importedCode) {
		
		context = gamecontext;
		code = importedCode;

		// Blank notes make getNote return "" rather than null when an item has fewer than four
		// notes.
		for (int i = 0; i < notes.length; i++) { notes[i] = ""; }  //all notes blank
		
		SharedPreferences stored_data = context.getSharedPreferences("StoredInfo", context.MODE_PRIVATE);
		
		name = stored_data.getString(importedCode + "name", "");
		info = stored_data.getString(importedCode + "info", "");
		category = stored_data.getString(importedCode + "category", "");
		// Rarity is keyed only by the first character of the code, so every code sharing that
		// character shares one rarity.
		rarity = stored_data.getString("raritylist" + importedCode.substring(0, 1), "");
		image = stored_data.getString(importedCode + "image", "items_food_berries_cloudberries");
		
		loadNotes();
		
		
	}
	
	public String getCategory() {
		
		return category;
		
	}
	
	public String getNote(int i) {
		
		return notes[i];
		
	}
	
	public void setInventory(String inventoryName) {
		
		inventory = inventoryName;
		
	}
	
	public void setFlagged(boolean i) {
		
		flagged = i;
		
	}
	
	public String getCode() {
		
		return code;
		
	}
	
	public void setQuality(int i) {
		
		// Values outside 0 to 9 are only logged, which leaves the previous quality and quality
		// name in place.
		if (i <= 9 && i >= 0)
		{
			
			SharedPreferences stored_data = context.getSharedPreferences("StoredInfo", context.MODE_PRIVATE);
			quality = i;
			qualityName = stored_data.getString("foodquality" + quality, "None");
			
			
		} else Log.v("Quality does not exist", "Enter from 1-6");
		
	}
	
	public String getImage() { return image; }
	public void setSlotId(int i) { slotId = i; }
	
	public String getInfo() { return info; }
	public String getInventory() { return inventory; }
	public boolean isFlagged() { return flagged; }
	public String getName() { return name; }
	public int getQuality() {
		return quality;
	}
	public String getRarity() { return rarity; }
	public int getSlotId() { return slotId; }
	public String getQualityName() { return qualityName; }
	
	public void loadNotes() {
		
		SharedPreferences stored_data = context.getSharedPreferences("StoredInfo", context.MODE_PRIVATE);
		String bigString = stored_data.getString("itemnotes" + '1', "NONE");
		
		
		String nextItemCode;
		int i1; int i2;

		nextItemCode = String.valueOf(Integer.valueOf(code)+1);
		
		if (bigString.contains("#" + code))
		{       // If note is present
	

			i1 = bigString.indexOf("#" + code);
			i2 = bigString.indexOf("#", i1 + 1);
			
			
			Log.v("Next Item ID", String.valueOf(nextItemCode));
			Log.v("Start Pos of Note", String.valueOf(i1));
			Log.v("End Pos of Note", String.valueOf(i2));
			
			// A record is "#", the code, then note text up to the next "#". Skipping 7 characters
			// passes the "#" and a six-character code, and a following "#" must exist to end the
			// record.
			String noteString = bigString.substring(i1 + 7, i2);
		
			
			if (noteString.indexOf(":") != -1)
				noteString = noteString.substring(1);
			
					// For ":a:b:c:d", the leading colon is dropped, notes 0 to 2 become a, b and
					// c, and the last note takes the remaining "d".
					for (int i = 0; i < 4; i++){
						
						if (noteString.indexOf(":") != -1)
						{
							notes[i] = noteString.substring(0, noteString.indexOf(":"));
							noteString = noteString.substring(noteString.indexOf(":") + 1);
						}
						else
							if (i == notes.length-1) { notes[i] = noteString; }			// last note takes the rest
						
					}
			
	}
	} //End Load Notes
	
}
