/*
 * A policy's filter settings: the on/off switch, blocking of IP hosts, a blocked keyword list and
 * the cache TTL.
 */
package nxd.data;

import nxd.util.StringUtil;

/**
 *  Policy CxBlock Data
 */
public class PolicyCxBlockData extends FirstData {

    /**
     * Data
     */
    public boolean enableFilter=false;
    public boolean blockIpHost=false;
    public String blockedKeyword="";
    public int cacheTtl=0;

    @Override
    public void sanitize() {

        // keywords are case insensitive
        blockedKeyword = blockedKeyword.toLowerCase();
        blockedKeyword = StringUtil.limit(blockedKeyword, 6000);

        // Under the 60..3600 bounds, the default 0 comes out as 60.
        cacheTtl = StringUtil.clamp(cacheTtl, 60, 3600);

    }

}
