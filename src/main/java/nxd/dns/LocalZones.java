/*
 * Holds one resolver for names under configured local domains and returns it only for matching
 * queries. Servers, timeout, load-balance flag and domain list come from ClientState;
 * createResolver builds them when local DNS is enabled and can be called again to rebuild, while
 * isLocalDomain checks the enabled flag on each call.
 */
package nxd.dns;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;

public class LocalZones {

    private static LocalZones instance = null;
    private Logger logger = null;

    private ClientState dnsSetup = null;
    private ExtendedResolver resolver = null;
    private String[] localDomains = null;

    private LocalZones() {
        logger = LoggerFactory.getLogger(getClass());
        dnsSetup = ClientState.getInstance();
        if (dnsSetup.useLocalDns) {
            createResolver();
        }
    }

    public static LocalZones getInstance() {
        if (instance == null) {
            instance = new LocalZones();
        }
        return instance;
    }

    /**
     * Returns without change when local DNS is off, so a previously built resolver and domain list
     * stay in memory.
     */
    public final synchronized void createResolver() {
        if (!dnsSetup.useLocalDns) {
            return;
        }

        try {
            // Each comma-separated server is trimmed before SimpleResolver resolves it.
            String[] arr = dnsSetup.localDns.split(",");
            Resolver[] resolvers = new Resolver[arr.length];
            for (int i = 0; i < arr.length; i++) {
                arr[i] = arr[i].trim();
                // "ip" or "ip:port", as for the upstream servers.
                String[] hostPort = arr[i].split(":");
                SimpleResolver sr = new SimpleResolver(hostPort[0]);
                if (hostPort.length == 2) {
                    sr.setPort(Integer.parseInt(hostPort[1]));
                }
                resolvers[i] = sr;
            }

            resolver = new ExtendedResolver(resolvers);
            resolver.setTimeout(dnsSetup.localTimeout);
            resolver.setLoadBalance(dnsSetup.localLoadBalance);

            // Spaces around commas are dropped, so " lan , corp " yields ["lan", "corp"].
            localDomains = dnsSetup.localDomain.trim().split("\\s*,\\s*");

            logger.info("LRsR, Created a resolver with {}", Arrays.toString(arr));
            logger.info("LRsR, Local domain = {}", Arrays.toString(localDomains));
        } catch (Exception ex) {
            logger.error("LRsR, {}", ex.toString());
        }
    }

    public boolean isLocalDomain(String query) {
        if (!dnsSetup.useLocalDns || localDomains == null) {
            return false;
        }

        for (String domain : localDomains) {
            if (query.endsWith(domain)) {
                return true;
            }
        }

        return false;
    }

    public synchronized Resolver getResolver(String query) {
        if (isLocalDomain(query)) {
            return resolver;
        }
        return null;
    }

}
