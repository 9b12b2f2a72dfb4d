/*
 * Checks a password against a hash of the screen metrics and, on a match, returns a fixed string
 * assembled from literal pieces.
 */
package com.melvirex.dragonoverseer;

import android.util.Log;

public class PasswordVerifier {

	public static String verifyPassword(String givenPassword)
	{
		// Density, height and width are joined as text with the width's first digit dropped; for
		// example, 480, 1920 and 1080 give "4801920080" before hashing.
		String pw = Hasher.hash(String.valueOf(StartScreen.screenDensityDpi) +
							String.valueOf(StartScreen.screenHeight) + 
							String.valueOf(StartScreen.screenWidth).substring(1));
    	if (pw.equals(givenPassword)) {
    		return String.valueOf("26ES8dp24rpTzX/xKyR5mpqmBEJvwSWu89i1OehMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAx".substring(39) + 
    				"/jrYQTIzQyvpqHueEr11Uc5UhZdkrG7Ih1lWUMA+wol" + String.valueOf(Integer.parseInt("4") * 7) +
    				"wVGq/+1Gb9j7KltRhP81sP26ES8dp24rpTzX/xKyR5mpqmBEJvwSWu89i1Oeh/J3xIbmuj2ZoKm3JqT4s7kUtmtSnAhG68p8YISZn" +
    				"iuftm3ks9r6hkvry75oeY3USm5kzM97INv9neSGqHrBbLq9G+mQo9fKhML4Ee9YpZ".substring(17) +
    				"zrx1BXpAtTgc7bQNuA2f1K+98RAPoY4FcJxg5RbgGR1nY+dyYmXWRdw8/X1I8FZFIB1DXtHAcFTUFjdOKE1+yE8phEZgnjchaCCioYV0643Vk7KcAfPpnQ7sLHcmWM2wNRWljIFI5FoAaFzY+YQIDAQAB");
    	} else {
    		Log.v("WrongPass", "WRONG PW!");
    		// A mismatch returns an empty string, which callers can test for.
    		return "";
    	}
	}
	
}
