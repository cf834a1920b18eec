package nxd.dns;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;

/**
 * Builds the upstream resolver from the dns_setup values held by ClientState: the valid upstream
 * servers ("ip" or "ip:port"), the timeout in seconds and the load balance flag.
 * This is a singleton class.
 */
public class ResolverFactory {

	private static ResolverFactory instance = null;
	private Logger logger = null;

	private ResolverFactory() {
		logger = LoggerFactory.getLogger(getClass());
	}

	public static synchronized ResolverFactory getInstance() {
		if (instance == null) {
			instance = new ResolverFactory();
		}
		return instance;
	}

	/** A new resolver over the current upstream servers; null if it can't be built. */
	public Resolver getResolver() {
		// Each call builds a new resolver from the current settings. CnameCache only uses it after
		// setResolver().
		ClientState cs = ClientState.getInstance();
		List<String> servers = cs.getValidUpstreamDns();

		try {
			Resolver[] arr = new Resolver[servers.size()];
			for (int i = 0; i < arr.length; i++) {
				// Only "ip:port" (two parts) sets a port; otherwise SimpleResolver's default port
				// 53 applies. A port that isn't a number makes the whole call return null.
				String[] hostPort = servers.get(i).split(":");
				SimpleResolver sr = new SimpleResolver(hostPort[0]);
				if (hostPort.length == 2) {
					sr.setPort(Integer.parseInt(hostPort[1]));
				}
				arr[i] = sr;
			}

			ExtendedResolver resolver = new ExtendedResolver(arr);
			// A timeout of 0 or less keeps ExtendedResolver's own default.
			if (cs.upstreamTimeout > 0) {
				resolver.setTimeout(cs.upstreamTimeout);
			}
			resolver.setLoadBalance(cs.upstreamLoadBalance);

			logger.info("RFgR, Upstream resolver with {}.", servers);
			return resolver;
		} catch (Exception ex) {
			logger.error("RFgR, {}", ex.toString());
			return null;
		}
	}
}
