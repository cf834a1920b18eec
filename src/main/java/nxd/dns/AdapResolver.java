/*
 * Keeps a list of per-domain DNS resolvers read from the config database and answers which
 * resolver serves a query name. loadResolvers rebuilds the list from rows of ldap_type 1, building
 * one ExtendedResolver per distinct domain from its comma-separated server list, timeout and
 * load-balance flag. getResolver and hasResolver then match query names against each entry's
 * domain or reverse-lookup suffix. The list is shared state guarded by the synchronized methods,
 * so a reload and a lookup never run at once.
 */
package nxd.dns;

import java.util.ArrayList;
import java.util.List;

import app.Database;

import nxd.util.DbConnection;
import nxd.util.IpUtil;
import nxd.util.ResultRow;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Resolver;

public class AdapResolver {

    private static AdapResolver instance = null;
    private Logger logger = null;
    private List<AdapData> adapters = null;

    private AdapResolver() {
        logger = LoggerFactory.getLogger(getClass());
        adapters = new ArrayList();
    }

    public static AdapResolver getInstance() {
        if (instance == null) {
            instance = new AdapResolver();
        }
        return instance;
    }

    /**
     * Exact, case-sensitive match, so only the first row seen for a domain is kept.
     */
    private boolean isDomainLoaded(String domain) {
        for (AdapData adapter : adapters) {
            if (adapter.domain.equals(domain)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void loadResolvers() {
        logger.info("DUlR, Loading resolvers.");
        String query = "select domain, host, dns_ip, dns_timeout, dns_load_balance"
                + " from ldap where ldap_type = 1";
        
        try (DbConnection con = Database.getInstance().getConfigConnection();
                ResultRow rs = con.query(query)) {
            
            // Cleared only after the connection and query succeed, so a failure there leaves the
            // previous list in place.
            adapters.clear();
            
            while (rs.next()) {
                String domain = rs.getString("domain");
                String host = rs.getString("host");
                String dnsIp = rs.getString("dns_ip");
                int dnsTimeout = rs.getInt("dns_timeout");
                boolean dnsLoadBalance = rs.getBoolean("dns_load_balance");
                
                // We won't load a record with blank domain name.
                if (StringUtil.isEmpty(domain)) {
                    logger.info("AdapResolver.loadResolver, Blank domain for {}. We don't need to load it.", host);
                    continue;
                }
                
                if (isDomainLoaded(domain)) {
                    logger.info("AdapResolver.loadResolver,  Domain already loaded, {}", domain);
                    continue;
                }

                try {
                    AdapData dd = new AdapData(this);
                    
                    dd.domain = domain;
                    dd.host = host;
                    dd.dnsIp = dnsIp;
                    dd.dnsTimeout = dnsTimeout;
                    dd.dnsLoadBalance = dnsLoadBalance;
                    
                    String[] dnsIpArr = dd.dnsIp.split(",");
                    
                    ExtendedResolver resolver = new ExtendedResolver(dnsIpArr);
                    resolver.setTimeout(dd.dnsTimeout);
                    resolver.setLoadBalance(dd.dnsLoadBalance);
                    dd.resolver = resolver;
                    
                    if (IpUtil.isValidIp(dd.host)) {
                        String[] octets = dd.host.split("\\.");
                        dd.arpa = String.format(".%s.%s.in-addr.arpa", octets[1], octets[0]);
                    }

                    logger.debug("AdapResolver.loadResolver, dd = {}", dd.toString());
                    adapters.add(dd);
                } catch (Exception ex) {
                    logger.error("AdapResolver.loadResolver, {}", ex.toString());
                }
            }
        }
    }

    /**
     * Entries are tried in load order and the first match wins; null means no entry serves the
     * name.
     */
    public synchronized Resolver getResolver(String domain) {
        for (AdapData dd : adapters) {
            // An empty arpa suffix would match every name, so it only counts when set.
            if (domain.endsWith(dd.domain) || (!dd.arpa.isEmpty() && domain.endsWith(dd.arpa))) {
                return dd.resolver;
            }
        }
        return null;
    }

    public synchronized boolean hasResolver(String domain) {
        return getResolver(domain) != null;
    }

}
