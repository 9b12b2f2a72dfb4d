/*
 * Keeps small text records in files in the app's private storage, each record written as £, a
 * label, its value and a closing £. The read methods load a whole file as one string. The lookups
 * find "£" plus the label and return the text up to the next £. The save methods cut out any
 * existing record for the label and write the whole file back with the new record appended. The
 * methods named for user data do the same work, fixed to userData.txt.
 */
package com.melvirex.dragonoverseer;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileStore {

    public String readUserData(Context context) {
        // Stays empty when the file is missing or cannot be read, so callers get an empty string
        // rather than null.
        String ret = "";

        try {
            InputStream inputStream = context.openFileInput("userData.txt");

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                // readLine strips line terminators, so a multi-line file comes back as its lines
                // joined with no separators.
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return ret;
    }

    /**
     * Reads the same way as readUserData, but from any named file in the app's private files
     * directory.
     */
    public String readFile(Context context, String fileName) {
        String ret = "";

        try {
            InputStream inputStream = context.openFileInput(fileName);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return ret;
    }

    public String getValueFromFile(Context context,String labelName,String fileName) {
        //return contents between £
        String contents="";
        String returnme="";
        String label="£"+labelName;
        contents=readFile(context, fileName);
        if (contents.contains(label)) {
            // For contents "£hp12£" and labelName "hp", the label starts at 0 and startadd becomes
            // 0+1+2=3, just past the label. endadd finds the closing £ at 5, and "12" is returned.
            int startadd=contents.indexOf(label)+1;
            startadd+=labelName.length();
            int endadd=contents.indexOf("£",startadd);
            returnme=contents.substring(startadd,endadd);
        }
        // An absent label, or a missing or unreadable file, gives an empty string.
        return returnme;
    }

    public void saveFile(Context context,String labelName,String value,String fileName) {
        String contents="";
        String label="£"+labelName;
        String order="";
        contents=readFile(context,fileName);
        if (contents.contains(label)) {
            int index=contents.indexOf(label);
            // index2 points just past the £ that closes this record's value. For "£hp12££mp3£" and
            // label "£mp", index is 6 and the next £ after it is at 10. index2 is then 11, so only
            // "£hp12£" is kept.
            int index2=contents.indexOf("£",index+1)+1;
            contents=contents.substring(0,index)+contents.substring(index2);
        }
        // The updated record always goes to the end, so saving an existing label moves it after
        // the others.
        order = contents+label+value+"£";
        writeFile(order, context, fileName);
    }

    public void writeUserData (String data, Context context){
        try
        {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("userData.txt", Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e)
        {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    public void writeFile (String data, Context context, String fileName){
        try
        {
            // MODE_PRIVATE replaces the file's whole contents, which is why the save methods
            // rebuild the full text before writing.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e)
        {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    public String getValue(Context context,String labelName) {
        //return contents between £
        String contents="";
        String returnme="";
        String label="£"+labelName;
        contents=readUserData(context);
        if (contents.contains(label)) {
            // startadd skips the £ and the label name, landing on the first character of the
            // value.
            int startadd=contents.indexOf(label)+1;
            startadd+=labelName.length();
            int endadd=contents.indexOf("£",startadd);
            returnme=contents.substring(startadd,endadd);
        }
        return returnme;
    }

    /**
     * Updates the same way as saveFile, but always in userData.txt.
     */
    public void setStoredValue(Context context,String labelName,String value) {
        String contents="";
        String label="£"+labelName;
        String order="";
        contents=readUserData(context);
        if (contents.contains(label)) {
            int index=contents.indexOf(label);
            int index2=contents.indexOf("£",index+1)+1;
            contents=contents.substring(0,index)+contents.substring(index2);
        }
        order = contents+label+value+"£";
        writeUserData(order, context);
    }

}
