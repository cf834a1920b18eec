/*
 * Builds the schema of six embedded databases by running fixed SQL lists, one per database,
 * through create(). create() opens a connection with Database.getConnection and executes the
 * statements in array order. Column types are spelled with three suffix constants so that most
 * columns share a default. A single-row table gets its row from an insert that selects from dual
 * only while the table is empty. updateConfigDb then raises the config row's version to VERSION,
 * and create() logs the first statement that fails before returning false.
 */
package app;

import org.slf4j.Logger;

import nxd.util.DbConnection;

/**
 * Creates the six H2 databases with every table the server's SQL uses, and the single row that
 * each single-row table needs. Every statement is idempotent, so a second start reuses the
 * databases as they are.
 */
public class DbSetup {

	// The config DB version that this software writes; Main compares it with its own version.
	public static final int VERSION = 4517;

	/**
	 * Each suffix starts with a space and is appended after a column name, so "silent_block" + B
	 * reads "silent_block boolean default false".
	 */
	private static final String B = " boolean default false";
	/**
	 * An integer column built with this starts at 0 when an insert leaves it out, as version does
	 * in the first config row.
	 */
	private static final String I = " int default 0";
	/**
	 * Text columns default to the empty string rather than null, so a row inserted with one column
	 * set still reads '' in the others.
	 */
	private static final String S = " varchar default ''";

	/**
	 * Each seeding insert comes after the create of its table and names one column; the other
	 * columns take their defaults. The first config row sets only install_time, formatted as
	 * yyyyMMddHHmm (12 digits), so version starts at 0 until updateConfigDb raises it. The policy
	 * row is inserted with id 1, which matches the policy_id default of 1 in user and grp, so new
	 * users and groups point at it. Tables with no seeding insert, such as user or whitelist,
	 * start empty.
	 */
	private static final String[] CONFIG_DB = {
		"create table if not exists config(version" + I + ", start_time bigint default 0, block_redi_ip" + S
			+ ", silent_block" + B + ", login_domain" + S + ", logout_domain" + S + ", enable_login" + B
			+ ", disable_login_redirection" + B + ", login_session_ttl int default 60, syslog_host" + S
			+ ", syslog_port int default 514, export_blocked_only" + B + ", from_each_node" + B + ", syslog_json" + B
			+ ", remote_logging" + B + ", netflow_ip" + S + ", netflow_port int default 2055, use_netflow" + B
			+ ", auto_backup_days" + I + ", admin_domain" + S + ", log_retention_days int default 30, install_time" + S
			+ ", ssl_only" + B + ", msg_idx" + I + ")",
		"insert into config(install_time) select formatdatetime(now(), 'yyyyMMddHHmm') from dual where not exists(select * from config)",
		"create table if not exists update_time(tname varchar primary key, mtime" + S + ")",
		"create table if not exists vxlogon(logon_domain" + S + ", logoff_domain" + S + ", use_vxlogon" + B + ")",
		"insert into vxlogon(use_vxlogon) select false from dual where not exists(select * from vxlogon)",
		"create table if not exists radius(radius_acct_port int default 1813, radius_shared_secret" + S
			+ ", radius_enable_logout" + B + ", use_radius" + B + ", radius_local_domain" + S + ", radius_grp_id" + I
			+ ", radius_add_new" + B + ")",
		"insert into radius(use_radius) select false from dual where not exists(select * from radius)",
		"create table if not exists cxlogon(cxlogon_grp_id" + I + ", cxlogon_add_new" + B + ")",
		"insert into cxlogon(cxlogon_add_new) select false from dual where not exists(select * from cxlogon)",
		"create table if not exists admin(name varchar default 'admin', admin_pw" + S + ", client_pw" + S
			+ ", report_pw" + S + ", login_cnt" + I + ")",
		// The first admin password is 'admin' (SHA-1 hex, as AdminDao writes it).
		"insert into admin(name, admin_pw) select 'admin', 'd033e22ae348aeb5660fc2140aec35850c4da997' from dual where not exists(select * from admin)",
		"create table if not exists dns_setup(upstream_dns1 varchar default '127.0.0.1', upstream_dns2" + S
			+ ", upstream_dns3" + S + ", upstream_timeout int default 5, upstream_load_balance" + B
			+ ", resp_cache_size int default 10000, minimal_responses" + B + ", use_persistent_cache" + B
			+ ", use_negative_cache" + B + ", min_cache_ttl" + I + ", block_cache_ttl int default 60, local_dns" + S
			+ ", local_domain" + S + ", local_timeout int default 5, local_load_balance" + B + ", use_local_dns" + B
			+ ", dynamic_dns_domain" + S + ", dynamic_dns_ttl int default 60, enable_dynamic_dns" + B
			+ ", https_dns_type int default 1, https_dns_timeout int default 6, failsafe_with_udp53" + B
			+ ", use_https_dns" + B + ", drop_attack_request_by_domain" + B + ", drop_attack_request_by_ip" + B
			+ ", drop_hostname_without_domain" + B + ", drop_ptr_for_private_ip" + B + ", allow_ptr_for_server_ip" + B
			+ ", allowed_request_type" + S + ", blocked_request_type" + S + ")",
		"insert into dns_setup(upstream_timeout) select 5 from dual where not exists(select * from dns_setup)",
		"create table if not exists zone_file(id int auto_increment primary key, domain" + S + ", zone clob default ''"
			+ ", bypass_auth" + B + ", bypass_filter" + B + ", bypass_log" + B + ")",
		"create table if not exists user(id int auto_increment primary key, name" + S + ", passwd" + S
			+ ", description" + S + ", token" + S + ", policy_id int default 1, ft_policy_id" + I
			+ ", exp_date varchar not null default '', ldap_id" + I + ", ldap_dn" + S + ", mass_flag" + B + ")",
		"create table if not exists user_ip(id int auto_increment primary key, user_id" + I + ", start_ip" + S
			+ ", end_ip" + S + ")",
		"create table if not exists user_grp(user_id" + I + ", grp_id" + I + ", ldap_id" + I + ")",
		"create table if not exists ip_session(ip varchar primary key, uname" + S + ")",
		"create table if not exists grp(id int auto_increment primary key, name" + S + ", policy_id int default 1"
			+ ", ft_policy_id" + I + ", ft_stime" + S + ", ft_etime" + S + ", ldap_id" + I + ")",
		"create table if not exists policy(id int auto_increment primary key, name" + S + ", enable_filter boolean default true"
			+ ", block_all" + B + ", block_unclass" + B + ", log_only" + B + ", quota" + I + ", quota_all" + B
			+ ", max_domain_len" + I + ", block_covert_chan" + B + ", block_mailer_worm" + B + ", block_dns_rebinding" + B
			+ ", a_record_only" + B + ", bwdt_limit" + I + ", ad_remove" + B + ", disable_application_control" + B
			+ ", disable_proxy" + B + ", safe_mode" + I + ", safe_mode_without_youtube" + B + ", bt_stime" + S
			+ ", bt_etime" + S + ", block_category" + S + ", quota_category" + S + ", points" + I + ")",
		"insert into policy(id, name) select 1, 'Default' from dual where not exists(select * from policy)",
		"create table if not exists wh_policy(wh_id" + I + ", policy_id" + I + ")",
		"create table if not exists whkw_policy(whkw_id" + I + ", policy_id" + I + ")",
		"create table if not exists common_bypass(bypass_auth boolean default true, bypass_filter boolean default true, domain clob)",
		"insert into common_bypass(bypass_auth) select true from dual where not exists(select * from common_bypass)",
		"create table if not exists whitelist(id int auto_increment primary key, domain" + S + ", bypass_auth" + B
			+ ", bypass_filter" + B + ", bypass_log" + B + ", admin_block" + B + ", drop_packet" + B + ")",
		"create table if not exists whitelist_kw(id int auto_increment primary key, keyword" + S + ", bypass_auth" + B
			+ ", bypass_filter" + B + ", bypass_log" + B + ", admin_block" + B + ", drop_packet" + B + ")",
		"create table if not exists ldap(id int auto_increment primary key, host" + S + ", port" + I + ", use_ssl" + B
			+ ", ssl_certificate_cn" + S + ", admin" + S + ", passwd" + S + ", basedn" + S + ", domain" + S
			+ ", period int default 60, ldap_type int default 1, dns_ip" + S + ", dns_timeout int default 5"
			+ ", dns_load_balance" + B + ", follow_referral" + B + ", zone_transfer" + B + ", exclude_keyword" + S + ")",
		"create table if not exists category_custom(id int primary key, name" + S + ", blank_block" + B + ")",
		"create table if not exists category_system(id int primary key, name" + S + ")",
		"create table if not exists category_domain(domain" + S + ", category_id" + I + ")",
		"create table if not exists category_jahas(id int primary key, name" + S + ", description" + S + ")",
		"create table if not exists allowed_ip(dns_allowed varchar not null default '', dns_blocked varchar not null default ''"
			+ ", login_allowed varchar not null default '', gui_allowed varchar not null default '', bypass_all varchar not null default '')",
		"insert into allowed_ip(dns_allowed) select '' from dual where not exists(select * from allowed_ip)",
		"create table if not exists access_control(dns_allowed varchar not null default '', dns_blocked varchar not null default ''"
			+ ", bypass_all varchar not null default '')",
		"insert into access_control(dns_allowed) select '' from dual where not exists(select * from access_control)",
		"create table if not exists redirection(src" + S + ", dst" + S + ")",
		"create table if not exists free_time(stime" + S + ", etime" + S + ", wday" + S + ")",
		"create table if not exists policy_application(enable_control" + B + ", execution_interval int default 60"
			+ ", block_ultrasurf" + B + ", block_tor" + B + ", pname varchar not null default '', title varchar not null default ''"
			+ ", exclude varchar not null default '')",
		"insert into policy_application(enable_control) select false from dual where not exists(select * from policy_application)",
		"create table if not exists policy_proxy(enable_proxy" + B + ", block_ip_host" + B + ", block_other_browser" + B
			+ ", blocked_keyword" + S + ", ie_proxy_bypass" + S + ", cache_ttl int default 60)",
		"insert into policy_proxy(enable_proxy) select false from dual where not exists(select * from policy_proxy)",
		"create table if not exists policy_cxblock(enable_filter" + B + ", block_ip_host" + B + ", blocked_keyword" + S
			+ ", cache_ttl int default 60)",
		"insert into policy_cxblock(enable_filter) select false from dual where not exists(select * from policy_cxblock)",
		"create table if not exists policy_nxproxy(enable_filter" + B + ", local_dns" + S + ", local_domain" + S
			+ ", auto_switch_domain" + S + ", use_auto_switch" + B + ")",
		"insert into policy_nxproxy(enable_filter) select false from dual where not exists(select * from policy_nxproxy)",
		"create table if not exists policy_globlist(ad_remove" + B + ", block_ads" + B + ", block_phimal" + B + ", block_porn" + B + ")",
		"insert into policy_globlist(ad_remove) select false from dual where not exists(select * from policy_globlist)",
		"create table if not exists block_page(block_page clob, login_page clob, welcome_page clob)",
		"insert into block_page(block_page) select null from dual where not exists(select * from block_page)",
		"create table if not exists alert(admin_email" + S + ", admin_cc" + S + ", smtp_host" + S + ", smtp_port int default 25"
			+ ", smtp_enc_type" + I + ", smtp_user" + S + ", smtp_passwd" + S + ", period int default 10, system_only" + B
			+ ", alert_category varchar not null default '')",
		"insert into alert(period) select 10 from dual where not exists(select * from alert)",
		"create table if not exists classifier_ruleset(target" + S + ", keyword" + S + ", points" + I + ", category_id" + I + ")",
		"create table if not exists classifier_setup(mod_cnt" + I + ")",
		"insert into classifier_setup(mod_cnt) select 0 from dual where not exists(select * from classifier_setup)",
		"create table if not exists login_request(id int auto_increment primary key, ctime" + S + ", uname" + S
			+ ", clt_ip" + S + ", osname" + S + ")",
		"create table if not exists blocklist(id int auto_increment primary key, url" + S + ", category_id" + I
			+ ", last_file_size bigint default 0, merge_cnt" + I + ", priority" + I + ")",
		"create table if not exists blocklist_thread(url" + S + ", stime" + I + ", line_cnt" + I + ")",
		"insert into blocklist_thread(url) select '' from dual where not exists(select * from blocklist_thread)",
		"create table if not exists recat(id int auto_increment primary key, domain" + S + ", category_id" + I
			+ ", category_name" + S + ", blacklist_type" + I + ", score" + I + ", ctime" + S + ")",
	};

	/**
	 * No statement here seeds a row, so every traffic table starts empty. The log and block tables
	 * store ids rather than text. The names live in log_domain, log_user and log_clt_ip, whose
	 * text columns are unique, so each value is stored once. log_category's id has no
	 * auto_increment, so the writer must supply it. proxy_log holds the columns that
	 * Database.getRequestLogSql selects, in the same order. cnt defaults to 1, so a row inserted
	 * without it counts one request.
	 */
	private static final String[] TRAFFIC_DB = {
		"create table if not exists log(id bigint auto_increment primary key, ctime" + S + ", cnt int default 1"
			+ ", domain_id" + I + ", first_catid" + I + ", user_id" + I + ", clt_ip_id" + I + ")",
		"create table if not exists block(id bigint auto_increment primary key, ctime" + S + ", cnt int default 1"
			+ ", domain_id" + I + ", first_catid" + I + ", user_id" + I + ", clt_ip_id" + I + ")",
		"create table if not exists log_domain(id int auto_increment primary key, domain varchar unique)",
		"create table if not exists log_category(id int primary key, category" + S + ")",
		"create table if not exists log_user(id int auto_increment primary key, user varchar unique)",
		"create table if not exists log_clt_ip(id int auto_increment primary key, clt_ip varchar unique)",
		"create table if not exists netflow(id bigint auto_increment primary key, ctime" + S + ", clt_ip" + S + ", user" + S
			+ ", src_ip bigint default 0, dst_ip bigint default 0, src_port" + I + ", dst_port" + I
			+ ", size bigint default 0, protocol" + I + ")",
		"create table if not exists signal(id bigint auto_increment primary key, ctime" + S + ", clt_ip" + S + ", user" + S
			+ ", token" + S + ", domain" + S + ")",
		"create table if not exists proxy_log(id bigint auto_increment primary key, ctime" + S + ", block_flag" + I
			+ ", reason_id" + I + ", domain" + S + ", clt_ip" + S + ", user" + S + ", policy" + S + ", grp" + S
			+ ", category" + S + ", cnt int default 1, type" + I + ", detail" + S + ")",
		"create table if not exists request_count_1m(ctime" + S + ", cnt" + I + ")",
		"create table if not exists request_count_5m(ctime" + S + ", cnt" + I + ")",
		"create table if not exists request_count_1h(ctime" + S + ", cnt" + I + ")",
		"create table if not exists request_count_1d(ctime" + S + ", cnt" + I + ")",
		"create table if not exists report_cache(kw varchar primary key, ctime" + S + ", chart1 clob, chart2 clob)",
	};

	/**
	 * These admin, config and block_page tables are separate from the config DB's tables of the
	 * same names. Here the config flags are varchar, so the seeded enable_login holds the text
	 * 'false'. The admin row gets name 'admin' with admin_pw ''. block_page gets no seed row here,
	 * unlike in the config DB.
	 */
	private static final String[] LOCAL_DB = {
		"create table if not exists admin(name varchar default 'admin', admin_pw" + S + ")",
		"insert into admin(name) select 'admin' from dual where not exists(select * from admin)",
		"create table if not exists config(enable_login" + S + ", login_domain" + S + ", logout_domain" + S
			+ ", disable_login_redirection" + S + ")",
		"insert into config(enable_login) select 'false' from dual where not exists(select * from config)",
		"create table if not exists block_page(block_page clob, login_page clob, welcome_page clob)",
	};

	/**
	 * domain_jahas is keyed on domain, so each domain holds one category and inserting the same
	 * domain twice fails. blocklist_cache and cluster_sync have no key and accept duplicate rows.
	 */
	private static final String[] JAHASLIST_DB = {
		"create table if not exists domain_jahas(domain varchar primary key, category" + I + ")",
		"create table if not exists blocklist_cache(domain" + S + ", blocklist_id" + I + ", category_id" + I + ", merge_flag" + B + ")",
		"create table if not exists cluster_sync(domain" + S + ", category_id" + I + ", action" + I + ")",
	};

	/**
	 * Returns true only when every statement of CONFIG_DB ran; each create method below works the
	 * same way with its own list.
	 */
	public static boolean createConfigDb(Logger logger) {
		return create("config", CONFIG_DB, logger);
	}

	/**
	 * traffic is also the database that getLogConnection opens and that Database's netflow and
	 * block-log base queries read.
	 */
	public static boolean createTrafficDb(Logger logger) {
		return create("traffic", TRAFFIC_DB, logger);
	}

	/**
	 * local is the database that Database.getLocalConnection opens.
	 */
	public static boolean createLocalDb(Logger logger) {
		return create("local", LOCAL_DB, logger);
	}

	// The persistent and in-memory response caches keep no tables of their own yet.
	public static boolean createPstcacheDb(Logger logger) {
		// With an empty list, create() runs nothing, so the result depends only on whether the
		// connection opened unbroken.
		return create("pstcache", new String[0], logger);
	}

	public static boolean createCacheDb(Logger logger) {
		return create("cache", new String[0], logger);
	}

	/**
	 * jahaslist is also what Database's blacklist, domain and jahas getters open.
	 */
	public static boolean createJahaslistDb(Logger logger) {
		return create("jahaslist", JAHASLIST_DB, logger);
	}

	/**
	 * Brings an older config DB up to this software's version.
	 */
	public static boolean updateConfigDb(Logger logger) {
		// try-with-resources closes the connection on each return path.
		try (DbConnection conn = Database.getConnection("config")) {
			if (conn.isBroken()) return false;
			// The bound condition version < VERSION means a database already at or past 4517 keeps
			// its number, while a fresh one moves from 0 to 4517. The method returns whatever
			// execute reports.
			return conn.execute("update config set version = ? where version < ?", new Object[]{VERSION, VERSION});
		}
	}

	/**
	 * name picks the database file through Database.getConnection, and each statement runs with an
	 * empty parameter array.
	 */
	private static boolean create(String name, String[] sqls, Logger logger) {
		try (DbConnection conn = Database.getConnection(name)) {
			// A broken connection returns false before any statement runs, with nothing logged
			// here.
			if (conn.isBroken()) return false;
			for (String sql : sqls) {
				// On the first failure, the database name and statement text are logged and the
				// later statements are skipped; the statements before it have already run.
				if (!conn.execute(sql, new Object[0])) {
					logger.error("DSc, {} DB: failed: {}", name, sql);
					return false;
				}
			}
			// Reached only when every statement succeeded, which is always the case for an empty
			// list.
			return true;
		}
	}
}
