/*
 * Keeps the server's run-time settings in one shared instance. The constructor calls reload(),
 * which reads the settings file and passes each key through get, getInt or getBool. These fall
 * back to the field's current value, so the initializers act as defaults on the first read, and
 * earlier values survive a later read that lacks the key. Fields that reload() never assigns keep
 * their initial values until other code sets them. The domain predicates compare a queried name,
 * ignoring case, with those externally set fields.
 */
package app;

import java.util.List;
import java.util.Properties;

import nxd.data.FreeTimeTable;
import nxd.util.FileUtil;

/**
 * Run-time settings. The fields at the top come from the settings file (AppConfig2.configFile) and
 * are read before any database exists; reload() reads the file again. The fields below them are
 * filled from the config database by ConfigLoader.
 * This is a singleton class.
 */
public class AppConfig {

	/**
	 * Created on the first getInstance() call under the class lock, then shared by every caller.
	 */
	private static AppConfig instance = null;

	// From the settings file.
	public boolean isMasterNode = false;
	public boolean isSlaveNode = false;
	// True on a master and on a slave, false when running stand alone.
	public boolean clusterEnabled = false;
	public String masterHost = "127.0.0.1";
	public int masterPort = 19004;
	public int masterDbPort = 9092;
	public int localPort = 19002;
	public int loginPort = 19003;
	/**
	 * Filled from the comma-separated cluster_slaves value, and an empty array when that key is
	 * missing or blank.
	 */
	public String[] clusterSlaves = new String[0];

	public int udpPort = 5353;
	public String bindAddress = "0.0.0.0";
	/**
	 * Private, but reassigned by each reload(); other code reads it through getNxServer().
	 */
	private String nxServer = "127.0.0.1";
	public int nxPort = 5353;

	public boolean tomcatEnabled = true;
	public int httpPort = 8080;
	public int httpsPort = 8443;
	public boolean port443Enabled = false;
	public boolean tlsEnabled = false;
	public int tlsPort = 8853;
	private String keystorePath = "";
	private String keystorePassword = "";

	public int tcpDbPort = 9092;
	private String tcpAllowedIp = "";

	public int requestQueueSize = 10000;
	public int resolverThreadCount = 20;
	public int queueDropThreshold = 5000;

	// 3 Zvelo, 4 Komodia, 5 Jahaslist, 8 Globlist (free).
	public int blacklistType = 8;
	/**
	 * reload() does not read this, so it stays "category_system" unless other code assigns it.
	 */
	public String categoryTable = "category_system";

	public String serverName = "";
	public String serverHost = "127.0.0.1";
	public String serverLabel = "";
	public int serverPort = 5353;
	public String overrideDns = "";

	public String reportUrl = "";
	public String recatUrl = "";
	public String versionCheckUrl = "";
	public String updateHost = "";
	public String userId = "";
	public int clientId = 0;

	public int ldapMode = 0;
	public int ldapPageSize = 500;

	/**
	 * Has no key of its own: reload() sets it true exactly when dump_domain is non-empty after
	 * trimming.
	 */
	public boolean dumpEnabled = false;
	public String dumpDomain = "";
	public boolean dumpOnLoad = false;
	public boolean skipLoad = false;
	public boolean forceRecat = false;
	public boolean bandwidthEnabled = true;
	public boolean exactCategoryMatch = false;
	public int adCategoryId = 0;

	// From the config database (ConfigLoader).
	public String logonDomain = "";
	public String logoffDomain = "";
	public boolean useVxlogon = false;

	public int radiusAcctPort = 1813;
	public String radiusSharedSecret = "";
	public boolean radiusEnableLogout = false;
	public boolean useRadius = false;
	public String radiusLocalDomain = "";
	public int radiusGrpId = 0;
	public boolean radiusAddNew = false;
	public String[] radiusLocalDomains = new String[0];

	public int cxlogonGrpId = 0;
	public boolean cxlogonAddNew = false;

	public String blockRediIp = "";
	public boolean silentBlock = false;
	public String loginDomain = "";
	public String logoutDomain = "";
	public boolean loginEnabled = false;
	public boolean disableLoginRedirection = false;
	public int loginSessionTtl = 0;
	public String syslogHost = "";
	public int syslogPort = 514;
	public boolean exportBlockedOnly = false;
	public boolean fromEachNode = false;
	public boolean syslogJson = false;
	public boolean remoteLogging = false;
	public String netflowIp = "";
	public int netflowPort = 2055;
	public boolean useNetflow = false;
	public int autoBackupDays = 0;
	public String adminDomain = "";
	public int logRetentionDays = 0;
	public String installTime = "";

	public String adminPw = "";
	public String password = "";

	/**
	 * Stays null until other code assigns a list, so readers must allow for null.
	 */
	public List<FreeTimeTable.Window> freeTimeSet = null;
	public boolean freeTime = false;

	/**
	 * Private, so getInstance() is the only way to create one, and the settings file is first read
	 * here. Reading AppConfig2.configFile runs AppConfig2's static initializer first, so the path
	 * is set by then.
	 */
	private AppConfig() {
		reload();
	}

	public static synchronized AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig();
		}
		return instance;
	}

	/**
	 * Reads the settings file again. A missing file or key keeps the current value.
	 */
	public synchronized void reload() {
		Properties p = FileUtil.loadProperties(AppConfig2.configFile);

		// Compared case-sensitively after trimming, so "Master" or any other value gives
		// standalone. Unlike most keys, a missing node_role resets both flags instead of keeping
		// them.
		String role = p.getProperty("node_role", "standalone").trim();
		isMasterNode = role.equals("master");
		isSlaveNode = role.equals("slave");
		clusterEnabled = isMasterNode || isSlaveNode;
		masterHost = get(p, "master_host", masterHost);
		masterPort = getInt(p, "master_port", masterPort);
		masterDbPort = getInt(p, "master_db_port", masterDbPort);
		localPort = getInt(p, "local_port", localPort);
		loginPort = getInt(p, "login_port", loginPort);
		// The fallback is "" rather than the current list, so a reload without the key empties
		// clusterSlaves. The split pattern drops spaces around commas, so "a , b,c" gives three
		// names. A trailing comma adds nothing, because split drops trailing empty strings.
		String slaves = get(p, "cluster_slaves", "");
		clusterSlaves = slaves.isEmpty() ? new String[0] : slaves.split("\\s*,\\s*");

		udpPort = getInt(p, "udp_port", udpPort);
		bindAddress = get(p, "bind_address", bindAddress);
		nxServer = get(p, "nx_server", nxServer);
		nxPort = getInt(p, "nx_port", nxPort);

		tomcatEnabled = getBool(p, "tomcat_enabled", tomcatEnabled);
		httpPort = getInt(p, "http_port", httpPort);
		httpsPort = getInt(p, "https_port", httpsPort);
		port443Enabled = getBool(p, "port443_enabled", port443Enabled);
		tlsEnabled = getBool(p, "tls_enabled", tlsEnabled);
		tlsPort = getInt(p, "tls_port", tlsPort);
		// A relative value such as "conf/keys.jks" becomes homeDir + "/conf/keys.jks"; an absolute
		// or empty value is kept as it is.
		keystorePath = AppConfig2.toHomePath(get(p, "keystore_path", keystorePath));
		keystorePassword = get(p, "keystore_password", keystorePassword);

		tcpDbPort = getInt(p, "tcp_db_port", tcpDbPort);
		tcpAllowedIp = get(p, "tcp_allowed_ip", tcpAllowedIp);

		requestQueueSize = getInt(p, "request_queue_size", requestQueueSize);
		resolverThreadCount = getInt(p, "resolver_thread_count", resolverThreadCount);
		queueDropThreshold = getInt(p, "queue_drop_threshold", queueDropThreshold);

		// When blacklist_type is present, it overwrites any value set through setBlacklistType().
		blacklistType = getInt(p, "blacklist_type", blacklistType);

		serverName = get(p, "server_name", serverName);
		serverHost = get(p, "server_host", serverHost);
		serverLabel = get(p, "server_label", serverLabel);
		serverPort = getInt(p, "server_port", serverPort);
		overrideDns = get(p, "override_dns", overrideDns);

		reportUrl = get(p, "report_url", reportUrl);
		recatUrl = get(p, "recat_url", recatUrl);
		versionCheckUrl = get(p, "version_check_url", versionCheckUrl);
		updateHost = get(p, "update_host", updateHost);
		userId = get(p, "user_id", userId);
		clientId = getInt(p, "client_id", clientId);

		ldapMode = getInt(p, "ldap_mode", ldapMode);
		ldapPageSize = getInt(p, "ldap_page_size", ldapPageSize);

		dumpDomain = get(p, "dump_domain", dumpDomain);
		dumpEnabled = !dumpDomain.isEmpty();
	}

	/**
	 * Only an absent key falls back to def; a key present with an empty value yields "".
	 */
	private static String get(Properties p, String key, String def) {
		String v = p.getProperty(key);
		return v == null ? def : v.trim();
	}

	/**
	 * The default goes to text and back, so one parse path serves both cases. A value of "abc", ""
	 * or one beyond int range such as "99999999999" throws NumberFormatException and returns def,
	 * while " 8080 " parses to 8080 after trimming.
	 */
	private static int getInt(Properties p, String key, int def) {
		try {
			return Integer.parseInt(get(p, key, def + ""));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Boolean.parseBoolean is true only for "true" in any case, so "yes" or "1" gives false, not
	 * the default.
	 */
	private static boolean getBool(Properties p, String key, boolean def) {
		return Boolean.parseBoolean(get(p, key, def + ""));
	}

	/**
	 * Sets the blacklist type for this run; the settings file is left as it is.
	 */
	public void setBlacklistType(int blacklistType) {
		// Not synchronized with reload(), and the value lasts only until a reload finds
		// blacklist_type in the file.
		this.blacklistType = blacklistType;
	}

	public String getNxServer() {
		return nxServer;
	}

	public String getKeystorePath() {
		return keystorePath;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}

	public String getTcpAllowedIp() {
		return tcpAllowedIp;
	}

	public String getWebappDir() {
		return AppConfig2.webappDir;
	}

	/**
	 * Returns false whenever loginDomain is empty, even for an empty domain. A null domain throws
	 * NullPointerException, because equalsIgnoreCase is called on it.
	 */
	public boolean isLoginDomain(String domain) {
		return !loginDomain.isEmpty() && domain.equalsIgnoreCase(loginDomain);
	}

	public boolean isLogoutDomain(String domain) {
		return !logoutDomain.isEmpty() && domain.equalsIgnoreCase(logoutDomain);
	}

	public boolean isAdminDomain(String domain) {
		return !adminDomain.isEmpty() && domain.equalsIgnoreCase(adminDomain);
	}

	// A VxLogon signal is "<user>.<logonDomain>".
	public boolean isVxLogonDomain(String domain) {
		// Needs a label before the configured name. With logonDomain "signal.lan",
		// "user1.Signal.LAN" matches, but "signal.lan" itself does not, because the leading dot
		// must be present.
		return !logonDomain.isEmpty() && domain.toLowerCase().endsWith("." + logonDomain.toLowerCase());
	}

	public boolean isDumpDomain(String domain) {
		// Has no empty-value guard, so while dumpDomain is empty only an empty domain matches.
		return domain.equalsIgnoreCase(dumpDomain);
	}

	@Override
	public String toString() {
		// The role text is rebuilt from the two flags. The listed fields are a subset, and the
		// keystore and shared-secret values are not among them.
		return String.format("AppConfig, role = %s, blacklistType = %d, udpPort = %d, httpPort = %d, httpsPort = %d, "
				+ "blockRediIp = %s, loginEnabled = %s, loginDomain = %s, logoutDomain = %s, adminDomain = %s, "
				+ "useVxlogon = %s, useRadius = %s, useNetflow = %s, netflowIp = %s, netflowPort = %d, "
				+ "remoteLogging = %s, syslogHost = %s, syslogPort = %d, logRetentionDays = %d",
				isMasterNode ? "master" : isSlaveNode ? "slave" : "standalone", blacklistType, udpPort, httpPort, httpsPort,
				blockRediIp, loginEnabled, loginDomain, logoutDomain, adminDomain,
				useVxlogon, useRadius, useNetflow, netflowIp, netflowPort,
				remoteLogging, syslogHost, syslogPort, logRetentionDays);
	}
}
