package nxd.data;

import nxd.util.IpUtil;
import nxd.util.StringUtil;

/**
 *  Dns Setup Data
 */
public class DnsSetupData extends FirstData {

    /**
     * Data
     */
    public String upstreamDns1="";
    public String upstreamDns2="";
    public String upstreamDns3="";
    public int upstreamTimeout=0;
    public boolean upstreamLoadBalance=true;
    public int cltCacheTtl=0;
    public int respCacheSize=0;
    public boolean usePersistentCache=false;
    public boolean useNegativeCache=false;
    public boolean minimalResponses=false;
    public String localDns="";
    public String localDomain="";
    public int localTimeout=0;
    public boolean localLoadBalance=true;
    public boolean useLocalDns=false;
    public String dynamicDnsDomain=""; // example.com
    public int dynamicDnsTtl=0; // 60 to 86400 (1 day)
    public boolean enableDynamicDns=false;
    public int inMemoryCacheSize=0;
    public int persistentCacheSize=0;
    public int negativeCacheSize=0;
    public int minCacheTtl=0;
    public int blockCacheTtl=60;

    public int httpsDnsType=1;
    public int httpsDnsTimeout=6; // default is 6
    public boolean failsafeWithUdp53=false;
    public boolean useHttpsDns=false;

    public boolean dropAttackRequestByDomain=false;
    public boolean dropAttackRequestByIp=false;
    public boolean dropHostnameWithoutDomain=false;
    public boolean dropPtrForPrivateIp=false;
    public boolean allowPtrForServerIp=false;
    public String allowedRequestType="";
    public String blockedRequestType="";

    /**
     * Sanitize input
     */
    @Override
    public void sanitize() {

        upstreamTimeout = StringUtil.clamp(upstreamTimeout, 1, 20);
        // The response cache is held to 100000..10000000, so the default 0 becomes 100000; the
        // other cache sizes pass through.
        respCacheSize = StringUtil.clamp(respCacheSize, 100000, 10000000);

        minCacheTtl = StringUtil.clamp(minCacheTtl, 0, 3600);
        blockCacheTtl = StringUtil.clamp(blockCacheTtl, 0, 3600);

        localDns = StringUtil.limit(localDns, 256).toLowerCase();
        // Spaces are removed before splitting, so "a, b" gives two entries.
        localDns = localDns.replaceAll("\\s+", "");    // no white space allowed
        int cnt = 0;
        String output = "";
        String[] ips = StringUtil.nonEmpty(localDns.split(","));
        for(String ip : ips) {

            // keep only valid IPs, up to 3
            if (IpUtil.isValidIp(ip)) {
                if (cnt > 0) {
                    output = output.concat(",");
                }
                output = output.concat(ip);
                cnt++;
            }
            // Stops once three valid IPs are kept; invalid entries are dropped and do not count.
            if (cnt >= 3)
                break;
        }
        localDns = output;

        localDomain = StringUtil.limit(localDomain, 256).toLowerCase();
        localDomain = localDomain.replaceAll("\\s+", "");    // no white space allowed
        cnt = 0;
        output = "";
        ips = StringUtil.nonEmpty(localDomain.split(","));
        // Entries are not checked as domains; only a leading "." or "*." is stripped, so
        // "*.example.com" keeps "example.com".
        for(String domain : ips) {

            // strip leading "." or "*."
            domain = domain.trim().replaceFirst("^\\.|^\\*\\.", "");
            // An entry that was only "." or "*." is empty now and is skipped without counting.
            if (StringUtil.isEmpty(domain)) {
                continue;
            }

            // keep up to 8 domains
            if (cnt > 0) {
                output = output.concat(",");
            }
            output = output.concat(domain);
            cnt++;
            // At most eight domains are kept.
            if (cnt >= 8)
                break;
        }
        localDomain = output;
        localTimeout = StringUtil.clamp(localTimeout, 1, 20);

        // both local DNS and local DNS domain
        if (StringUtil.isEmpty(localDns) || StringUtil.isEmpty(localDomain)) {
            // Local DNS needs both a server and a domain left after filtering; otherwise it is
            // turned off.
            useLocalDns = false;
        }

        // check dynamic DNS related
        dynamicDnsDomain = StringUtil.limit(dynamicDnsDomain, 256).toLowerCase();
        // Only the first entry survives: commas become spaces and everything from the first space
        // on is cut, so "a.com,b.com" gives "a.com".
        dynamicDnsDomain = dynamicDnsDomain.replaceAll(",", " ").trim();    // replace commas with spaces
        dynamicDnsDomain = dynamicDnsDomain.replaceAll("\\s+.*$", "");   // cut after space
        // remove trailing periods
        dynamicDnsDomain = dynamicDnsDomain.replaceAll("\\.+$", "").trim();
        // must have 1 dot for domain name
        if (dynamicDnsDomain.indexOf('.') == -1) {
            // A name with no dot, such as "localhost", is cleared, which also turns dynamic DNS
            // off below.
            dynamicDnsDomain = "";
        }

        // if domain is empty string (due to sanitization) dont enable dynamic DNS
        if (StringUtil.isEmpty(dynamicDnsDomain)) {
            enableDynamicDns = false;
        }
        // The TTL is held to 60..86400 even while dynamic DNS is off.
        dynamicDnsTtl = StringUtil.clamp(dynamicDnsTtl, 60, 86400);

        // https dns related
        httpsDnsType = StringUtil.clamp(httpsDnsType, 1, 2);
        httpsDnsTimeout = StringUtil.clamp(httpsDnsTimeout, 1, 20);

        // request type : only DIGITS, COMMAS allowed
        allowedRequestType = StringUtil.limit(allowedRequestType, 1024).toLowerCase();
        blockedRequestType = StringUtil.limit(blockedRequestType, 1024).toLowerCase();

        // Every run of non-digits becomes one comma, so "1, a 28;;33" gives "1,28,33".
        allowedRequestType = allowedRequestType.replaceAll("\\D+"," ").trim().
                replaceAll("\\s+",","); // non digit with space then to comma
        blockedRequestType = blockedRequestType.replaceAll("\\D+"," ").trim().
                replaceAll("\\s+",","); // non digit with space then to comma

    }

}
