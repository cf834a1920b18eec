package nxd.service;

import nxd.dns.AdapResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reloads what depends on the ldap rows, when ConfigLoader sees the ldap table change.
 */
public class LdapLoader {

	private static LdapLoader instance = null;

	private Logger logger = null;

	private LdapLoader() {
		logger = LoggerFactory.getLogger(getClass());
	}

	public static synchronized LdapLoader getInstance() {
		if (instance == null) {
			instance = new LdapLoader();
		}
		return instance;
	}

	public void reload() {
		logger.info("LdLr, Reloading the AD resolvers from ldap.");
		// This runs on the caller's thread, so the caller waits until the resolvers are rebuilt.
		AdapResolver.getInstance().loadResolvers();
	}
}
