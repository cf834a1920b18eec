/*
 * Holds the cluster mode and peer addresses. sanitize rewrites slaveIp into at most five valid
 * IPs, separated by commas.
 */
package nxd.data;

import nxd.util.IpUtil;
import nxd.util.StringUtil;

/**
 *  Cluster Data
 */
public class ClusterData extends FirstData {

    /**
     * Data
     */
    public int clusterMode=0;
    public String masterIp= "";
    public String slaveIp="";

    @Override
    public void sanitize() {

        // replace blanks with comma
        slaveIp = slaveIp.replaceAll("\\s+",",");

        // keep only valid IPs, up to 5
        int cnt = 0;
        String output = "";
        // Blanks have already become commas, so input such as "a b,,c" splits into separate parts,
        // with the empty parts removed by nonEmpty.
        String[] ips = StringUtil.nonEmpty(slaveIp.split(","));
        for(String ip : ips) {

            // Invalid entries are dropped silently and do not count toward the limit.
            if (IpUtil.isValidIp(ip)) {

                if (cnt > 0) {
                    output = output.concat(",");
                }
                output = output.concat(ip);
                cnt++;
            }

            // The check runs after each kept IP, so the loop stops once the fifth valid address is
            // added.
            if (cnt > 4)
                break;
        }

        // assigned sanitized
        slaveIp = output;

    }

}
