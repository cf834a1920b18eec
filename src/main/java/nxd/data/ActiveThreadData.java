package nxd.data;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *  Active Thread Data: the single blocklist_thread row, the marker of a block-list merge in progress.
 */
public class ActiveThreadData {

    /**
     * Data
     */
    public String url = "";
    public int stime = 0;      // epoch seconds
    public int lineCnt = 0;

    /**
     * Shows stime (epoch seconds) as yyyy/MM/dd HH:mm:ss.
     */
    public String getStime() {
        // 1000L makes the product a long; stime * 1000 as an int overflows past about 2.1 million
        // seconds. Uses the default time zone.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(stime * 1000L));
    }

}
