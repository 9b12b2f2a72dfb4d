/*
 * Builds a fixed table of in-game text entries and serialises it once, during construction, into
 * the JSON string held in output. Each entry maps a string key to an array of exactly ten strings.
 * Unused slots are set to "", so no slot is null. initTexts fills the stat descriptions, then the
 * help texts, then two URL entries and a three-line notice, then the version entry, and only after
 * all of that calls Gson. output is computed just once, so changing texts afterwards does not
 * change output.
 */
package com.melvirex.dragonoverseer;

import com.google.gson.Gson;
import java.util.HashMap;

// Builds the in-game info texts and serialises them to JSON.
public class DragonTexts {
	/**
	 * Holds the result of json.toJson(texts) once the constructor finishes. It stays "" until then.
	 */
	String output = "";
	/**
	 * Written into slot 0 of the "version" entry by addVersion, which serialises as
	 * "version":["4","","","","","","","","",""].
	 */
	String version = "4";
	/**
	 * Keyed by text ID; put replaces any earlier value for the same key. As a HashMap, its
	 * iteration order, and so the key order in the JSON, need not match insertion order.
	 */
	HashMap<String, String[]> texts = new HashMap<String, String[]>();
	public DragonTexts(){
		initTexts();
	}
	/**
	 * The helpers and this method use distinct keys, so their order does not change the content.
	 * The one order that matters is that serialisation comes after every put.
	 */
	private void initTexts(){
		addStatTexts();
		addHelpTexts();
		// This scratch array is reused for every entry in this method. It is a separate local from
		// the arrays in the helper methods.
		String[] textArray = new String[10];//always this length
		for(int i = 0; i < textArray.length; i++){
			textArray[i] = "";
		}
		textArray[0] = "https://community.example/invite";
		// clone() is needed because put stores the array reference. Without it, every key here
		// would share this one array and show whatever text was written into it last.
		texts.put("discord", textArray.clone());
		
		// Clearing first keeps earlier text out of the slots that the next entry leaves unset.
		for(int i = 0; i < textArray.length; i++){
			textArray[i] = "";
		}
		textArray[0] = "https://www.youtube.com/watch?reload=9&v=mIq9jFdEfZo&t=2m47s";
		texts.put("piracy_url", textArray.clone());
		
		for(int i = 0; i < textArray.length; i++){
			textArray[i] = "";
		}
		// This entry fills slots 0 to 2; slots 3 to 9 stay "" from the reset above.
		textArray[0] = "Ahoy, Me Hearties! The demo sail is over...";
		textArray[1] = "(I've got kids to feed and they dont like falafel.)";
		textArray[2] = "A warm welcome to board the real ship!";
		texts.put("piracy", textArray.clone());
		
		// Added after all other entries but before serialisation, so the version appears in
		// output.
		addVersion();
		
		Gson json = new Gson();
		// toJson runs last: any put after this line would reach texts but not output.
		output = json.toJson(texts);
	}
	
	/**
	 * Adds the help texts, each filling slots from 0 upward and leaving the rest as "". It uses
	 * its own local array and shares only the map with initTexts.
	 */
	private void addHelpTexts(){
		String[] textArray = new String[10];//always this length
		for(int i = 0; i < textArray.length; i++){
			textArray[i] = "";
		}
		textArray[0] = "Klick on a mode to get a brief overview.";
		texts.put("homedefault_help", textArray.clone());//ID
		for(int i = 0; i < textArray.length; i++){
			textArray[i] = "";
		}
		textArray[0] = "Wether it is from deep strategic thinking or lightning reflexes, your skill determines your Dragons Power";
		textArray[1] = "Will you emerge victorious and claim the respect you deserve?";
		textArray[2] = "Its all up to you...";
		texts.put("introduction", textArray.clone());//ID
		for(int i = 0; i < textArray.length; i++){
			textArray[i] = "";
		}
		textArray[0] = "Your dragon will learn more and perform better with a full belly.";
		textArray[1] = "By eating food you collect while exploring, your dragon can also develop genetic traits that greatly empowers it.";
		texts.put("feed_info", textArray.clone());//ID
		// Without this reset, feed_info would keep "Its all up to you..." in slot 2 from
		// introduction, because it only rewrites slots 0 and 1.
		for(int i = 0; i < textArray.length; i++){
			textArray[i] = "";
		}
		textArray[0] = "To become powerful, it is essential to keep challenging your limits.";
		textArray[1] = "By flying into the great clouds of immigrating wyverns all the dragons senses are challenged to the max.";
		texts.put("train_info", textArray.clone());//ID
		for(int i = 0; i < textArray.length; i++){
			textArray[i] = "";
		}
		textArray[0] = "To get something to eat, the dragon must first familiarize itself with the world, finding great locations for both hunting creatures and gathering plants.";
		texts.put("explore_info", textArray.clone());//ID
		for(int i = 0; i < textArray.length; i++){
			textArray[i] = "";
		}
		textArray[0] = "When your ready to fight for fame and glory in the Arena or Challenge a friend to a duel.";
		texts.put("pvp_info", textArray.clone());//ID
		for(int i = 0; i < textArray.length; i++){
			textArray[i] = "";
		}
		textArray[0] = "Here you can view the worlds greatest players in three respective categories, Power, PvP and Score.";
		textArray[1] = "You can also view your own personal standings.";
		texts.put("halloffame_info", textArray.clone());//ID
		for(int i = 0; i < textArray.length; i++){
			textArray[i] = "";
		}
		textArray[0] = "In this mode you can change audio & notifications, view Credits and most importantly Register your dragon, This is important and a nescessity to being able to login!";
		texts.put("settings_info", textArray.clone());//ID
		for(int i = 0; i < textArray.length; i++){
			textArray[i] = "";
		}
		textArray[0] = "Here is where you find all the relevant information surrounding your dragon and where you can make alterations, whether that be placing statpoints or changing appearance.";
		texts.put("dragon_info", textArray.clone());//ID
	}
	/**
	 * Adds one description per stat key, each a single sentence in slot 0. Each key is a stat name
	 * followed by "info".
	 */
	private void addStatTexts(){
		String[] textArray = new String[10];//always this length
		for(int i = 0; i < textArray.length; i++){
			textArray[i] = "";
		}
		// Slot 0 is set to "" like the rest, so this entry serialises as ten empty strings.
		textArray[0] = "";
		texts.put("dragon powersinfo", textArray.clone());//ID
		
		// Every stat entry writes only slot 0, so this reset keeps the other nine slots "" and the
		// clone keeps each entry independent of the reused array.
		for(int i = 0; i < textArray.length; i++){
			textArray[i] = "";
		}
		textArray[0] = "The overall measurement of your dragons body, Greatly affecting your health in battle, bonus increases the points health modifier by 10%, Physique consists of the following attributes:";
		texts.put("physiqueinfo", textArray.clone());//ID
		
		for(int i = 0; i < textArray.length; i++){
			textArray[i] = "";
		}
		textArray[0] = "The physical condition of your dragon, affecting your magic persistence in battle, bonus increases the points magic persistence modifier by 20%, Vitality consists of the following attributes: ";
		texts.put("vitalityinfo", textArray.clone());//ID
		
		for(int i = 0; i < textArray.length; i++){
			textArray[i] = "";
		}
		textArray[0] = "Affecting your ability to dodge in battle and 0,15% reduction of your dragons current movementcost per point spent (effects and items affecting movementcost will not affect result).";
		texts.put("agilityinfo", textArray.clone());//ID
		
		for(int i = 0; i < textArray.length; i++){
			textArray[i] = "";
		}
		textArray[0] = "Increases your inventory slots available and affecting your willpower in battle.";
		texts.put("enduranceinfo", textArray.clone());//ID
		
		for(int i = 0; i < textArray.length; i++){
			textArray[i] = "";
		}
		textArray[0] = "Strength is the explosive physical power of your dragon, affecting your dragonscale (defense) in battle, bonus increases the points dragonscale modifier by 20%, Strength consists of the following attributes";
		texts.put("strengthinfo", textArray.clone());//ID
		
		for(int i = 0; i < textArray.length; i++){
			textArray[i] = "";
		}
		textArray[0] = "Increases the chance to catch creatures";
		texts.put("speedinfo", textArray.clone());//ID
		
		for(int i = 0; i < textArray.length; i++){
			textArray[i] = "";
		}
		textArray[0] = "Your dragons ability to repair muscle tissue boosts the recoveryrate from injuries, Replenishes a percentage of the Battlepoints used each battle";
		texts.put("muscularityinfo", textArray.clone());//ID
		
		for(int i = 0; i < textArray.length; i++){
			textArray[i] = "";
		}
		textArray[0] = "The overall measurement of your dragons mental capacity, Greatly affecting your total mana in battle, bonus increases the points mana modifier by 10%, Mind consists of the following attributes:";
		texts.put("mindinfo", textArray.clone());//ID
		
		for(int i = 0; i < textArray.length; i++){
			textArray[i] = "";
		}
		textArray[0] = "The ability to remember and prioritize experiences, affecting your magic persistence in battle, bonus increases the points magic persistence modifier by 20%, Wisdom consists of the following attributes";
		texts.put("wisdominfo", textArray.clone());//ID
		
		for(int i = 0; i < textArray.length; i++){
			textArray[i] = "";
		}
		textArray[0] = "Increases the chance of successfully harvest greens and affecting your mental endurance in battle.";
		texts.put("disciplineinfo", textArray.clone());//ID
		
		for(int i = 0; i < textArray.length; i++){
			textArray[i] = "";
		}
		textArray[0] = "Increases the quality of foods retrieved while hunting. Also affecting chance to recover used skill in battle and rarity of that skill.";
		texts.put("knowledgeinfo", textArray.clone());//ID
		
		for(int i = 0; i < textArray.length; i++){
			textArray[i] = "";
		}
		textArray[0] = "The ability to find correlations from experiences, it directly affects your dragonforce in battle, bonus increases the points dragonforce modifier by 20%, Intelligence consists of the following attributes";
		texts.put("intelligenceinfo", textArray.clone());//ID
		
		for(int i = 0; i < textArray.length; i++){
			textArray[i] = "";
		}
		textArray[0] = "The ability to calculate probable outcomes and situations in advance which in turn affects your opportunism in battle.";
		texts.put("logicinfo", textArray.clone());//ID
		
		for(int i = 0; i < textArray.length; i++){
			textArray[i] = "";
		}
		textArray[0] = "Affecting your dragons ability to learn and thus increases the amount of experience gained.";
		texts.put("insightinfo", textArray.clone());//ID
		
		for(int i = 0; i < textArray.length; i++){
			textArray[i] = "";
		}
		textArray[0] = "The overall measurement of your dragons soul, affecting your mental endurance in battle, bonus increases the points mental endurance modifier by 20%, Spirit consists of the following attributes:";
		texts.put("spiritinfo", textArray.clone());//ID
		
		for(int i = 0; i < textArray.length; i++){
			textArray[i] = "";
		}
		textArray[0] = "The strength of the bond between soul and body, affecting your willpower in battle, bonus increases the points willpower modifier by 20%, Will consists of the following attributes:";
		texts.put("willinfo", textArray.clone());//ID
		
		for(int i = 0; i < textArray.length; i++){
			textArray[i] = "";
		}
		textArray[0] = "Gain a small amount of AP for every statpoint raised (except when increasing inspiration).";
		texts.put("inspirationinfo", textArray.clone());//ID
		
		for(int i = 0; i < textArray.length; i++){
			textArray[i] = "";
		}
		textArray[0] = "The ability to navigate with purpose through the endless oceans of the soul, affects your dragonforce in battle";
		texts.put("imaginationinfo", textArray.clone());//ID
		
		for(int i = 0; i < textArray.length; i++){
			textArray[i] = "";
		}
		textArray[0] = "The dragons ability to use all its senses, affecting your opportunism in battle, bonus increases the points opportunism modifier by 20%, Perception consists of the following attributes:";
		texts.put("perceptioninfo", textArray.clone());//ID
		
		for(int i = 0; i < textArray.length; i++){
			textArray[i] = "";
		}
		textArray[0] = "Affecting your dragons ability to learn from opponents in battle and thus increases the amount of experience gained when winning. Also increases the chance to learn skills from non player opponents. The chance is dynamic depending on skill rarity.";
		texts.put("empathyinfo", textArray.clone());//ID
		
		for(int i = 0; i < textArray.length; i++){
			textArray[i] = "";
		}
		textArray[0] = "Affecting your ability to dodge in battle and Raises the dragons light radius.";
		texts.put("mindfullnessinfo", textArray.clone());//ID
	}
	/**
	 * Stores the version field in slot 0 of the "version" entry. A second call would replace that
	 * entry rather than add another.
	 */
	private void addVersion(){
		String[] textArray = new String[10];//always this length
		for(int i = 0; i < textArray.length; i++){
			textArray[i] = "";
		}
		textArray[0] = version;
		texts.put("version", textArray.clone());
	}
}
