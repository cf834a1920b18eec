/*
 * Activity counters for one node: requests, blocks, users and client IPs, tied to the node's last
 * access time.
 */
package nxd.data;

import nxd.util.DateUtils;
import nxd.util.StringUtil;

/**
 *  Node Data
 */
public class NodeData extends FirstData {

    /**
     * Data
     */
    public int id=0;
    public String nodeIp="";
    public String atime="";    // YYYYMMDDHHMM
    public int reqCnt=0;
    public int blockCnt=0;
    public int userCnt=0;
    public int cltIpCnt=0;

    public String getAtime() {

        String format = "";
        if (!StringUtil.isEmpty(atime)) {
            // atime in yyyyMMddHHmm form is shown as "MM/dd HH:mm", or as "" when it is empty.
            format = DateUtils.convert("yyyyMMddHHmm", "MM/dd HH:mm", atime);
        }

        return format;
    }

}
