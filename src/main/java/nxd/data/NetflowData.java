/*
 * One traffic flow record: the domain, user, client, the endpoints and ports, the IP protocol
 * number, the size and a running sum. The getters turn the protocol number and the yyyyMMddHHmm
 * stamp into display text.
 */
package nxd.data;

import nxd.util.DateUtils;
import nxd.util.StringUtil;

/**
 *  Netflow Data
 */
public class NetflowData extends FirstData {

    /**
     * Data
     */
    public String ctime="";
    public String domain = "";
    public String user = "";
    public String cltIp = "";
    public String srcIp = "";
    public String dstIp = "";
    public int srcPort = 0;
    public int dstPort = 0;
    public int protocol = 0;
    public long size = 0;
    public long sum = 0;

    /**
     * Maps any IP protocol number to a name. getProtocol repeats the same mapping for this
     * record's own field.
     */
    public String protocol2string(int protocol) {

        String protoName = "Unknown";

        if (protocol == 1) {
            protoName = "ICMP";
        } else if (protocol == 6) {
            protoName = "TCP";
        } else if (protocol == 17) {
            protoName = "UDP";
        }

        return protoName;
    }

    public String getProtocol() {

        String protoName = "Unknown";

        // For example, 6 gives "TCP", and any number other than 1, 6 or 17 gives "Unknown".
        if (protocol == 1) {
            protoName = "ICMP";
        } else if (protocol == 6) {
            protoName = "TCP";
        } else if (protocol == 17) {
            protoName = "UDP";
        }

        return protoName;
    }

    public String getCtime() {

        String format = "";
        if (!StringUtil.isEmpty(ctime)) {
            format = DateUtils.convert("yyyyMMddHHmm", "MM/dd HH:mm", ctime);
        }

        return format;
    }

}
