/*
 * Reads a value from colon-separated text by field name. Each method finds the field, moves to the
 * colon after it and returns the text between that colon and the next; a higher index returns a
 * later slot.
 */
package com.melvirex.dragonoverseer;

public class FieldParser {

	public static String getFieldValue(String rawData, String rawField, int index)
	{
		int startPos = 0;
        int endPos = 0;
        String fieldValue = "";
    	// The first occurrence anywhere counts, even inside a longer name. Example: in
    	// "_USERNAME:Bob:x:" index 0 gives "Bob" and index 1 gives "x"; an absent field or a value
    	// with no closing colon gives "".
    	if (rawData.contains(rawField) && rawData.contains(":")) {
    		startPos = rawData.indexOf(":", rawData.indexOf(rawField)) + 1;
    		if (!rawData.substring(startPos).contains(":"))
    			return "";
    		endPos = rawData.indexOf(":", startPos);
    		// Each pass moves one colon-delimited slot to the right.
    		for (int i=0; i < index; i++) {
    			startPos = endPos + 1;
    			if (!rawData.substring(startPos).contains(":"))
    				return "";
    			endPos = rawData.indexOf(":", startPos);
    		}
    		fieldValue = String.valueOf(rawData.substring(startPos, endPos));
    	}
    	return fieldValue;
	}
	
	public static String getFieldValueUnless(String rawData, String rawField, int index, String unless)
	{
		int startPos = 0;
        int endPos = 0;
        String fieldValue = "";
    	if (rawData.contains(rawField) && rawData.contains(":")) {
    		startPos = rawData.indexOf(":", rawData.indexOf(rawField)) + 1;
    		if (!rawData.substring(startPos).contains(":"))
    			return "";
    		endPos = rawData.indexOf(":", startPos);
    		for (int i=0; i < index; i++) {
    			startPos = endPos + 1;
    			if (!rawData.substring(startPos).contains(":"))
    				return "";
    			endPos = rawData.indexOf(":", startPos);
    		}
    		fieldValue = String.valueOf(rawData.substring(startPos, endPos));
    		// Any value that contains unless is replaced by "".
    		if (fieldValue.contains(unless))
    			fieldValue = "";
    	}
    	return fieldValue;
	}
	
}
