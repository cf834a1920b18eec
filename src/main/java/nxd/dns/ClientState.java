package nxd.dns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import nxd.dao.ParamTest;

import nxd.util.IpUtil;
import nxd.util.StringUtil;

/**
 * A singleton class to hold all DNS-related settings and options.
 * 
 */
public class ClientState {

    private static ClientState instance = null;
    
    /**
     * Always three slots, since commitPending indexes 0 to 2 on both this and
     * pendingUpstreamDnsArr.
     */
    public String[] upstreamDnsArr = null;
    public int upstreamTimeout = 0;
    public boolean upstreamLoadBalance = false;
    
    // Number of slots to remember.
    public int respCacheSize = 200000;
    
    // Whether to use persistent cache instead of in-memory cache.
    public boolean usePersistentCache = false;
    
    public boolean useNegativeCache = false;
    public boolean minimalResponses = false;
    
    public String localDns = "", localDomain = "";
    public int localTimeout = 0;
    public boolean localLoadBalance = false, useLocalDns = false;
    
    // Dynamic DNS Support.
    public String dynamicDnsDomain = "";
    public int dynamicDnsTtl = 0;
    public boolean enableDynamicDns = false;
    
    public String[] pendingUpstreamDnsArr = null;
    public int pendingUpstreamTimeout = 0;
    public boolean pendingUpstreamLoadBalance = false;
    
    // A record.
    public static final int TYPE_A = 1;
    // NS record.
    public static final int TYPE_NS = 2;

    // For DNS-over-HTTPS
    // 1 = Cloudflare DNS
    // other = Google DNS
    public int httpsDnsType = 1;
    public int httpsDnsTimeout = 6;
    public boolean failsafeWithUdp53 = false, useHttpsDns = false;
    
    // Minimum Cache TTL.
    public int minCacheTtl = 0;
    // Cache TTL for blocked hostnames.
    public int blockCacheTtl = 0;
    
    public boolean dropAttackRequestByDomain = false, dropAttackRequestByIp = false;
    public boolean dropHostnameWithoutDomain = false, dropPtrForPrivateIp = false;
    public boolean allowPtrForServerIp = false;
    
    // For filtering of request types.
    public BitSet blockedRequestType = null;
    
    // Set to true if we find at least one public DNS server.
    private boolean publicUpstreamFound = false;

    // Bit length for request type.
    private final int bitSetSize = 512;

    private ClientState() {
        upstreamDnsArr = new String[] {"", "", ""};
        pendingUpstreamDnsArr = new String[] {"", "", ""};
        // 512 is only the initial capacity, and BitSet grows if a higher type is set.
        blockedRequestType = new BitSet(bitSetSize);
    }

    public static ClientState getInstance() {
        if (instance == null) {
            instance = new ClientState();
        }
        return instance;
    }

    /**
     * Builds a fresh set and swaps the reference at the end, so readers never see a half-built
     * filter. blockTypes must not be null because it is split unconditionally.
     */
    public void applyRequestTypeFilter(String allowType, String blockTypes) {
        // Create a new empty 512 bitset.
        BitSet bb = new BitSet(bitSetSize);

        if (StringUtil.isEmpty(allowType) && StringUtil.isEmpty(blockTypes)) {
            // Set everything to false.
            bb.set(0, 511, false);
        }

        String[] arr = blockTypes.split(",");
        for (String s : arr) {
            bb.set(StringUtil.toInt(s));
        }

        // Example: allowType "1,28" sets bits 1 and 28 in dd. The flip then leaves every bit from
        // 0 to 510 set except those two, and they are OR-ed in as blocked. The flip's end is
        // exclusive, so bit 511 comes only from blockTypes.
        if (StringUtil.isNotEmpty(allowType)) {
            arr = allowType.split(",");
            BitSet dd = new BitSet(bitSetSize);
            
            // Set everything to false.
            dd.set(0, 511, false);
            
            for (String s : arr) {
                // Mark each allowed type.
                dd.set(StringUtil.toInt(s));
            }
            
            // Flip bits 0-510 so every type not allowed becomes set.
            dd.flip(0, 511);
            
            // Apply OR operation to the main bitset.
            bb.or(dd);
            
            // Set the zero bit to false.
            bb.set(0, false);
        }

        // TYPE_A is never blocked.
        bb.set(TYPE_A, false);
        
        blockedRequestType = bb;
    }

    public boolean isRequestTypeBlocked(int type) {
        // Types at or above the set's length return false, and a negative type throws
        // IndexOutOfBoundsException.
        return blockedRequestType.get(type);
    }

    /**
     * Apply the pending upstream setup if it is changed.
     * 
     * @return 
     *      True if at least one of the setup is changed.
     */
    public boolean commitPending() {
        // Each live slot in upstreamDnsArr must be non-null, because equals is called on it.
        boolean changed = false;

        for (int i = 0; i < 3; i++) {
            if (!upstreamDnsArr[i].equals(pendingUpstreamDnsArr[i])) {
                upstreamDnsArr[i] = pendingUpstreamDnsArr[i];
                changed = true;
            }
        }

        if (upstreamTimeout != pendingUpstreamTimeout) {
            upstreamTimeout = pendingUpstreamTimeout;
            changed = true;
        }

        if (upstreamLoadBalance != pendingUpstreamLoadBalance) {
            upstreamLoadBalance = pendingUpstreamLoadBalance;
            changed = true;
        }

        return changed;
    }

    /**
     * Only non-blank entries that pass ParamTest are kept, in slot order. The result is never
     * empty.
     */
    public List<String> getValidUpstreamDns() {
        List<String> validArr = new ArrayList<>();

        for (String item : upstreamDnsArr) {
            if (StringUtil.isNotEmpty(item) && ParamTest.isValidUpstreamDnsServer(item)) {
                validArr.add(item);
            }
        }

        // Default to Google Public DNS.
        if (validArr.isEmpty()) {
            validArr.add("8.8.8.8");
        }

        return validArr;
    }

    /**
     * Only ever sets the flag to true, so a later call with no public server leaves an earlier
     * true in place.
     */
    public void checkPublicUpstream() {
        List<String> dnsArr = getValidUpstreamDns();
        for (String dns : dnsArr) {
            if (IpUtil.isPublicIp(dns)) {
                publicUpstreamFound = true;
                break;
            }
        }
    }

    public boolean canUseHttpsDns() {
        return (useHttpsDns && publicUpstreamFound);
    }

    // A public upstream can't answer PTR queries for private addresses.
    public boolean forwardPrivatePtr() {
        return !publicUpstreamFound;
    }

    @Override
    public String toString() {
        return "DnsSetup{"
                + "upstreamDnsArr=" + Arrays.toString(upstreamDnsArr)
                + ", upstreamTimeout=" + upstreamTimeout
                + ", upstreamLoadBalance=" + upstreamLoadBalance
                + ", respCacheSize=" + respCacheSize
                + ", usePersistentCache=" + usePersistentCache
                + ", useNegativeCache=" + useNegativeCache
                + ", minimalResponses=" + minimalResponses
                + ", localDns=" + localDns
                + ", localDomain=" + localDomain
                + ", localTimeout=" + localTimeout
                + ", localLoadBalance=" + localLoadBalance
                + ", useLocalDns=" + useLocalDns
                + ", dynamicDnsDomain=" + dynamicDnsDomain
                + ", dynamicDnsTtl=" + dynamicDnsTtl
                + ", enableDynamicDns=" + enableDynamicDns
                + ", dropAttackRequestByDomain=" + dropAttackRequestByDomain
                + ", dropAttackRequestByIp=" + dropAttackRequestByIp
                + ", dropHostnameWithoutDomain=" + dropHostnameWithoutDomain
                + ", dropPtrForPrivateIp=" + dropPtrForPrivateIp
                + ", allowPtrForServerIp=" + allowPtrForServerIp
                + ", httpsDnsType=" + httpsDnsType
                + ", httpsDnsTimeout=" + httpsDnsTimeout
                + ", failsafeWithUdp53=" + failsafeWithUdp53
                + ", useHttpsDns=" + useHttpsDns
                + ", minCacheTtl=" + minCacheTtl
                + ", blockCacheTtl=" + blockCacheTtl
                + ", blockedRequestType=" + blockedRequestType
                + '}';
    }

}
