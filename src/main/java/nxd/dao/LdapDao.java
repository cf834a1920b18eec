package nxd.dao;

import java.util.List;

import nxd.data.LdapData;
import nxd.util.ResultRow;

/**
 * The ldap table: what each kind of directory row (AdapDao: Active Directory, ldap_type 1)
 * answers, and the reading of one row.
 */
public abstract class LdapDao extends FirstDao {

	public abstract int selectCount();

	public abstract List<LdapData> selectList();

	public abstract boolean insert(LdapData data);

	/**
	 * One ldap row as LdapData.
	 */
	protected LdapData toLdapData(ResultRow rs) {
		// Reads the row rs is on now; the caller moves and closes rs. The column names must match
		// the ldap table.
		LdapData data = new LdapData();
		data.id = rs.getInt("id");
		data.host = rs.getString("host");
		data.port = rs.getInt("port");
		// These booleans are real boolean columns, read with getBoolean (unlike ConfigDao's local
		// text copy).
		data.useSsl = rs.getBoolean("use_ssl");
		data.sslCertificateCn = rs.getString("ssl_certificate_cn");
		data.admin = rs.getString("admin");
		data.passwd = rs.getString("passwd");
		data.basedn = rs.getString("basedn");
		data.domain = rs.getString("domain");
		data.period = rs.getInt("period");
		data.ldapType = rs.getInt("ldap_type");
		data.dnsIp = rs.getString("dns_ip");
		data.dnsTimeout = rs.getInt("dns_timeout");
		data.dnsLoadBalance = rs.getBoolean("dns_load_balance");
		data.followReferral = rs.getBoolean("follow_referral");
		data.zoneTransfer = rs.getBoolean("zone_transfer");
		data.excludeKeyword = rs.getString("exclude_keyword");
		return data;
	}
}
