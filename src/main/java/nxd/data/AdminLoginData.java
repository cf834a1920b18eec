/*
 * Holds the state of one admin login. setType stores the current type and also sets that bit in
 * bsType, so the bitset keeps every type ever passed in.
 */
package nxd.data;

import java.util.BitSet;

/**
 *  Admin Login Data
 */
public class AdminLoginData extends FirstData {

    /**
     * Constants
     */
    public static int TYPE_ADMIN = 20;
    public static int TYPE_REPORT = 21;

    /**
     * Data
     */
    private int type =0;

    public String name="";
    public BitSet bsType = new BitSet();
    public boolean verChkFlag =false;

    public boolean msgChkFlag =false;
    public boolean showPopupFlag=false;

    public void setType(int _type) {
        type=_type;

        bsType.set(type);
    }

    public int getType() {
        return type;
    }

}
