/*
 * One blocklist source URL with its category, priority and the counters for merges and last file
 * size. sanitize caps the URL and bounds the numeric fields.
 */
package nxd.data;

import nxd.util.StringUtil;

/**
 *  Blocklist Data
 *
 * Use sanitize() to clean data input.
 */
public class BlocklistData extends FirstData {

    /**
     * Data
     */
    public int id=0;
    public String url="";
    public int categoryId=0;
    public String categoryName="";
    public int mergeCnt=0;
    public long lastFileSize=0;

    public int priority=0;

    @Override
    public void sanitize() {

        url = StringUtil.limit(url, 256);

        // Under the 1..99 bounds, the default category 0 is raised to 1.
        categoryId = StringUtil.clamp(categoryId, 1, 99);

        priority = StringUtil.clamp(priority, -1, 1000);

    }

}
