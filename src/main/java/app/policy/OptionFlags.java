/*
 * A singleton that holds an enabled flag and a BitSet of option bits. Each setter sets or clears
 * one fixed bit index.
 */
package app.policy;

import java.util.BitSet;

public class OptionFlags {

    private static OptionFlags instance = null; // singleton instance
    
    // 옵션 비트
    public BitSet options = null;

    // 사용 여부
    public boolean enabled;

    private OptionFlags() {
        // BitSet grows when needed, so setting bit 41 needs no pre-sizing, and bits never set read
        // as false.
        this.options = new BitSet();
        this.enabled = false;
    }


    public static OptionFlags getInstance() {
        if (instance == null) {
            instance = new OptionFlags();
        }
        return instance;
    }

    
    public void setOption1(boolean b) {
        if (b) {
            options.set(1);
        } else {
            options.clear(1);
        }
    }


    public void setOption39(boolean b) {
        if (b) {
            options.set(39);
        } else {
            options.clear(39);
        }
    }


    public void setOption41(boolean b) {
        if (b) {
            options.set(41);
        } else {
            options.clear(41);
        }
    }
}
