/*
 * Runs as a background thread that periodically resolves each mapped domain name through the
 * shared resolver and stores the resulting address in the session store against the paired
 * address. The run loop ticks once a second, resolving every 60 ticks, or at once when another
 * thread sets the refresh flag through the synchronized accessors.
 */
package nxd.dns;

import nxd.data.SessionManager;

import nxd.util.IpUtil;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Type;

/**
 * Dynamic Domain Mapping
 * 
 * This thread resolves the domain names set for mapping
 * with the upstream DNS server and saves the resulting
 * addresses to a store shared with other threads.
 * So, the refresh flag is accessed through
 * synchronized methods.
 * 
 */
public class DynDomainMapper extends Thread {

    private static DynDomainMapper instance = null;
    private Logger logger = null;

    private SessionManager dynStore = null;
    private Resolver resolver = null;

    private boolean refreshRequested = false;

    private DynDomainMapper() {
        setName("DynDomainMapper");
        logger = LoggerFactory.getLogger(getClass());
        dynStore = SessionManager.getInstance();
        setResolver();
    }

    public static DynDomainMapper getInstance() {
        if (instance == null) {
            instance = new DynDomainMapper();
        }
        return instance;
    }

    /**
     * Can be called again to pick up a new resolver from ResolverFactory; on failure the current
     * resolver stays, which is null if this happens during construction.
     */
    public final void setResolver() {
        try {
            resolver = ResolverFactory.getInstance().getResolver();
        } catch (Exception ex) {
            logger.error("DynDomainMapper.setResolver, {}", ex);
        }
    }

    public synchronized void setRefreshRequested(boolean val) {
        refreshRequested = val;
    }

    public synchronized boolean isRefreshRequested() {
        return refreshRequested;
    }

    /**
     * Each mapping is a pair of {domain, address}; a lookup failure for one domain is logged and
     * the remaining domains are still resolved.
     */
    private void mapDomains() {
        for (String[] pair : dynStore.getMappings()) {
            String domain = pair[0], ip = pair[1];

            try {
                Lookup q = new Lookup(domain);
                q.setResolver(resolver);
                q.run();

                if (q.getResult() == Lookup.SUCCESSFUL) {
                    String newIp = "";
                    Record[] recs = q.getAnswers();

                    if (recs != null && recs.length > 0) {
                        // Only the first answer is used, and only if it is an A record; any other
                        // type leaves newIp empty, so the IP check fails and nothing is saved.
                        if (recs[0].getType() == Type.A) {
                            newIp = recs[0].rdataToString();
                        }
                    }

                    if (IpUtil.isValidIp(newIp)) {
                        logger.debug("DynDomainMapper.mapThem, lookup : {} -> {}, {}", domain, newIp, ip);
                        // Saved as the resolved address first, then the paired address from the
                        // mapping.
                        dynStore.saveMapping(newIp, ip);
                    } else {
                        logger.debug("DynDomainMapper.mapThem, Not a valid IP : {} -> {}, {}", domain, newIp, ip);
                    }
                }
            } catch (Exception ex) {
                logger.error("DynDomainMapper.mapThem, {}", ex.toString());
            }
        }
    }

    @Override
    public void run() {
        // Every 60 seconds.
        int maxCounter = 60, counter = 0;

        while (true) {
            counter++;
            if (counter >= maxCounter) {
                mapDomains();
                counter = 0;
            }

            // A refresh also resets the counter, so the next periodic pass comes 60 ticks after
            // it.
            if (isRefreshRequested()) {
                mapDomains();
                setRefreshRequested(false);
                counter = 0;
            }

            StringUtil.sleep(1000);
        }
    }

}
