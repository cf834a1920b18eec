package nxd.policy;

/**
 * Settings of the local proxy agent (the policy_nxproxy table): whether it filters, its local DNS
 * server and domain, and the auto-switch domain by which an agent finds out that it is on the
 * local network. This is a singleton class.
 */
public class LocalProxyPolicy {

	private static LocalProxyPolicy instance = null;

	public boolean enableFilter = false;
	public String localDns = "";
	public String localDomain = "";
	public String autoSwitchDomain = "";
	public boolean useAutoSwitch = false;

	private LocalProxyPolicy() {
	}

	public static synchronized LocalProxyPolicy getInstance() {
		if (instance == null) {
			instance = new LocalProxyPolicy();
		}
		return instance;
	}

	// Domains are compared in lower case.
	public void rebuild() {
		// Callers set the public fields and then call rebuild; until then the domains may hold
		// spaces or upper case. localDns is kept as set.
		autoSwitchDomain = autoSwitchDomain.trim().toLowerCase();
		localDomain = localDomain.trim().toLowerCase();
	}

	public String describe() {
		return "LocalProxyPolicy{enableFilter=" + enableFilter + ", localDns=" + localDns + ", localDomain=" + localDomain
				+ ", autoSwitchDomain=" + autoSwitchDomain + ", useAutoSwitch=" + useAutoSwitch + "}";
	}
}
