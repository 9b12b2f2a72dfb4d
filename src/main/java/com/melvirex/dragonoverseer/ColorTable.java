package com.melvirex.dragonoverseer;

/**
 * Static tables the map, the start screen and the battle results look things up in.
 */
public class ColorTable {

    /**
     * The tint presets of the creation screen (CreateSkin.resetColorArrays), each ordered
     * brightness, contrast, saturation, hue. Rows 0 and 6 are neutral.
     */
    private static final int[][] PRESETS = {
            {0, 0, 0, 0}, {-20, -10, -30, 35}, {0, 0, -60, 120}, {-25, -20, -70, 158},
            {-10, 0, -55, -120}, {-40, -60, 0, -55}, {0, 0, 0, 0}};

    /**
     * Colour id n (callers pass ids above 1) gives preset n - 1, so id 1 is neutral. The result has
     * the layout of StartScreen.dragonColors: row 0 pattern, row 1 skin, each type, brightness,
     * contrast, saturation, hue. Ids without a preset give the neutral row.
     */
    public static int[][] getColorMatrix(int colorId) {
        int[][] table = new int[2][5];
        for (int row = 0; row < 2; row++) {
            table[row][0] = colorId;
            if (colorId >= 1 && colorId <= PRESETS.length) {
                System.arraycopy(PRESETS[colorId - 1], 0, table[row], 1, 4);
            }
        }
        return table;
    }

    /**
     * A map feature byte above 50 (drawn as extraBitmaps[value - 51]) moved to its variant 1 to 3;
     * variant 1 keeps the value.
     */
    public static int applyPattern(byte value, int variant) {
        return value + variant - 1;
    }

    /**
     * The in-app product ids, the keys of pendingpurchases.txt. The list ends at the first "".
     */
    public static String[] getPurchaseIds() {
        return new String[]{"upgraded_spending_1", "upgraded_spending_2", "upgraded_spending_3",
                "custom_notes", "item_sorting",
                "upgraded_energy_1", "upgraded_energy_2", "upgraded_energy_3", ""};
    }

    /**
     * The display name of a reward skill: entry 0 of its text in the game manual, or the id itself
     * when the manual has none.
     */
    public static String rewardName(String skillId) {
        if (StartScreen.stringArrayCache != null && StartScreen.stringArrayCache.containsKey(skillId))
            return StartScreen.stringArrayCache.get(skillId)[0];
        return skillId;
    }

    /**
     * The name an attack pattern writes on its skill scroll (AttackPattern.translateValue): the
     * skill's name as rewardName gives it.
     */
    public static String lookupValue(String key) {
        return rewardName(key);
    }

    /**
     * The drawable of the icon on a skill scroll (AttackPattern.translateKey). The resources hold
     * one skill icon, the one every pattern starts with.
     */
    public static String lookupKey(String key) {
        return "skill_breathoffire";
    }
}
