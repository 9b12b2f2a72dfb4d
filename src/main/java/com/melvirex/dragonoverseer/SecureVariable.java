/*
 * Holds one int, float, String or boolean beside a guard string, so a later check can tell whether
 * the field changed without going through a setter. Each setter picks a new random salt and hashes
 * the value's text with a fixed suffix and the salt through Hasher. It stores the hash, a colon
 * and the value's text as the guard, then writes the field. The getters return the field, first
 * running checkType with a probability set by their Chance argument. The add methods always check
 * before storing the sum.
 */
package com.melvirex.dragonoverseer;

import android.util.Log;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Always change values through the setters, so that salt, guard and the field stay in step.
 * Writing intValue or the other fields directly makes the next checkType exit.
 */
public class SecureVariable {

    int intValue=0;
    float floatValue=0;
    String stringValue="";
    boolean boolValue=false;
    private int salt=0;
    private String guard="";

    public SecureVariable(float TheValue) {
        this.setFloatValue(TheValue);
    }

    public SecureVariable(int TheValue) {
        this.setInt(TheValue);
    }

    public SecureVariable(boolean TheValue) {
        this.setBoolean(TheValue);
    }

    public SecureVariable(String TheValue) {
        this.setString(TheValue);
    }

    public void setFloatValue(float TheValue) {
        // Truncates toward zero to three decimals before hashing, so guard and field hold the same
        // value: 1.23456 becomes 1.234, and -1.23456 becomes -1.234.
        TheValue = (float)(TheValue*1000 < 0 ? Math.ceil(TheValue*1000) : Math.floor(TheValue*1000))/1000.0f;
        // nextInt(512)+100 gives a salt from 100 to 611.
        salt=random.nextInt(512)+100;
        String theHash
                = Hasher.hash(TheValue+"$DatsiK$5yndrome"+salt);
        guard=theHash+":"+String.valueOf(TheValue);
        this.floatValue=TheValue;
    }

    public void setInt(int TheValue) {
        salt=random.nextInt(512)+100;
        String theHash
                = Hasher.hash(TheValue+"$DatsiK$5yndrome"+salt);
        guard=theHash+":"+String.valueOf(TheValue);
        this.intValue=TheValue;
    }

    public void setBoolean(boolean TheValue) {
        salt=random.nextInt(512)+100;
        String theHash
                = Hasher.hash(TheValue+"$DatsiK$5yndrome"+salt);
        guard=theHash+":"+String.valueOf(TheValue);
        this.boolValue=TheValue;
    }

    public void setString(String TheValue) {
        salt=random.nextInt(512)+100;
        String theHash
                = Hasher.hash(TheValue+"$DatsiK$5yndrome"+salt);
        guard=theHash+":"+String.valueOf(TheValue);
        this.stringValue=TheValue;
    }

    // guard is "<32-char hash>:<value>"; a mismatch ends the process
    public boolean checkType(String Type) {
        // substring(33) is the value text after the hash and colon. The hash is recomputed from
        // that text and the current salt, so changing either one alone fails this test.
        if (guard.startsWith(Hasher.hash(guard.substring(33)+"$DatsiK$5yndrome"+salt))) {
            // Type must name the kind set by the last setter used. An int check on a guard holding
            // "true" makes parseInt throw rather than reach the exit below.
            if (Type.equals("int")) {
                if (Integer.parseInt(guard.substring(33)) == intValue) {
                    return true;
                }
            } else if (Type.equals("float")) {
                if (Float.parseFloat(guard.substring(33)) == floatValue) {
                    return true;
                }
            } else if (Type.equals("String")) {
                if (String.valueOf(guard.substring(33)).equals(String.valueOf(stringValue))) {
                    return true;
                }
            } else if (Type.equals("boolean")) {
                if (Boolean.valueOf(guard.substring(33)) == Boolean.valueOf(boolValue)) {
                    return true;
                }
            }
        }
        // An unrecognised Type string also ends up here. System.exit does not return normally, so
        // no caller ever receives the false below.
        Log.v("VarType SecurityFail:", Type);
        System.exit(1);
        return false;
    }

    /**
     * Field initializers run before any constructor body, so random is set before the constructors
     * call the setters, even though it is declared below them.
     */
    ThreadLocalRandom random = ThreadLocalRandom.current();

    public int getInt(int Chance) {
        // Chance 1 always checks, and a Chance n above 1 checks with probability 1 in n, since
        // nextInt(n) returns 0 to n-1. Zero or a negative Chance never checks.
        if (Chance==1||(Chance>1&&random.nextInt(Chance)==0)) {
            this.checkType("int");
        }
        return intValue;
    }

    public void setFloatValueAgain(float TheValue) {
        this.setFloatValue(TheValue);
    }

    public void setBooleanValueAgain(boolean TheValue) {
        this.setBoolean(TheValue);
    }

    public boolean verifyAgain(String Type) {
        return this.checkType(Type);
    }

    public float getFloat(int Chance) {
        if (Chance==1||(Chance>1&&random.nextInt(Chance)==0)) {
            this.checkType("float");
        }
        return floatValue;
    }

    public void addFloat(float value) {
        // Passes Chance 1, so the current value is always verified before the sum is stored under
        // a fresh salt.
        this.setFloatValueAgain(this.getFloatChecked(1)+value);
    }

    public String getString(int Chance) {
        if (Chance==1||(Chance>1&&random.nextInt(Chance)==0)) {
            this.checkType("String");
        }
        return stringValue;
    }

    public boolean getBoolean(int Chance) {
        if (Chance==1||(Chance>1&&random.nextInt(Chance)==0)) {
            this.checkType("boolean");
        }
        return boolValue;
    }

    public void setIntValueAgain(int TheValue) {
        this.setInt(TheValue);
    }

    public void addInt(int value) {
        this.setIntValueAgain(this.getIntChecked(1)+value);
    }

    /**
     * Behaves exactly like getInt, since verifyAgain only forwards to checkType.
     */
    public int getIntChecked(int Chance) {
        if (Chance==1||(Chance>1&&random.nextInt(Chance)==0)) {
            this.verifyAgain("int");
        }
        return intValue;
    }

    public float getFloatChecked(int Chance) {
        if (Chance==1||(Chance>1&&random.nextInt(Chance)==0)) {
            this.verifyAgain("float");
        }
        return floatValue;
    }

    public boolean getBooleanChecked(int Chance) {
        if (Chance==1||(Chance>1&&random.nextInt(Chance)==0)) {
            this.verifyAgain("boolean");
        }
        return boolValue;
    }

}
