/*
 * Holds one item's display data, read from the "StoredInfo" preferences under keys prefixed by its
 * id. The constructor fills name, info, category, image name and rarity, then loadNotes parses up
 * to four attributes out of one notes string that every item shares. Callers set location, lock
 * state, slot index and quality afterwards; none of these setters writes back to preferences, and
 * setQuality also reads the quality's display name.
 */
package com.melvirex.dragonoverseer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class ItemSlot
{
    String name = "";
    String info = "";
    String rarity = "";
    /**
     * Filled with "" in the constructor, so indexes 0 to 3 return an empty string, not null, when
     * notes supply nothing.
     */
    String[] attributes = new String[4];
    String category = "";
    String id = "000000";
    String location = "inventory";
    String imageName = "items_food_berries_cloudberries";
    String note = "";
    boolean selected = false;
    int quality = 0;
    String qualityName = "";
    int slotIndex = -1;
    boolean locked = false;
    Context context;

    public ItemSlot(Context c, String considId)
    {
        this.context = c;
        this.id = considId;

        for (int i=0; i < this.attributes.length; i++)
        {
            this.attributes[i] = "";
        }

        SharedPreferences prefs2 = this.context.getSharedPreferences("StoredInfo", 0);
        this.name = prefs2.getString(this.id + "name", "");
        this.info = prefs2.getString(this.id + "info", "");
        this.category = prefs2.getString(this.id + "category", "");
        // Rarity is keyed by the id's first character, so id "304512" reads "raritylist3"; an
        // empty id throws here.
        this.rarity = prefs2.getString("raritylist"+this.id.substring(0,1), "");
        this.imageName = prefs2.getString(this.id + "image", "items_food_berries_cloudberries");

        loadNotes();
    }

    public void loadNotes()
    {
        int walker;
        int startPos;
        int endPos;
        String fullNote;
        String toStrip;
        String nextId;

        // load notes that have the same id
        SharedPreferences prefs2 = this.context.getSharedPreferences ("StoredInfo", 0);
        // The char '1' is appended, giving the single key "itemnotes1" that every item searches;
        // "NONE" comes back when the key is absent.
        String toFind = prefs2.getString ("itemnotes" + '1', "NONE");

        // Integer.valueOf throws NumberFormatException for a non-numeric id; nextId is used only
        // in the log line.
        nextId = String.valueOf(Integer.valueOf(this.id) + 1);

        if (toFind.contains("#" + this.id))
        {
            startPos = toFind.indexOf("#" + this.id);
            // A note ends at the next '#', so each note, including the last, needs a '#' after it.
            endPos = toFind.indexOf("#", startPos + 1);

            Log.v("Next Item ID", String.valueOf(nextId));

            Log.v("Start Pos of Note", String.valueOf(startPos));
            Log.v("End Pos of Note", String.valueOf(endPos));

            // Skips the '#' and six id characters, which fits six-character ids:
            // "#000123:a:b:c:d#" yields ":a:b:c:d".
            fullNote = toFind.substring(startPos + 7, endPos);
            toStrip = fullNote;

            // If there is a colon anywhere, the first character is taken as a leading separator
            // and dropped, leaving "a:b:c:d".
            if (fullNote.indexOf(":") != -1)
            {
                toStrip = fullNote.substring(1);
            }

            // Each colon-ended field fills the next slot, and whatever text remains goes to slot
            // 3: "a:b:c:d" gives a, b, c, d, but "a:b" gives a, empty, empty, b.
            for (walker=0; walker<4; walker++)
            {
                if (toStrip.indexOf(":") != -1)
                {

                    this.attributes[walker] = toStrip.substring(0, toStrip.indexOf(":"));
                    toStrip = toStrip.substring(toStrip.indexOf(":") + 1);
                }
                else
                {
                    if (walker == 3)
                    {
                        this.attributes[walker] = toStrip;
                    }
                }
            }
        }
    }


    public void setQuality(int quality)
    {
        // Accepts 0 through 9; any other value leaves quality and qualityName unchanged and only
        // logs.
        if (quality <= 9 && quality >= 0)
        {
            SharedPreferences prefs2 = this.context.getSharedPreferences("StoredInfo", 0);
            this.quality = quality;
            // The name is read from key "foodquality" plus the number, for example "foodquality3",
            // and defaults to "None".
            this.qualityName = prefs2.getString("foodquality" + this.quality, "None");
        }
        else
        {
            Log.v("Quality does not exist", "Enter from 1-6");
        }
    }

    public void setLocation(String loc)
    {
        this.location = loc;
    }

    public void setLocked(boolean lockState)
    {
        this.locked=lockState;
    }

    public String getId()
    {
        return this.id;
    }

    public void setSlotIndex(int index)
    {
        this.slotIndex=index;
    }

    public String getName()
    {
        return this.name;
    }

    public String getAttribute(int attNum)
    {
        // Valid indexes are 0 to 3; any other index throws ArrayIndexOutOfBoundsException.
        return this.attributes[attNum];
    }

    public String getInfo()
    {
        return this.info;
    }

    public String getCategory()
    {
        return this.category;
    }

    public String getRarity()
    {
        return this.rarity;
    }

    public int getSlotIndex()
    {
        return this.slotIndex;
    }

    public int getQuality()
    {
        return this.quality;
    }

    public boolean isLocked()
    {
        return this.locked;
    }

    public String getQualityName()
    {
        return this.qualityName;
    }

    public String getImage()
    {
        return this.imageName;
    }

    public String getLocation()
    {
        return this.location;

    }


}
