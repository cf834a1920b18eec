/*
 * Loads configuration tables from the main database into process-wide singletons and keeps them
 * current by polling. The constructor runs loadAll synchronously, so the loaders it lists have all
 * run once before the thread is started; run() then loops forever, sleeping two seconds,
 * recomputing free-time flags and asking loadUpdateTimes which update_time rows carry a newer
 * mtime than last seen. Each returned table name is dispatched to its loaders, and some names
 * trigger several because derived data spans tables: zone_file, common_bypass and ldap all feed
 * the whitelist. Many loaders open a connection, clear and refill a singleton store while holding
 * its monitor, then close and call a rebuild step. A few tables are also mirrored into a local
 * database.
 */
package app;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.alert.AlertConfig;
import nxd.classifier.DomainClassifier;
import nxd.cluster.ClusterInfo;
import nxd.dao.BlockPageDao;
import nxd.data.BuiltinData;
import nxd.data.CategoryLookup;
import nxd.data.DomainChecker;
import nxd.data.DomainList;
import nxd.data.FileInfoStore;
import nxd.data.FreeTimeTable;
import nxd.data.IpAllowList;
import nxd.data.IpBlockList;
import nxd.data.JahaslistCategories;
import nxd.data.PolicyChecker;
import nxd.data.PolicyStore;
import nxd.data.RedirectTable;
import nxd.data.SessionManager;
import app.policy.DesktopArgs;
import app.policy.DeviceArgs;
import app.policy.FilterResult;
import app.policy.Group;
import nxd.policy.LocalProxyPolicy;
import app.policy.OptionFlags;
import app.policy.Policy;
import app.policy.ProcessArgs;
import app.policy.QueryStats;
import app.policy.Session;
import nxd.dns.ClientState;
import nxd.dns.CnameCache;
import nxd.service.LdapLoader;
import nxd.dns.LocalZones;
import nxd.dns.ServerInfoProvider;
import nxd.service.SyncManager;
import nxd.dns.ZoneLookup;
import nxd.util.DateUtils;
import nxd.util.DbConnection;
import nxd.util.ResultRow;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * ConfigLoader loads all config tables from database.
 * It reloads updated tables by checking the update_time table every 2 seconds.
 */
class ConfigLoader extends Thread {
	private Logger logger = null;
	/**
	 * Shared settings object; the loaders below write its public fields directly, so other code
	 * reading AppConfig sees new values as soon as a loader assigns them.
	 */
	private AppConfig settings = null;
	private Database dbManager = null;
	/**
	 * Maps a table name from update_time to the last mtime string seen for it; only
	 * loadUpdateTimes reads or writes it, and it decides which tables count as changed.
	 */
	private Map<String,String> updateTimes = null;
	/**
	 * Kept only so loadDnsSetup can ask it to reload resolvers when a dns_setup change needs that.
	 */
	private Main main = null;
	/**
	 * Its ready flag is combined with settings.skipLoad in updateTimesLoop to pause reloading.
	 */
	private ClusterInfo status = null;
	
	/*
	 * Constructor of ConfigLoader.
	 */
	public ConfigLoader(Main main) {
		setName("ConfigLoader");
		this.main = main;
		logger = LoggerFactory.getLogger(this.getClass());
		settings = AppConfig.getInstance();
		dbManager = Database.getInstance();
		status = ClusterInfo.getInstance();
		updateTimes = new HashMap<>();
		
		// All tables are loaded here in the constructor, on the creating thread, so construction
		// blocks until the database has been read; run() only handles later changes.
		loadAll();
	}
		
	/*
	 * Load update time information for different config tables which
	 * should be reloaded if existing updateTime is older than the
	 * updateTime in the table.
	 */
	private List<String> loadUpdateTimes() {
		// Returns the names of tables whose mtime is new or newer than the stored one, recording
		// the new mtime as it goes. Comparison is plain string order, so the mtime format must
		// sort the same way as time does.
		List<String> names = new ArrayList<>();
		String sql = "select * from update_time";
		DbConnection db = dbManager.getConnection();
		ResultRow rs = db.query(sql);
		
		while (rs.next()) {
			String tname = rs.getString("tname");
			String mtime = rs.getString("mtime");
			String otime = updateTimes.get(tname);
			
			// A table seen for the first time has no stored mtime and is always reported as
			// changed, which is why the very first call reports every row.
			if (StringUtil.isNotEmpty(otime)) {
				// not newer than the known one? then skip
				if (mtime.compareTo(otime) < 1) continue;
			}

			// The map is updated before any loader runs, so a loader that fails still leaves this
			// table marked as current and it will not be retried until its mtime changes again.
			updateTimes.put(tname, mtime);
			names.add(tname);
		}
		rs.close();
		db.close();
		
		return names;
	}
	
	/**
	 * Load from vxlogon table.
	 */
	private void loadVxlogon() {
		logger.info("ConfigLoader.loadVxlogon, Loading vxlogon.");
		String sql = "select * from vxlogon limit 1";
		// Only the first row is read; try-with-resources closes both the row and the connection
		// even if a getter throws.
		try (DbConnection db = dbManager.getConnection();
			 ResultRow rs = db.queryOne(sql)) {			
			settings.logonDomain = rs.getString("logon_domain");
			settings.logoffDomain = rs.getString("logoff_domain");
			settings.useVxlogon = rs.getBoolean("use_vxlogon");
		}
	}
	
	/**
	 * Load from radius table.
	 */
	private void loadRadius() {
		logger.info("ConfigLoader.loadRadius, Loading radius.");
		String sql = "select * from radius limit 1";
		try (DbConnection db = dbManager.getConnection();
			 ResultRow rs = db.queryOne(sql)) {
			settings.radiusAcctPort = rs.getInt("radius_acct_port");
			settings.radiusSharedSecret = rs.getString("radius_shared_secret");
			settings.radiusEnableLogout = rs.getBoolean("radius_enable_logout");
			settings.useRadius = rs.getBoolean("use_radius");
			settings.radiusLocalDomain = rs.getString("radius_local_domain");
			settings.radiusGrpId = rs.getInt("radius_grp_id");
			settings.radiusAddNew = rs.getBoolean("radius_add_new");
			
			// The comma list is split into an array for lookups; for example "a,b" yields the two
			// entries "a" and "b".
			settings.radiusLocalDomains = settings.radiusLocalDomain.split(",");
		}
	}
	
	/**
	 * Load from cxlogon table.
	 */	
	private void loadCxlogon() {
		logger.info("ConfigLoader.loadCxlogon, Loading cxlogon.");
		String sql = "select * from cxlogon limit 1";
		try (DbConnection db = dbManager.getConnection();
				 ResultRow rs = db.queryOne(sql)) {
			settings.cxlogonGrpId = rs.getInt("cxlogon_grp_id");
			settings.cxlogonAddNew = rs.getBoolean("cxlogon_add_new");
		}
	}
	
	/**
	 * Load from config table.
	 */	
	private void loadConfig() {
		logger.info("CLlC, Loading config.");
		String sql = "select * from config limit 1";
		try (DbConnection db = dbManager.getConnection();
			 ResultRow rs = db.queryOne(sql)) {
			settings.blockRediIp = rs.getString("block_redi_ip");
			settings.silentBlock = rs.getBoolean("silent_block");
			settings.loginDomain = rs.getString("login_domain");
			settings.logoutDomain = rs.getString("logout_domain");
			settings.loginEnabled = rs.getBoolean("enable_login");
			settings.disableLoginRedirection = rs.getBoolean("disable_login_redirection");
			settings.loginSessionTtl = rs.getInt("login_session_ttl");
			settings.syslogHost = rs.getString("syslog_host");
			settings.syslogPort = rs.getInt("syslog_port");
			settings.exportBlockedOnly = rs.getBoolean("export_blocked_only");
			settings.fromEachNode = rs.getBoolean("from_each_node");
			settings.syslogJson = rs.getBoolean("syslog_json");
			settings.remoteLogging = rs.getBoolean("remote_logging");
			settings.netflowIp = rs.getString("netflow_ip");
			settings.netflowPort = rs.getInt("netflow_port");
			settings.useNetflow = rs.getBoolean("use_netflow");
			settings.autoBackupDays = rs.getInt("auto_backup_days");
			settings.adminDomain = rs.getString("admin_domain");
			settings.logRetentionDays = rs.getInt("log_retention_days");
			settings.installTime = rs.getString("install_time");
		}		
		
		// The admin passwords come from a second query on a fresh connection, after the config
		// row's connection has already been closed by the try block.
		sql = "select admin_pw, client_pw from admin limit 1";
		try (DbConnection db = dbManager.getConnection();
			 ResultRow rs = db.queryOne(sql)) {
			settings.adminPw = rs.getString("admin_pw");
			settings.password = rs.getString("client_pw");
		}
		
		// blockRediIp is passed on only after the config row has been read, so the provider always
		// receives the value just loaded.
		ServerInfoProvider.getInstance().setDomains(settings.blockRediIp);
		// Login-related config columns are mirrored into the local database on every config
		// reload, not only at startup.
		copyConfigToLocal();
	}
	
	/**
	 * Load from dns_setup table.
	 */	
	private void loadDnsSetup() {
		logger.info("ConfigLoader.loadDnsSetup, Loading dns_setup.");
		ClientState cs = ClientState.getInstance();
		String sql = "select * from dns_setup limit 1";
		try (DbConnection db = dbManager.getConnection();
				 ResultRow rs = db.queryOne(sql)) {
			// New upstream settings go into pending fields first; commitPending below decides
			// whether they differ enough to require a resolver reload.
			cs.pendingUpstreamDnsArr[0] = rs.getString("upstream_dns1");
			cs.pendingUpstreamDnsArr[1] = rs.getString("upstream_dns2");
			cs.pendingUpstreamDnsArr[2] = rs.getString("upstream_dns3");
			cs.pendingUpstreamTimeout = rs.getInt("upstream_timeout");
			cs.pendingUpstreamLoadBalance = rs.getBoolean("upstream_load_balance");
			cs.respCacheSize = rs.getInt("resp_cache_size");
			cs.minimalResponses = rs.getBoolean("minimal_responses");
			cs.usePersistentCache = rs.getBoolean("use_persistent_cache");
			cs.useNegativeCache = rs.getBoolean("use_negative_cache");
			cs.minCacheTtl = rs.getInt("min_cache_ttl");
			cs.blockCacheTtl = rs.getInt("block_cache_ttl");
			cs.localDns = rs.getString("local_dns");
			cs.localDomain = rs.getString("local_domain");
			cs.localTimeout = rs.getInt("local_timeout");
			cs.localLoadBalance = rs.getBoolean("local_load_balance");
			cs.useLocalDns = rs.getBoolean("use_local_dns");
			cs.dynamicDnsDomain = rs.getString("dynamic_dns_domain");
			cs.dynamicDnsTtl = rs.getInt("dynamic_dns_ttl");
			cs.enableDynamicDns = rs.getBoolean("enable_dynamic_dns");
			cs.httpsDnsType = rs.getInt("https_dns_type");
			cs.httpsDnsTimeout = rs.getInt("https_dns_timeout");
			cs.failsafeWithUdp53 = rs.getBoolean("failsafe_with_udp53");
			cs.useHttpsDns = rs.getBoolean("use_https_dns");
			cs.dropAttackRequestByDomain = rs.getBoolean("drop_attack_request_by_domain");
			cs.dropAttackRequestByIp = rs.getBoolean("drop_attack_request_by_ip");
			cs.dropHostnameWithoutDomain = rs.getBoolean("drop_hostname_without_domain");
			cs.dropPtrForPrivateIp = rs.getBoolean("drop_ptr_for_private_ip");
			cs.allowPtrForServerIp = rs.getBoolean("allow_ptr_for_server_ip");
			// The allowed and blocked request-type strings are handed over together, so the filter
			// is rebuilt from both at once.
			cs.applyRequestTypeFilter(rs.getString("allowed_request_type"),
							   rs.getString("blocked_request_type"));
		}
		
		// Reload main if the new setup requires it.
		if (cs.commitPending()) {
			// Runs on this loader thread, so the resolver reload happens inside the polling loop
			// before any further table is processed.
			main.reloadResolvers();
		}
		
		// Apply the new settings in ClientState.
		cs.checkPublicUpstream();
		
		// Without negative cache, flush the cache.
		if (cs.useNegativeCache == false) {
			CnameCache.getInstance().flush();
		}
		
		// Local zones and zone lookup are refreshed after checkPublicUpstream(), so they see the new dns_setup
		// values.
		LocalZones.getInstance().createResolver();
		// refresh() is also called here although loadZoneFile fills the same object, so a
		// dns_setup change alone re-evaluates existing zone entries.
		ZoneLookup.getInstance().refresh();
		logger.debug("ConfigLoader.loadDnsSetup, {}", cs.toString());
	}
	
	/**
	 * Load from zone_file table.
	 */	
	private void loadZoneFile() {
		logger.info("CLlZF, Loading zone_file.");
		ZoneLookup zl = ZoneLookup.getInstance();
		String sql = "select * from zone_file";
		try (DbConnection db = dbManager.getConnection();
				 ResultRow rs = db.query(sql)) {
			// Clearing and refilling while holding zl's monitor keeps code that also synchronizes
			// on zl from seeing an empty or half-filled zone table.
			synchronized(zl) {
				zl.clear();				
				while (rs.next()) {
					String domain = rs.getString("domain");
					String zone = rs.getString("zone");
					zl.add(domain, zone);
				}
			}
		}
	}
	
	/**
	 * Load from alert table (alert setup).
	 */	
	private void loadAlert() {
		logger.info("CLlA, Loading alert.");
		AlertConfig ac = AlertConfig.getInstance();
		// The alert table is read by AlertConfig itself; this method only triggers and logs it.
		ac.load();
	}
	
	/**
	 * Load from user, user_ip and user_grp tables.
	 */	
	private void loadUser() {
		logger.info("CLlU, Loading user.");
		String sql = "";
		// The session manager is filled in three passes on one connection: users, then their IP
		// ranges, then their groups, and rebuild() runs only after all three.
		SessionManager sm = SessionManager.getInstance();
		
		// User
		sql = "select * from user";
		DbConnection db = dbManager.getConnection();
		ResultRow rs = db.query(sql);
		
		while (rs.next()) {
			Session session = new Session();
			session.id = rs.getInt("id");
			session.name = rs.getString("name");
			session.token = rs.getString("token");
			
			session.policyId = rs.getInt("policy_id");
			session.ftPolicyId = rs.getInt("ft_policy_id");
			// If ftPolicyId is set to 0, use the same policy id anytime.
			if (session.ftPolicyId == 0) session.ftPolicyId = session.policyId;
			
			String expDate = rs.getString("exp_date");
			// An empty exp_date leaves expTime at its default; otherwise the string is parsed with
			// the yyyyMMddHHmm pattern and narrowed to int.
			if (expDate.length() > 0) {
				session.expTime = (int) DateUtils.parse("yyyyMMddHHmm", expDate);
			}
			
			// Users are added without clearing existing ones first; rebuild() below is the step
			// that consolidates what has been added.
			sm.addUser(session);
		}
		rs.close();
		
		// User IP
		rs = db.query("select * from user_ip");
		while (rs.next()) {
			int user_id = rs.getInt("user_id");
			String startIp = rs.getString("start_ip");
			String endIp = rs.getString("end_ip");

			// Ranges are keyed by user_id, which matches the id read in the first pass.
			sm.addIpRange(user_id, startIp, endIp);
		}
		rs.close();
		
		// User grp
		rs = db.query("select * from user_grp");
		while (rs.next()) {
			int user_id = rs.getInt("user_id");
			int grp_id = rs.getInt("grp_id");
			sm.addUserGroup(user_id, grp_id);
		}
		rs.close();
		
		db.close();
		
		sm.rebuild();
		
		SyncManager sync = SyncManager.getInstance();
		// Marks user data as loaded for the sync manager once all three user tables have been
		// applied.
		sync.setUserSync(true);
	}
	
	/**
	 * Load from policy table.
	 * In category mode 8, only the first 5 policies are loaded.
	 */
	private void loadPolicy() {
		logger.info("CLlP, Loading policy.");
		PolicyStore ps = PolicyStore.getInstance();
		String sql = "select * from policy";
		
		// With blacklistType 8 the query is limited to the five lowest ids, matching the method's
		// note.
		if (settings.blacklistType == 8) {
			sql = "select * from policy order by id limit 5";
		}
		
		DbConnection db = dbManager.getConnection();
		ResultRow rs = db.query(sql);
		
		// ps is cleared and refilled while holding its monitor; the result set was already opened
		// before the lock is taken.
		synchronized(ps) {
			ps.clear();
			while (rs.next()) {
				Policy policy = new Policy();
				policy.id = rs.getInt("id");
				policy.name = rs.getString("name");
				policy.enableFilter = rs.getBoolean("enable_filter");
				policy.blockAll = rs.getBoolean("block_all");
				policy.blockUnclass = rs.getBoolean("block_unclass");
				policy.logOnly = rs.getBoolean("log_only");
				policy.quota = rs.getInt("quota");
				policy.quotaAll = rs.getBoolean("quota_all");
				policy.maxDomainLen = rs.getInt("max_domain_len");
				policy.blockCovertChan = rs.getBoolean("block_covert_chan");
				policy.blockMailerWorm = rs.getBoolean("block_mailer_worm");
				policy.blockDnsRebinding = rs.getBoolean("block_dns_rebinding");
				policy.aRecordOnly = rs.getBoolean("a_record_only");
				policy.bandwidthLimit = rs.getInt("bwdt_limit");
				policy.adRemove = rs.getBoolean("ad_remove");
				policy.disableAppControl = rs.getBoolean("disable_application_control");
				policy.disableProxy = rs.getBoolean("disable_proxy");
				policy.safeMode = rs.getInt("safe_mode");
				policy.warnMode = rs.getBoolean("safe_mode_without_youtube");
				policy.btStime = rs.getString("bt_stime");
				policy.btEtime = rs.getString("bt_etime");
				
				// String to Set
				String[] category = StringUtil.null2str(rs.getString("block_category")).split(",");
				// Each comma token is parsed as a category index into the BitSet; for "3,7,x" bits
				// 3 and 7 are set and "x" is dropped by the caught exception. An empty column
				// yields one empty token, whose parse fails, so no bit is set.
				for (String c : category) {
					try {
						policy.blockCategory.set(Integer.parseInt(c));
					} catch (Exception e) {
						// ignore
					}
				}
				
				// String to Set
				String[] quota = StringUtil.null2str(rs.getString("quota_category")).split(",");
				for (String q : quota) {
					try {
						policy.quotaCategory.set(Integer.parseInt(q));
					} catch (Exception e) {
						// ignore
					}
				}

				ps.add(policy);
			}
		}
		rs.close();
		db.close();
	}
	
	/**
	 * Load grp table.
	 */
	private void loadGroup() {
		logger.info("CLlG, Loading grp.");
		PolicyChecker pc = PolicyChecker.getInstance();
		String sql = "select * from grp";
		
		DbConnection db = dbManager.getConnection();
		ResultRow rs = db.query(sql);
		synchronized(pc) {
			pc.clear(); // remove any existing group entries
			while (rs.next()) {
				Group group = new Group();
				group.id = rs.getInt("id");
				group.name = rs.getString("name");	
				group.policyId = rs.getInt("policy_id");
				// Points are fetched with a second query on the same connection while the grp
				// result set is still being iterated.
				group.policyPoints = db.queryInt("select points from policy where id = " + 
													  group.policyId);
				group.ftPolicyId = rs.getInt("ft_policy_id");
				
				// If ftPolicyId is set to 0, use the same policy id anytime.
				if (group.ftPolicyId == 0) {
					group.ftPolicyId = group.policyId;
					// When the free-time policy falls back to the main policy, its points are
					// copied rather than queried a second time.
					group.ftPolicyPoints = group.policyPoints;
				} else {
					group.ftPolicyPoints = db.queryInt("select points from policy where id = " + 
							group.ftPolicyId);
				}
				group.ftStime = rs.getString("ft_stime");
				group.ftEtime = rs.getString("ft_etime");

				// Groups are stored in the policy checker; updateFreeTime later flips their
				// free-time flags using ftStime and ftEtime.
				pc.add(group);
			}			
		}
		rs.close();
		db.close();
	}
	
	/**
	 * Load policy ids (to be added to FilterResult).
	 */	
	private List<Integer> loadPolicyIds(int id, boolean isKeyword) {
		
		// Selects from wh_policy for whitelist rows or whitelist_kw_policy's counterpart
		// whkw_policy for keyword rows; the id is bound as a parameter. Example: wh_id 7 with rows
		// for policies 2 and 3 returns [2, 3].
		String sql = "select policy_id from wh_policy where wh_id = ?";
		if (isKeyword) {
			sql = "select policy_id from whkw_policy where whkw_id = ?";
		}
		DbConnection db = dbManager.getConnection();
		ResultRow rs = db.query(sql, new Object[] {id});
		List<Integer> policyIds = new ArrayList<>();
		while (rs.next()) {
			int pid = rs.getInt("policy_id");
			policyIds.add(pid);
		}
		rs.close();
		db.close();
		// Entries without a policy belong to policy "0"
		if (policyIds.isEmpty()) policyIds.add(0);
		
		return policyIds;
	}
	
	/**
	 * Add any domains from common_bypass.
	 */	
	private void addWhitelistCommon(FileInfoStore fs) {
		String sql = "";
		
		// Let's check common bypass first
		sql = "select * from common_bypass limit 1";
		// Only the first common_bypass row is read; its two flags apply to every name in its
		// domain text.
		try (DbConnection db = dbManager.getConnection();
				 ResultRow rs = db.queryOne(sql)) {
			boolean auth = rs.getBoolean("bypass_auth");
			boolean filter = rs.getBoolean("bypass_filter");
			String domain = rs.getString("domain");
			
			// With both flags false the method returns without adding anything, even if the domain
			// text is filled.
			if (auth || filter) {
				// We have flag set in common_bypass.
			} else {
				// No flag set in common_bypass.
				logger.info("ConfigLoader.addWhitelistCommon, We return here as there's no flag set.");
				return;
			}
			
			if (StringUtil.isNotEmpty(domain)) {					
				// The domain column is multi-line text: each line is trimmed, blank lines and
				// lines starting with # are skipped, and the rest is split on whitespace into
				// names.
				String[] lines = domain.split("\n");
				for (String d: lines) {
					d = d.trim();
					if (StringUtil.isEmpty(d)) continue;
					if (d.startsWith("#")) continue;
					
					// We may have multiple domains in a line.
					// But each of them must be one FQDN and have same flags.
					String[] fqdns = d.split("\\s+");
					for (String fqdn: fqdns) {
						// We won't add duplicated entries already in whitelist
						if (fs.containsDomain(fqdn)) {
							logger.info("ConfigLoader.addWhitelistCommon, We don't add {} as it is already in the dictionary.", fqdn);
						} else {
							// Common entries never set bypass_log, admin_block or drop_packet, and
							// carry no policy ids.
							FilterResult f = new FilterResult(fqdn, auth, filter, false, false, false);
							fs.add(f);
						}
					}					
				}				
			}			
		} 		
	}
	
	/**
	 * Load from whitelist table.
	 * Domains from common_bypass, LDAP and zone_file are added as well.
	 */	
	private void loadWhitelist() {
		logger.info("CLlW, Loading whitelist.");
		String sql = "";
		DomainList dl = DomainList.getInstance();
		
		FileInfoStore fs = FileInfoStore.getInstance();
		// The store is cleared once here and every source below is re-added, which is why changes
		// to zone_file, common_bypass or ldap also call this method.
		fs.clear();

		// Main.
		sql = "select * from whitelist";
		try (DbConnection db = dbManager.getConnection()) {
			ResultRow rs = db.query(sql);
			while (rs.next()) {
				int id = rs.getInt("id");
				String domain = rs.getString("domain");
				boolean bypassAuth = rs.getBoolean("bypass_auth");
				boolean bypassFilter = rs.getBoolean("bypass_filter");
				boolean bypassLog = rs.getBoolean("bypass_log");
				boolean adminBlock = rs.getBoolean("admin_block");
				boolean dropPacket = rs.getBoolean("drop_packet");
				
				// Opens a separate connection per whitelist row to read its policy ids, while this
				// row's connection stays open.
				List<Integer> plist = loadPolicyIds(id, false);
				
				FilterResult f = new FilterResult(domain, bypassAuth, bypassFilter, bypassLog, adminBlock, dropPacket);
				for (Integer pid : plist) {
					f.addPolicyId(pid);
				}
				
				fs.add(f);
				
				// Only rows with all three bypass flags set are also registered as bypass domains.
				if (bypassAuth == true && bypassFilter == true && bypassLog == true) {
					fs.addBypassDomain(domain);
				}
			}
			rs.close();
			
			// Common bypass.
			addWhitelistCommon(fs);
			
			// LDAP domains.
			sql = "select * from ldap where ldap_type = 1 and length(domain) > 0";
			rs = db.query(sql);
			while (rs.next()) {
				String domain = rs.getString("domain");
				// An LDAP domain such as "corp.test" becomes the wildcard "*.corp.test" with auth
				// and filter bypass set and log bypass not set.
				String fqdn = "*." + domain;
				FilterResult f = new FilterResult(fqdn, true, true, false, false, false);
				fs.add(f);
				// We don't add these into common bypass, but into Domain List, so we can use it for checking.
				dl.addDomain(domain);
			}
			rs.close();
			
			// We must push in zone_file entries, too.
			sql = "select * from zone_file";
			rs = db.query(sql);
			while (rs.next()) {
				String domain = rs.getString("domain");
				boolean auth = rs.getBoolean("bypass_auth");
				boolean filter = rs.getBoolean("bypass_filter");
				boolean log = rs.getBoolean("bypass_log");

				// Zone entries are also stored as wildcards, but keep the bypass flags from their
				// own zone_file row.
				String fqdn = "*." + domain;

				FilterResult f = new FilterResult(fqdn, auth, filter, log, false, false);
				fs.add(f);
				dl.addDomain(domain);
			}
			rs.close();
			
			
			// Let's group whitelist by bypass_filter and its possible p_id.
			ArrayList<String> domains = new ArrayList<>();
			// Collects filter-bypass domains that have no wh_policy mapping, in id order, and
			// stores them under policy 0.
			sql = "select domain from whitelist\n" +
				  "where bypass_filter = 'TRUE'\n" +
				  "and id not in(select wh_id from wh_policy)\n" +
				  "order by id;";
			rs = db.query(sql);
			while (rs.next()) {
				domains.add(rs.getString("domain"));
			}
			rs.close();
			
			fs.setPolicyDomains(0, domains);
			
			// For each policy that has any whitelist mapping, a second query collects its
			// filter-bypass domains, again in id order, and replaces that policy's list.
			sql = "select distinct(policy_id) from wh_policy";
			rs = db.query(sql);
			while (rs.next()) {
				int pid = rs.getInt("policy_id");
				domains = new ArrayList<>();
				
				sql = "select domain from whitelist\n" +
					  "where bypass_filter = 'TRUE'\n" +
					  "and id in(select wh_id from wh_policy where policy_id = ?)\n" +
					  "order by id;";
				// The inner result set is closed by try-with-resources before the outer one
				// advances.
				try (ResultRow rs2 = db.query(sql, new Object[] {pid})) {					
					while (rs2.next()) {
						domains.add(rs2.getString("domain"));
					}
				}
				
				fs.setPolicyDomains(pid, domains);
			}
			rs.close();
		}
		
		// Built-in domains and their aliases.
		for (int i = 0; i < BuiltinData.qnames.length; i++) {
			String primary = BuiltinData.qnames[i];
			String alias = BuiltinData.aliases[i];			
			FilterResult f;
			f = new FilterResult(primary, true, true, true, false, false);
			fs.add(f);
			f = new FilterResult(alias, true, true, true, false, false);
			fs.add(f);
			dl.addDomain(primary);
			dl.addDomain(alias);
		}
		// Keyword loading is placed after every domain source has been added to the store.
		loadWhitelistKeyword();
	}
	
	/**
	 * Load whitelist_kw keyword with list of policy IDs.
	 */		
	private void loadWhitelistKeyword() {
		logger.info("CLlWK, Loading whiteone_kw.");
		String sql = "select * from whitelist_kw";
		int id;
		
		FileInfoStore fs = FileInfoStore.getInstance();
		// rebuild() is called on the store before the keyword rows are added.
		fs.rebuild();			

		// Main.
		try (DbConnection db = dbManager.getConnection()) {
			ResultRow rs = db.query(sql);
			while (rs.next()) {
				id = rs.getInt("id");
				String keyword = rs.getString("keyword");
				boolean bypassAuth = rs.getBoolean("bypass_auth");
				boolean bypassFilter = rs.getBoolean("bypass_filter");
				boolean bypassLog = rs.getBoolean("bypass_log");
				boolean adminBlock = rs.getBoolean("admin_block");
				boolean dropPacket = rs.getBoolean("drop_packet");
				
				// Each keyword row opens its own connection through loadPolicyIds to collect its
				// policy ids, defaulting to [0].
				List<Integer> plist = loadPolicyIds(id, true);
				
				FilterResult f = new FilterResult(keyword, bypassAuth, bypassFilter, bypassLog, adminBlock, dropPacket);
				for (Integer pid : plist) {
					f.addPolicyId(pid);
				}
				
				fs.addKeyword(f);				
			}
			rs.close();
		}
	}
	
	/**
	 * Load classifier_ruleset.
	 */		
	private void loadClassifierRuleset() {
		logger.info("CLlCR, Loading classifier_ruleset.");
		DomainClassifier dc = DomainClassifier.getInstance();
		dc.loadRuleset();
	}
	
	/**
	 * Load classifier_setup.
	 */	
	private void loadClassifierSetup() {
		logger.info("CLlCS, Loading classifier_setup.");
		DomainClassifier dc = DomainClassifier.getInstance();
		dc.loadSetup();
	}
	
	/**
	 * Load category_komodia.
	 */		
	private void loadCategoryKomodia() {
		logger.info("CLlCK, Loading category_komodia.");
		CategoryLookup cl = CategoryLookup.getInstance();
		
		// Column 0 is normalized and used as the key, column 2 as the category name.
		for (String[] s : BuiltinData.komodiaRows()) {
			cl.add(StringUtil.normalize(s[0].trim()), s[2].trim());
		}		
	}
	
	/**
	 * Load category_jahaslist.
	 */	
	private void loadCategoryJahaslist() {
		logger.info("CLlCJ, Loading category_jahaslist.");
		CategoryLookup cl = CategoryLookup.getInstance();

		for (String[] s : JahaslistCategories.jahaslistRows()) {
			// Unlike the komodia rows, the category name here comes from column 1.
			cl.add(StringUtil.normalize(s[0].trim()), s[1].trim());
		}		
	}	
	
	/**
	 * Load from category table.
	 */	
	private void loadCategory() {
		logger.info("CLlC, Loading category.");
		CategoryLookup cl = CategoryLookup.getInstance();
		
		DbConnection db = dbManager.getConnection();
		// Custom categories are added first, then the source picked by blacklistType: a table for
		// modes 0–3, komodia for 4, and jahaslist for 5 and 8. Other modes add only custom
		// categories.
		synchronized(cl) {
			// The whole clear-and-refill runs under cl's monitor, including the nested komodia or
			// jahaslist loads, so custom and built-in categories appear together.
			cl.clear();
			String sql = "select * from category_custom";
			ResultRow rs = db.query(sql);
			while (rs.next()) {
				int id = rs.getInt("id");
				String name = rs.getString("name");
				cl.add(id, name);
			}
			rs.close();
			
			if (settings.blacklistType <= 3) {
				// The table name comes from settings.categoryTable, so modes 0 to 3 can read
				// different tables.
				sql = "select * from " + settings.categoryTable;
				rs = db.query(sql);
				while (rs.next()) {
					int id = rs.getInt("id");
					String name = rs.getString("name");
					cl.add(id, name);
				}
				rs.close();
			} else if (settings.blacklistType == 4) {
				loadCategoryKomodia();
			} else if (settings.blacklistType == 5) {
				loadCategoryJahaslist();
			} else if (settings.blacklistType == 8) {
				loadCategoryJahaslist();
			}
		}
		db.close();
	}
	
	/*
	 * Let's load category_domain table into DomainChecker.
	 */
	private void loadCategoryDomain() {
		logger.info("Config.loadCategoryDomain, Loading category_domain.");
		DomainChecker dc = DomainChecker.getInstance();
		String sql = "select * from category_domain";
		int total = 0;
		DbConnection db = dbManager.getConnection();
		ResultRow rs = db.query(sql);
		
		while (rs.next()) {
			String domain = rs.getString("domain");
			int category_id = rs.getInt("category_id");
			dc.add(domain, category_id);
			
			// add also non-wildcard domain if wildcard domain
			if (domain.startsWith("*.")) {
				String nonw = domain.replaceFirst("\\*\\.", "");
				dc.add(nonw, category_id);
			}
			
			// Limit records to 300k.
			++total;
			// The count is of rows read, not of entries added, so a wildcard row that adds two
			// entries counts once; the loop stops after 300000 rows.
			if (total >= 300_000) {
				logger.info("Config.loadCategoryDomain, Too many domains! - {}", total);
				break;
			}
		}
		
		rs.close();
		db.close();
		
		// rebuild() runs even when the limit was hit, so the truncated set is still usable.
		dc.rebuild();
	}
	
	/**
	 * Load from allowed_ip table.
	 */	
	private void loadAllowedIp() {
		logger.info("CLlAI, Loading allowed_ip.");
		IpBlockList il = IpBlockList.getInstance();
		String sql = "select * from allowed_ip";
		DbConnection db = dbManager.getConnection();
		// Only the first row is read; its four text columns are copied before the connection is
		// closed, so no database time is spent while holding il's monitor.
		ResultRow rs = db.queryOne(sql);
		
		String dnsAllowed = rs.getString("dns_allowed");
		String dnsBlocked = rs.getString("dns_blocked");
		String loginAllowed = rs.getString("login_allowed");
		String bypassAll = rs.getString("bypass_all");
		
		rs.close();
		db.close();
		
		synchronized(il) {
			il.clear();
			
			// dns_allowed
			String[] tokens = dnsAllowed.split("\\s+|,");
			for (String s : tokens) {
				s = s.trim();
				if (StringUtil.isEmpty(s)) continue;
				il.addDnsAllowed(s);
			}
			
			// dns_blocked
			tokens = dnsBlocked.split("\\s+|,");
			for (String s : tokens) {
				s = s.trim();
				if (StringUtil.isEmpty(s)) continue;
				il.addDnsBlocked(s);
			}
			
			// login_allowed
			tokens = loginAllowed.split("\\s+|,");
			for (String s : tokens) {
				s = s.trim();
				if (StringUtil.isEmpty(s)) continue;
				il.addLoginAllowed(s);
			}	
			
			// bypass_all
			tokens = bypassAll.split("\\s+|,");
			for (String s : tokens) {
				s = s.trim();
				if (StringUtil.isEmpty(s)) continue;
				il.addBypassAll(s);
			}	
			// rebuild() runs inside the lock, after all four lists have been refilled.
			il.rebuild();
		}
	}
	
	/**
	 * Load from access_control table.
	 */	
	private void loadAccessControl() {
		logger.info("CLlAI, Loading access_control.");
		IpAllowList il = IpAllowList.getInstance();
		String sql = "select * from access_control";
		DbConnection db = dbManager.getConnection();
		// Reads the single access_control row the same way as loadAllowedIp, but fills the
		// IpAllowList and has no login list.
		ResultRow rs = db.queryOne(sql);
		
		String dnsAllowed = rs.getString("dns_allowed");
		String dnsBlocked = rs.getString("dns_blocked");
		String bypassAll = rs.getString("bypass_all");
		
		rs.close();
		db.close();
		// Cleared and refilled without synchronizing on il.
		il.clear();
		
		// dns_allowed
		String[] tokens = dnsAllowed.split("\\s+|,");
		for (String s : tokens) {
			s = s.trim();
			if (StringUtil.isEmpty(s)) continue;
			il.addDnsAllowed(s);
		}
		
		// dns_blocked
		tokens = dnsBlocked.split("\\s+|,");
		for (String s : tokens) {
			s = s.trim();
			if (StringUtil.isEmpty(s)) continue;
			il.addDnsBlocked(s);
		}
		
		// bypass_all
		tokens = bypassAll.split("\\s+|,");
		for (String s : tokens) {
			s = s.trim();
			if (StringUtil.isEmpty(s)) continue;
			il.addBypass(s);
		}	
		
		// Rebuild the lookup lists after adding entries.
		il.rebuild();
		logger.debug("ConfigLoader.loadAccessControl, {}", il.toString());
	}
	
	/**
	 * Load from redirection table.
	 */	
	private void loadRedirection() {
		logger.info("CLlR, Loading redirection.");
		RedirectTable rt = RedirectTable.getInstance();
		String sql = "select * from redirection";
		DbConnection db = dbManager.getConnection();
		ResultRow rs = db.query(sql);
		
		// The redirection table is cleared and refilled under rt's monitor; the result set was
		// opened before the lock is taken.
		synchronized (rt) {
			rt.clear();
			while (rs.next()) {
				String src = rs.getString("src");
				String dst = rs.getString("dst");
				rt.add(src, dst);
			}
		}	
		rs.close();
		db.close();
	}
	
	/**
	 * Load from free_time table.
	 */	
	private void loadFreeTime() {
		logger.info("CLlFT, Loading free_time.");
		FreeTimeTable ft = FreeTimeTable.getInstance();
		String sql = "select * from free_time";
		DbConnection db = dbManager.getConnection();
		ResultRow rs = db.query(sql);
		
		synchronized (ft) {
			ft.clear();
			while (rs.next()) {
				String stime = rs.getString("stime");
				String etime = rs.getString("etime");
				String wday = rs.getString("wday");
				
				// wday is a comma list of day numbers; for "2,3" bits 2 and 3 are set and any
				// non-numeric token is ignored. The BitSet is created with 8 bits so that indexes
				// up to 7 fit without growing.
				String[] tokens = StringUtil.null2str(wday).split(",");
				BitSet daySet = new BitSet(8);
				for (String s: tokens) {
					try {
						int day = Integer.parseInt(s);
						daySet.set(day);
					} catch (Exception e) {
						// ignore
					}
				}
				
				ft.add(stime, etime, daySet);
			}
		}	
		rs.close();
		db.close();
		// The schedule is read after the lock is released and stored in settings for other code.
		settings.freeTimeSet = ft.getSchedule();
	}
	
	/**
	 * Load policy_application table.
	 */	
	private void loadPolicyApplication() {
		logger.info("CLlPA, Loading policy_application.");
		DesktopArgs da = DesktopArgs.getInstance();
		String sql = "select * from policy_application";		
		DbConnection db = dbManager.getConnection();
		ResultRow rs = db.queryOne(sql);
		
		// Values are copied into the singleton first and rebuildArgs then derives its arguments
		// from them, so the assignments must all come before that call.
		da.enabled = rs.getBoolean("enable_control");
		da.eiCount = rs.getInt("execution_interval");
		da.keepUser = rs.getBoolean("block_ultrasurf");
		da.keepTray = rs.getBoolean("block_tor");
		da.processList = rs.getString("pname");
		da.titleList = rs.getString("title");
		da.explorerList = rs.getString("exclude");
		
		rs.close();
		db.close();
		da.rebuildArgs();
		logger.debug("CLlPA, PolicyApplication = {}", da.getArgs());
	}

	/**
	 * Load policy_proxy table.
	 */	
	private void loadPolicyProxy() {
		logger.info("CLlPP, Loading policy_proxy.");
		ProcessArgs pa = ProcessArgs.getInstance();
		String sql = "select * from policy_proxy";		
		DbConnection db = dbManager.getConnection();
		ResultRow rs = db.queryOne(sql);
		
		// Same pattern as loadPolicyApplication: copy the row's columns, then rebuild the derived
		// arguments.
		pa.enabled = rs.getBoolean("enable_proxy");
		pa.bitInfo = rs.getBoolean("block_ip_host");
		pa.bootOnly = rs.getBoolean("block_other_browser");
		pa.pathList = rs.getString("blocked_keyword");
		pa.profileName = rs.getString("ie_proxy_bypass");
		pa.ctLimit = rs.getInt("cache_ttl");
		
		rs.close();
		db.close();
		pa.rebuildArgs();
		logger.debug("CLlPP, PolicyProxy = {}", pa.buildArgs(0));
	}
	
	/**
	 * Load policy_cxblock table.
	 */	
	private void loadPolicyCxblock() {
		logger.info("CLlPP, Loading policy_cxblock.");
		DeviceArgs da = DeviceArgs.getInstance();
		String sql = "select * from policy_cxblock";		
		DbConnection db = dbManager.getConnection();
		ResultRow rs = db.queryOne(sql);
		
		// Same pattern again for DeviceArgs, with only four columns copied before rebuildArgs.
		da.enabled = rs.getBoolean("enable_filter");
		da.bitInfo = rs.getBoolean("block_ip_host");
		da.userList = rs.getString("blocked_keyword");
		da.ctLimit = rs.getInt("cache_ttl");
		
		rs.close();
		db.close();
		da.rebuildArgs();
		logger.debug("CLlPP, PolicyCxBlock = {}", da.buildArgs(0));
	}
	
	/**
	 * Load policy_nxrelay table.
	 */	
	private void loadPolicyNxRelay() {
		logger.info("CLlPP, Loading policy_nxrelay.");
		QueryStats qs = QueryStats.getInstance();
		// No table is read here; the stats object is refreshed and logged.
		qs.refreshStats();
		logger.debug("CLlPP, PolicyNxRelay = {}", qs.toJsonString());
	}
	
	/**
	 * Load policy_nxproxy table.
	 */	
	private void loadPolicyNxProxy() {
		logger.info("CLlPP, Loading policy_nxproxy.");
		LocalProxyPolicy nx = LocalProxyPolicy.getInstance();
		String sql = "select * from policy_nxproxy";		
		DbConnection db = dbManager.getConnection();
		ResultRow rs = db.queryOne(sql);
		
		// Columns are copied into the local proxy policy and rebuild() is called after the
		// connection is closed.
		nx.enableFilter = rs.getBoolean("enable_filter");
		nx.localDns = rs.getString("local_dns");
		nx.localDomain = rs.getString("local_domain");
		nx.autoSwitchDomain = rs.getString("auto_switch_domain");
		nx.useAutoSwitch = rs.getBoolean("use_auto_switch");
		
		rs.close();
		db.close();
		nx.rebuild();
		logger.debug("CLlPP, PolicyNxProxy = {}", nx.describe());
	}
	
	/**
	 * Load policy_globlist table.
	 */		
	private void loadPolicyGlobList() {
		logger.info("CLlPA, Loading policy_globlist.");
		OptionFlags gl = OptionFlags.getInstance();
		String sql = "select * from policy_globlist";
		
		DbConnection db = dbManager.getConnection();
		ResultRow rs = db.queryOne(sql);
		
		// The flags are set directly on the OptionFlags singleton; no rebuild step follows.
		gl.enabled = rs.getBoolean("ad_remove");
		gl.setOption1(rs.getBoolean("block_ads"));
		gl.setOption39(rs.getBoolean("block_phimal"));
		gl.setOption41(rs.getBoolean("block_porn"));
		
		rs.close();
		db.close();
	}
	
	/**
	 * Copy block_page into local cache.
	 */
	private void copyBlockPageToLocal() {
		logger.info("CLcLBP, Copying block_page into local cacle.");
		BlockPageDao dao = new BlockPageDao();
		// The DAO writes the block page cache itself; this runs at startup and whenever block_page
		// changes.
		dao.writeCache();
	}
	
	/**
	 * Copy admin_pw into local db.
	 */
	private void copyAdminPwToLocal() {
		logger.info("CLcLAP, Copying admin_pw into local DB.");
		String sql = "select * from admin";
		DbConnection db = dbManager.getConnection();
		// Reads name and admin_pw from the first admin row of the main database.
		ResultRow rs = db.queryOne(sql);
		String name = rs.getString("name");
		String adminPw = rs.getString("admin_pw");
		rs.close();
		db.close();
		
		db = dbManager.getLocalConnection();
		// The update has no where clause, so every row of the local admin table gets these values.
		db.execute("update admin set name = ?, admin_pw = ?", 
				new Object[] {name, adminPw});
		db.close();
	}
		
	/**
	 * Copy config into local db table.
	 */
	private void copyConfigToLocal() {
		logger.info("CLcLC, Copying config into local DB.");
		String sql = "select * from config";					
		DbConnection db = dbManager.getConnection();
		ResultRow rs = db.queryOne(sql);
		
		boolean enableLogin = rs.getBoolean("enable_login");
		String loginDomain = rs.getString("login_domain");
		String logoutDomain = rs.getString("logout_domain");
		boolean disableLoginRedirection = rs.getBoolean("disable_login_redirection");
		
		rs.close();
		db.close();

		db = dbManager.getLocalConnection();
		// Login fields are copied to the local config table, with the two booleans converted to
		// text by boolToText before binding; like the admin copy, every local row is updated.
		db.execute("update config set enable_login = ?, login_domain = ?, "
						+ "logout_domain = ?, disable_login_redirection = ?", 
						new Object[] {StringUtil.boolToText(enableLogin), 
									  loginDomain, logoutDomain,
									  StringUtil.boolToText(disableLoginRedirection)});	
		db.close();
	}
	
	/**
	 * Adds each ip and user name pair from ip_session to the session manager; it runs in loadAll
	 * after loadUser.
	 */
	public void loadIpSession() {
		logger.info("ConfigLoader.loadIpSession, Loading ip_session.");
		SessionManager sm = SessionManager.getInstance();
		String sql = "select * from ip_session";
		try (DbConnection db = dbManager.getConnection();
				 ResultRow rs = db.query(sql)) {
			while (rs.next()) {
				String ip = rs.getString("ip");
				String uname = rs.getString("uname");
				sm.addIpSession(ip, uname);
			}
		}
	}
	
	/**
	 * Load all.
	 */	
	private void loadAll() {
		// PRIO 0
		loadVxlogon();
		// Radius, cxlogon and config fill AppConfig before anything else reads settings, and
		// loadConfig also mirrors login fields locally.
		loadRadius();
		loadCxlogon();
		loadConfig();
		
		// PRIO 1
		loadDnsSetup();
		// Zone entries are loaded after dns_setup, whose own step already refreshes zone lookup
		// and local zones.
		loadZoneFile();
		loadAlert();
		
		// PRIO 2
		loadPolicy();
		// Groups read policy points straight from the policy table, and the update loop reloads
		// groups whenever policy changes for that reason.
		loadGroup();
		loadUser();
		loadIpSession();
		
		// PRIO 3
		loadWhitelist();
		loadWhitelistKeyword();		
		// Categories are loaded after config so settings.blacklistType and categoryTable are
		// already set when the source is chosen.
		loadCategory();
		loadCategoryDomain();
		
		// PRIO 4
		loadAllowedIp();
		loadAccessControl();
		loadRedirection();
		loadFreeTime();
		
		// Policies
		loadPolicyApplication();
		loadPolicyProxy();
		loadPolicyCxblock();
		loadPolicyNxProxy();
		loadPolicyNxRelay();
		loadPolicyGlobList();
		
		// copyConfigToLocal runs here a second time, since loadConfig already called it once.
		copyConfigToLocal();
		copyAdminPwToLocal();
		copyBlockPageToLocal();
		
		logger.debug(AppConfig.getInstance().toString());
		logger.debug(ClientState.getInstance().toString());
		logger.debug(AlertConfig.getInstance().toString());
		
		// With dumpOnLoad set, these stores get an extra rebuild after all loaders have finished.
		if (settings.dumpOnLoad) {
			PolicyStore.getInstance().rebuild();
			PolicyChecker.getInstance().rebuild();
			IpBlockList.getInstance().rebuild();
			RedirectTable.getInstance().rebuild();
			FreeTimeTable.getInstance().rebuild();
		}
	}

	@Override
	public void run() {
		// Never returns; the polling loop runs for the life of the thread.
		updateTimesLoop();
	}
	
	/*
	 * Sets the free-time flag from free_time, and the policies' block-time and the groups'
	 * free-time flags, for the current time.
	 */
	private void updateFreeTime() {
		// Uses a four-digit HHmm string, such as "0930" at half past nine, plus
		// Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7 for Saturday.
		String time = DateUtils.formatNow("HHmm");
		settings.freeTime = FreeTimeTable.getInstance().isFreeTime(time, Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
		PolicyStore.getInstance().updateFreeTime(time);
		PolicyChecker.getInstance().updateFreeTimeFlag(time);
	}
	
	/*
	 * Infinite loop to detect any change into config.
	 */
	private void updateTimesLoop() {
		// The constructor already loaded every table, so this first call only records the current
		// mtimes, and later calls report just what changed after startup.
		loadUpdateTimes(); // let's throw away first change
		while (true) {
			StringUtil.sleep(2000);
			// Free-time flags are recomputed every two seconds even when reloading is skipped
			// below.
			updateFreeTime();
			
			// Skip reloading while skipLoad is set and the cluster is ready.
			if (settings.skipLoad && status.ready) continue;
			
			List<String> names = loadUpdateTimes();
			
			if (null == names) continue;
			if (names.isEmpty()) continue;
			
			// Names are handled in the order update_time returned them, and one name may call
			// several loaders.
			for (String name: names) {
				if (name.equals("config")) {
					loadConfig();
					logger.debug(AppConfig.getInstance().toString());
				}
				
				if (name.equals("vxlogon")) {
					loadVxlogon();
					logger.debug(AppConfig.getInstance().toString());
				}
				
				if (name.equals("radius")) {
					loadRadius();
					logger.debug(AppConfig.getInstance().toString());
				}
				
				if (name.equals("cxlogon")) {
					loadCxlogon();
					logger.debug(AppConfig.getInstance().toString());
				}
				
				if (name.equals("dns_setup")) {
					loadDnsSetup();
					// The nxrelay stats are refreshed after a dns_setup reload; this is the only
					// update_time trigger that reaches loadPolicyNxRelay().
					loadPolicyNxRelay();
				}
				
				if (name.equals("zone_file")) {
					loadZoneFile();
					// The whitelist holds wildcard entries built from zone_file rows, so it is
					// rebuilt after the zone table.
					loadWhitelist();
				}
				
				if (name.equals("alert")) {
					loadAlert();
					logger.debug(AlertConfig.getInstance().toString());
				}
				
				if (name.equals("policy")) {
					loadPolicy();
					// Groups store points read from the policy table, so a policy change reloads
					// groups too.
					loadGroup();
				}
				
				if (name.equals("grp")) {
					loadGroup();
				}
				
				if (name.equals("user") || name.equals("user_ip") || name.equals("user_grp")) {
					loadUser();
				}
				
				if (name.equals("whitelist")) {
					loadWhitelist();
				}
				
				if (name.equals("common_bypass")) {
					// Common bypass entries live in the whitelist store, which can only be rebuilt
					// as a whole.
					loadWhitelist();
				}
				
				if (name.equals("whitelist_kw")) {
					// Only the keyword rows are reloaded here, while the domain entries already in
					// the store stay in place.
					loadWhitelistKeyword();
				}
				
				if (name.equals("category")) {
					loadCategory();
				}
								
				if (name.equals("category_domain")) {
					loadCategoryDomain();
				}
				
				if (name.equals("allowed_ip")) {
					loadAllowedIp();
				}
				
				if (name.equals("access_control")) {
					loadAccessControl();
				}
				
				if (name.equals("redirection")) {
					loadRedirection();
					// The CNAME cache is cleared after a redirection reload, so entries cached
					// before the change are dropped.
					CnameCache.getInstance().clear();
				}
				
				if (name.equals("free_time")) {
					loadFreeTime();
				}
				
				if (name.equals("ldap")) {
					LdapLoader la = LdapLoader.getInstance();
					la.reload();
					// LDAP domains become whitelist wildcards, so the whitelist is rebuilt after
					// LdapLoader reloads.
					loadWhitelist();
				}
				
				if (name.equals("policy_application")) {
					loadPolicyApplication();
				}

				if (name.equals("policy_proxy")) {
					loadPolicyProxy();
				}

				if (name.equals("policy_cxblock")) {
					loadPolicyCxblock();
				}

				if (name.equals("policy_nxproxy")) {
					loadPolicyNxProxy();
				}
				
				if (name.equals("policy_globlist")) {
					loadPolicyGlobList();
				}
				
				if (name.equals("block_page")) {
					copyBlockPageToLocal();
				}
				
				if (name.equals("classifier_ruleset")) {
					// The classifier tables are loaded only from this loop; loadAll does not call
					// these two loaders.
					loadClassifierRuleset();
				}
				
				if (name.equals("classifier_setup")) {
					loadClassifierSetup();
				}
				
				if (name.equals("admin")) {
					copyAdminPwToLocal();
				}
			}
		}
	}
}
