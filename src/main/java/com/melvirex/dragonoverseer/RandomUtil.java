package com.melvirex.dragonoverseer;

import java.util.concurrent.ThreadLocalRandom;

public class RandomUtil {

    /**
     * A string of the given number of random decimal digits; a leading 0 is kept.
     */
    public static String randomDigits(int count) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < count; i++) {
            digits.append(ThreadLocalRandom.current().nextInt(10));
        }
        return digits.toString();
    }
}
