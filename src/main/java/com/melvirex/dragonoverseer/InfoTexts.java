/*
 * Builds a fixed table of display texts, each stored under a string key, and turns it once into a
 * JSON string. The constructor calls fillTexts, which runs the stat descriptions, then the mode
 * help texts, then the link and notice entries, and finally the version entry. Every one of these
 * steps puts a ten-slot String array into the shared texts map. Only after all the puts does Gson
 * convert the map into json. The json field is therefore a snapshot of the map at construction,
 * and later changes to texts do not reach it.
 */
package com.melvirex.dragonoverseer;

import com.google.gson.Gson;

import java.util.HashMap;

public class InfoTexts 
{
	//for json/java conversion
	String json = "";
	
	//version
	String version = "4";
	
	/**
	 * Maps each key to ten lines of text. Unused slots hold "" rather than null, so every value
	 * serializes as a list of exactly ten strings.
	 */
	HashMap<String, String[]> texts = new HashMap<String, String[]>();
	
	/**
	 * Field initializers run before this body, so version already holds "4" when addVersion reads
	 * it.
	 */
	public InfoTexts()
	{	
		fillTexts();
	}

	/**
	 * Every add step must run before toJson, because the json field is computed only once, here.
	 */
	private void fillTexts() 
	{		
		addStatTexts();
		
		addInfoTexts();
		
		// The fresh array starts as all nulls, so it is blanked before the first text is written.
		String[] a = new String[10];		
		
		for(int i=0;i < a.length;i++)
		{
			a[i] = "";
		}
		
		a[0] = "https://discord.gg/example";		
		// One scratch array is reused for every entry, so each put stores a clone. Storing a
		// itself would make every key share one array, and each would show the last text written
		// into it.
		texts.put("discord",a.clone());
		
		for(int i=0;i < a.length;i++)
		{
			a[i] = "";
		}
		
		a[0] = "https://www.youtube.com/watch?reload=9&v=mIq9jFdEfZo&t=2m47s";		
		texts.put("piracy_url",a.clone());
		
		
		for(int i=0;i < a.length;i++)
		{
			a[i] = "";
		}
		
		// This notice fills slots 0 to 2. The blanking just above keeps slots 3 to 9 empty.
		a[0] = "Ahoy, Me Hearties! The demo sail is over...";
		a[1] = "(I've got kids to feed and they dont like falafel.)";
		a[2] = "A warm welcome to board the real ship!";
		texts.put("piracy",a.clone());
		
		// The version entry is added last, but still before the JSON conversion, so it appears in
		// json.
		addVersion();
		
		//switch values to json format
		Gson gson = new Gson();			
		
		// Gson writes the map as a JSON object that maps each key to a string array. For example,
		// "version" becomes "4" followed by nine empty strings. Key order follows HashMap
		// iteration, not the order of the puts.
		json = gson.toJson(texts);	
	}
	
	/**
	 * Stores the version field in slot 0 of the "version" entry and leaves the other nine slots
	 * blank.
	 */
	private void addVersion()
	{
		String[] a = new String[10];
		
		for(int i=0;i < a.length;i++)
		{
			a[i] = "";
		}
		
		a[0] = version;
		texts.put("version",a.clone());
	}

	/**
	 * Fills the intro text and the per-mode help texts. The lines of a multi-line text go in
	 * consecutive slots starting at 0, and the array is blanked before each entry.
	 */
	private void addInfoTexts() 
	{		
		String[] a = new String[10];
		
		for(int i=0;i < a.length;i++)
		{
			a[i] = "";
		}
		
		a[0] = "Klick on a mode to get a brief overview.";
		texts.put("homedefault_help",a.clone());
		
		
		for(int i=0;i < a.length;i++)
		{
			a[i] = "";
		}
		
		a[0] = "Wether it is from deep strategic thinking or lightning reflexes, your skill determines your Dragons Power";
		a[1] = "Will you emerge victorious and claim the respect you deserve?";
		a[2] = "Its all up to you...";
		texts.put("introduction",a.clone());
		
		
		// This reset matters. "introduction" filled slots 0 to 2, but "feed_info" sets only slots
		// 0 and 1. Without blanking, "feed_info" would carry the intro's third line in slot 2.
		for(int i=0;i < a.length;i++)
		{
			a[i] = "";
		}
		
		a[0] = "Your dragon will learn more and perform better with a full belly.";
		a[1] = "By eating food you collect while exploring, your dragon can also develop genetic traits that greatly empowers it.";
		texts.put("feed_info",a.clone());
		
		for(int i=0;i < a.length;i++)
		{
			a[i] = "";
		}
		
		a[0] = "To become powerful, it is essential to keep challenging your limits.";
		a[1] = "By flying into the great clouds of immigrating wyverns all the dragons senses are challenged to the max.";
		texts.put("train_info",a.clone());
		
		
		for(int i=0;i < a.length;i++)
		{
			a[i] = "";
		}
		
		a[0] = "To get something to eat, the dragon must first familiarize itself with the world, finding great locations for both hunting creatures and gathering plants.";
		texts.put("explore_info",a.clone());
	
		
		for(int i=0;i < a.length;i++)
		{
			a[i] = "";
		}
		
		a[0] = "When your ready to fight for fame and glory in the Arena or Challenge a friend to a duel.";
		texts.put("pvp_info",a.clone());
		
		
		for(int i=0;i < a.length;i++)
		{
			a[i] = "";
		}
		
		a[0] = "Here you can view the worlds greatest players in three respective categories, Power, PvP and Score.";
		a[1] = "You can also view your own personal standings.";
		texts.put("halloffame_info",a.clone());
		
		for(int i=0;i < a.length;i++)
		{
			a[i] = "";
		}
		
		a[0] = "In this mode you can change audio & notifications, view Credits and most importantly Register your dragon, This is important and a nescessity to being able to login!";
		texts.put("settings_info",a.clone());
		
		for(int i=0;i < a.length;i++)
		{
			a[i] = "";
		}
		
		a[0] = "Here is where you find all the relevant information surrounding your dragon and where you can make alterations, whether that be placing statpoints or changing appearance.";
		texts.put("dragon_info",a.clone());
	}

	/**
	 * Every stat text here fits in slot 0. The array is blanked once, and only slot 0 is
	 * overwritten before each clone, so slots 1 to 9 stay "" for every stat key. A new text using
	 * slot 1 or later would carry over into every later key unless the array is cleared first, as
	 * in addInfoTexts.
	 */
	private void addStatTexts() {
		String[] a = new String[10];
		
		for(int i=0;i < a.length;i++)
		{
			a[i] = "";
		}
		
		// Slot 0 is set explicitly to "", so this key's value is ten empty strings.
		a[0] = "";
		texts.put("dragon powersinfo",a.clone());
		
		//physique
		a[0] = "The overall measurement of your dragons body, Greatly affecting your health in battle, bonus increases the points health modifier by 10%, Physique consists of the following attributes:";
		texts.put("physiqueinfo",a.clone());
		
		a[0] = "The physical condition of your dragon, affecting your magic persistence in battle, bonus increases the points magic persistence modifier by 20%, Vitality consists of the following attributes: ";
		texts.put("vitalityinfo",a.clone());
		a[0] = "Affecting your ability to dodge in battle and 0,15% reduction of your dragons current movementcost per point spent (effects and items affecting movementcost will not affect result).";
		texts.put("agilityinfo",a.clone());
		a[0] = "Increases your inventory slots available and affecting your willpower in battle.";
		texts.put("enduranceinfo",a.clone());
		
		a[0] = "Strength is the explosive physical power of your dragon, affecting your dragonscale (defense) in battle, bonus increases the points dragonscale modifier by 20%, Strength consists of the following attributes";
		texts.put("strengthinfo",a.clone());
		
		a[0] = "Increases the chance to catch creatures";
		texts.put("speedinfo",a.clone());
		
		a[0] = "Your dragons ability to repair muscle tissue boosts the recoveryrate from injuries, Replenishes a percentage of the Battlepoints used each battle";
		texts.put("muscularityinfo",a.clone());
		
		//mind
		a[0] = "The overall measurement of your dragons mental capacity, Greatly affecting your total mana in battle, bonus increases the points mana modifier by 10%, Mind consists of the following attributes:";
		texts.put("mindinfo",a.clone());
		
		a[0] = "The ability to remember and prioritize experiences, affecting your magic persistence in battle, bonus increases the points magic persistence modifier by 20%, Wisdom consists of the following attributes" ;
		texts.put("wisdominfo",a.clone());
		
		a[0] = "Increases the chance of successfully harvest greens and affecting your mental endurance in battle.";
		texts.put("disciplineinfo",a.clone());
		
		a[0] = "Increases the quality of foods retrieved while hunting. Also affecting chance to recover used skill in battle and rarity of that skill.";
		texts.put("knowledgeinfo",a.clone());
		
		a[0] = "The ability to find correlations from experiences, it directly affects your dragonforce in battle, bonus increases the points dragonforce modifier by 20%, Intelligence consists of the following attributes";
		texts.put("intelligenceinfo",a.clone());
		
		a[0] = "The ability to calculate probable outcomes and situations in advance which in turn affects your opportunism in battle.";
		texts.put("logicinfo",a.clone());
		
		a[0] = "Affecting your dragons ability to learn and thus increases the amount of experience gained.";
		texts.put("insightinfo",a.clone());
		
		//spirit
		a[0] = "The overall measurement of your dragons soul, affecting your mental endurance in battle, bonus increases the points mental endurance modifier by 20%, Spirit consists of the following attributes:";
		texts.put("spiritinfo",a.clone());
		
		a[0] = "The strength of the bond between soul and body, affecting your willpower in battle, bonus increases the points willpower modifier by 20%, Will consists of the following attributes:";
		texts.put("willinfo",a.clone());
		
		a[0] = "Gain a small amount of AP for every statpoint raised (except when increasing inspiration).";
		texts.put("inspirationinfo",a.clone());
		
		a[0] = "The ability to navigate with purpose through the endless oceans of the soul, affects your dragonforce in battle";
		texts.put("imaginationinfo",a.clone());
		
		a[0] = "The dragons ability to use all its senses, affecting your opportunism in battle, bonus increases the points opportunism modifier by 20%, Perception consists of the following attributes:";
		texts.put("perceptioninfo",a.clone());
		
		a[0] = "Affecting your dragons ability to learn from opponents in battle and thus increases the amount of experience gained when winning. Also increases the chance to learn skills from non player opponents. The chance is dynamic depending on skill rarity.";
		texts.put("empathyinfo",a.clone());
		
		a[0] = "Affecting your ability to dodge in battle and Raises the dragons light radius.";
		// This is the last stat key. fillTexts then adds the mode help texts on top of the entries
		// already in the map.
		texts.put("mindfullnessinfo",a.clone());	
	}

}
