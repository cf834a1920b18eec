package nxd.dns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.AppConfig;

import nxd.util.IpUtil;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerInfoProvider extends Thread {

    private static ServerInfoProvider instance = null;
    private Logger logger = null;

    private AppConfig config = null;

    /**
     * blockedDomains holds only entries that passed IpUtil.isValidIp, and selectDns shuffles it
     * in place.
     */
    private List<String> blockedDomains = null, blockedArpaDomains = null;
    private String primaryDns = null;
    /**
     * The probe thread writes this without the object lock while selectDns reads it under the
     * lock, hence a concurrent map.
     */
    private Map<String, Boolean> serverStatuses = null;

    private ServerInfoProvider() {
        setName("BlockDomainResolver");
        logger = LoggerFactory.getLogger(getClass());
        config = AppConfig.getInstance();
        blockedDomains = new ArrayList();
        blockedArpaDomains = new ArrayList();
        serverStatuses = new ConcurrentHashMap<>();
    }

    public static ServerInfoProvider getInstance() {
        if (instance == null) {
            instance = new ServerInfoProvider();
        }
        return instance;
    }

    /**
     * The server's basic information for agents (/GBI), as JSON: name, label, host, port, version.
     */
    @SuppressWarnings("unchecked")
    public String getBasicInfo() {
        org.json.simple.JSONObject info = new org.json.simple.JSONObject();
        info.put("name", config.serverName);
        info.put("label", config.serverLabel);
        info.put("host", config.serverHost);
        info.put("port", config.serverPort);
        info.put("version", "4.5.1.7");
        return info.toJSONString();
    }

    public synchronized boolean isBlocked(String name) {
        if (blockedDomains == null) {
            return false;
        }
        
        for (String blocked : blockedDomains) {
            if (blocked.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void setDomains(String domains) {
        blockedDomains.clear();
        blockedArpaDomains.clear();
        
        // Split by comma or whitespace.
        String[] arr = domains.trim().split(",|\\s+");
        
        // The first one is the primary DNS server.
        primaryDns = arr[0];
        
        // primaryDns is taken from arr[0] without this IP check, so it may name a server absent
        // from blockedDomains.
        for (String s : arr) {
            String st = s.trim();
            if (IpUtil.isValidIp(st)) {
                blockedDomains.add(st);
                blockedArpaDomains.add(IpUtil.reverseIp(st) + ".in-addr.arpa");
            }
        }
    }

    public synchronized boolean isBlockedArpa(String query) {
        for (String pattern : blockedArpaDomains) {
            if (pattern.equals(query)) {
                return true;
            }
        }
        return false;
    }

    private boolean isServerUp(String domain) {
        Boolean status = serverStatuses.get(domain);
        // A server with no probe result yet counts as up.
        return status == null || status;
    }

    private void setServerUp(String domain, boolean value) {
        serverStatuses.put(domain, value);
    }

    public synchronized String getPrimaryDns() {
        return primaryDns;
    }

    public synchronized String selectDns() {
        // If we have a DNS server manually set, we'll use it.
        if (StringUtil.isNotEmpty(config.overrideDns)) {
            return config.overrideDns;
        }
        
        // If there's no server set, we'll use 127.0.0.1.
        if (blockedDomains.isEmpty()) {
            return "127.0.0.1";
        }
        
        // With only one server there's nothing to choose from.
        if (blockedDomains.size() == 1) {
            return blockedDomains.get(0);
        }
        
        // Shuffling spreads queries across servers. It reorders the shared list, which is why run
        // reads a copy.
        Collections.shuffle(blockedDomains);
        
        // We'll get the first server once we found one that's up.
        for (String blockedDomain : blockedDomains) {
            if (isServerUp(blockedDomain)) {
                return blockedDomain;
            }
        }

        // If we can't find any server that's up,
        // then we'll use the primary DNS.
        return primaryDns;
    }
    
    /**
     * Copied under the lock so probing never holds the monitor and the shuffle in selectDns cannot
     * reorder the list mid-loop.
     */
    private synchronized String[] copyDomains() {
        return blockedDomains.toArray(new String[] {});
    }

    @Override
    public void run() {
        while(true) {
            // Check every 15 seconds.
            StringUtil.sleep(15000);
            
            String[] domains = copyDomains();
            
            // There's no need to do a health check
            // if there's only one server.
            if (domains.length <= 1) {
                // This matches selectDns, which skips health checks for zero or one server, so
                // probing would have no effect.
                continue;
            }
            
            // Servers are probed on port 80.
            int port = 80;
            
            for (String domain : domains) {
                logger.debug("BDRr, Checking for {}", domain);

                // 100 is the timeout passed to IpUtil.isPortInUseAt. A server that fails once is
                // skipped by selectDns until a later probe succeeds.
                if (IpUtil.isPortInUseAt(domain, port, 100)) {
                    setServerUp(domain, true);
                } else {
                    setServerUp(domain, false);
                }
            }
        }
    }

}
