package app;

import java.util.HashMap;
import java.util.Map;

import app.dns.handler.DnsRequest;
import nxd.util.DateUtils;
import nxd.util.StringUtil;

/**
 * This class is to save the count of several statistical values.
 * This is a singleton class.
 */
public class RequestStats {
    /**
     * Created lazily in getInstance without locking, so the first calls should come from one
     * thread or two instances may exist.
     */
    private static RequestStats instance = null;

    private int startTime;
    private int requestCount;    // The total number of requests
    private int blockCount;      // The total number of blocks
    private int malwareCount;    // The total number of malware detections
    private int fwdErrCount;     // The total number of forward errors
    private int cltIpHitCount;   // The total number of client IP hits
    private int userHitCount;    // The total number of user hits
    /**
     * Only the key set is used; values are always null and size() gives the distinct count.
     */
    private Map<String, Object> users;  // The set of distinct users
    private Map<String, Object> cltIps; // The set of distinct client IP addresses
    private Map<String, Object> domains;// The set of distinct domains
    private Map<String, Object> tokenNames;
    private Map<String, Object> testDomains;
    private int domainTestCount;
    private int suspiciousCount; // Requests blocked as suspicious (long name, covert channel, ...)
    private int appLogCount;     // Application logs from agents
    private int proxyLogCount;   // Proxy logs from agents

    /** When creating an instance of this class, zero is given to all the counters */
    private RequestStats() {
        // Uptime is measured from construction, and reset() leaves it alone, so uptime keeps
        // counting across resets.
        startTime = DateUtils.currentSeconds();

        users = new HashMap<>();
        cltIps = new HashMap<>();
        domains = new HashMap<>();
        tokenNames = new HashMap<>();
        testDomains = new HashMap<>();
    }

    /** This class is a singleton and this returns the instance */
    public static RequestStats getInstance() {
        if (instance == null)
            instance = new RequestStats();
        return instance;
    }

    /**
     * fwdErrCount is not cleared here; it has its own resetFwdErr() and survives this reset.
     */
    public synchronized void reset() {
        requestCount  = 0;
        blockCount    = 0;
        malwareCount  = 0;
        cltIpHitCount = 0;
        userHitCount  = 0;

        users.clear();
        cltIps.clear();
        domains.clear();
        tokenNames.clear();
        testDomains.clear();

        domainTestCount = 0;
        suspiciousCount = 0;
        appLogCount = 0;
        proxyLogCount = 0;
    }

    /**
     * Adds various counters when a request is logged.
     *
     * @param req a DnsRequest object containing all the necessary information.
     */
    public synchronized void recordRequest(DnsRequest req) {
        requestCount++;

        if (req.blocked)
            blockCount++;

        // Distinct values are kept as map keys, so a repeated domain, user, IP or token adds
        // nothing to the counts.
        domains.put(req.domain, null);

        // Save unique users
        String user = req.user.name;
        if (req.hasRealUname())
            user = req.getRealUname();

        if (!user.equals(req.clientIp))
            users.put(user, null);

        cltIps.put(req.clientIp, null);
        // Empty or null token names and test domains are skipped, so they never add to their
        // distinct counts.
        String tokenName = req.getTokenName();
        if (StringUtil.isNotEmpty(tokenName))
            tokenNames.put(tokenName, null);
        if (StringUtil.isNotEmpty(req.testDomain))
            testDomains.put(req.testDomain, null);
    }

    /** Increases the counts of malware detections */
    public synchronized void countMalware() {
        // Every malware, client IP or user hit also counts as a block, so the block count is at
        // least the sum of these three.
        blockCount++;
        malwareCount++;
    }

    /** Increases the counts of client IP hits */
    public synchronized void countCltIpHit() {
        blockCount++;
        cltIpHitCount++;
    }

    /** Increases the counts of user hits */
    public synchronized void countUserHit() {
        blockCount++;
        userHitCount++;
    }

    // Getters
    /** Returns request count and block count */
    public synchronized int getRequestCount() {
        return requestCount;
    }
    public synchronized int getBlockCount()   {
        return blockCount;
    }

    /** Returns unique user, client IP, domain counts */
    public synchronized int getUserCount() {
        return users.size();
    }
    public synchronized int getCltIpCount() {
        return cltIps.size();
    }
    public synchronized int getDomainCount(){
        return domains.size();
    }
    public synchronized int getTokenNameCount() {
        return tokenNames.size();
    }
    public synchronized int getTestDomainCount() {
        return testDomains.size();
    }
    /**
     * Seconds since construction, e.g. started at 1000 and now 4600 gives 3600.
     */
    public synchronized int getUptime() {
        return DateUtils.currentSeconds() - startTime;
    }
    public synchronized int getMalwareCount() {return malwareCount; }
    public synchronized int getCltIpHitCount() {return cltIpHitCount; }
    public synchronized int getUserHitCount() {return userHitCount; }
    public synchronized void countFwdErr() {
        // Capped at 1000, so repeated forward failures cannot grow the count without bound; it
        // stays 1000 until resetFwdErr().
        if (fwdErrCount >= 1000)
            return;
        fwdErrCount++;
    }
    public synchronized void resetFwdErr() {
        fwdErrCount = 0;
    }
    public synchronized int getFwdErrCount() {
        return fwdErrCount;
    }
    public synchronized void countDomainTest() {
        domainTestCount++;
    }
    public synchronized int getDomainTestCount() {
        return domainTestCount;
    }
    public synchronized void countSuspicious() {
        suspiciousCount++;
    }
    public synchronized void countAppLog() {
        appLogCount++;
    }
    public synchronized void countProxyLog() {
        proxyLogCount++;
    }

    /** Returns all the stat values */
    @Override
    public synchronized String toString() {
        return String.format("reqCnt = %s, blockCnt = %s, domainCnt = %s, userCnt = %s, tokenNameCnt = %s, cltIpCnt = %s, malwareCnt = %s, fwdErrCnt = %s, domainTestCnt = %s, suspiciousCnt = %s, appLogCnt = %s, proxyLogCnt = %s"
                , requestCount, blockCount, domains.size(), users.size(), tokenNames.size(), cltIps.size(), malwareCount, fwdErrCount, domainTestCount, suspiciousCount, appLogCount, proxyLogCount);
    }
}
