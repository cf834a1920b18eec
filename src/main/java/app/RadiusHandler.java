package app;

import java.net.InetSocketAddress;

import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.AccountingRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusException;
import org.tinyradius.util.RadiusServer;

import nxd.dao.UserDao;
import nxd.data.SessionManager;
import nxd.data.UserData;
import nxd.util.StringUtil;

/**
 * RADIUS accounting on radius_acct_port with radius_shared_secret (a request with another secret
 * fails its authenticator check in tinyradius and is dropped). An Accounting-Start signs the user
 * on at its Framed-IP-Address, with radius_local_domain stripped from the name ("user@domain",
 * "domain\\user"); an unknown user is first added to group radius_grp_id when radius_add_new is
 * set. An Accounting-Stop signs the address off when radius_enable_logout is set.
 */
public class RadiusHandler extends RadiusServer {
	private Main main = null;

	public RadiusHandler(Main main) {
		this.main = main;
	}

	@Override
	public String getSharedSecret(InetSocketAddress client) {
		// One secret serves every client address.
		return main.config.radiusSharedSecret;
	}

	// Authentication is not served (the auth port is not started).
	@Override
	public String getUserPassword(String userName) {
		return null;
	}

	@Override
	public RadiusPacket accountingRequestReceived(AccountingRequest request, InetSocketAddress client) throws RadiusException {
		int status = request.getAcctStatusType();
		// The domain is stripped before the empty check, so a name that is only "@domain" becomes
		// "" and is turned away below.
		String uname = stripLocalDomain(StringUtil.null2str(request.getUserName()));
		RadiusAttribute attr = request.getAttribute("Framed-IP-Address");
		String ip = attr == null ? "" : attr.getAttributeValue();

		// Nothing changes for such a request, but it still gets its response below.
		if (StringUtil.isEmpty(uname) || StringUtil.isEmpty(ip)) {
			main.logger.info("MRH, Accounting request without user or address, user = {}, ip = {}.", uname, ip);

		} else if (status == AccountingRequest.ACCT_STATUS_TYPE_START) {
			login(ip, uname);

		} else if (status == AccountingRequest.ACCT_STATUS_TYPE_STOP && main.config.radiusEnableLogout) {
			String old = SessionManager.getInstance().logout(ip);
			main.logger.info("MRH, Logout, {}, {}.", ip, old);
		}

		// The tinyradius default builds the Accounting-Response. Every request gets it, also one
		// ignored above, so the NAS stops resending it.
		return super.accountingRequestReceived(request, client);
	}

	private void login(String ip, String uname) {
		SessionManager sm = SessionManager.getInstance();

		if (sm.findByUname(uname) == null) {
			if (!main.config.radiusAddNew) {
				main.logger.info("MRH, Unknown user, {}, {}.", ip, uname);
				return;
			}

			UserData data = new UserData();
			data.name = uname;
			data.description = "RADIUS";
			data.grpId = main.config.radiusGrpId;
			if (!new UserDao().insert(data)) {
				main.logger.error("MRH, Couldn't add user, {}.", uname);
				return;
			}
			main.logger.info("MRH, New user added, {}.", uname);

			// The user table is reloaded by ConfigLoader, which polls every 2 seconds.
			for (int i = 0; i < 50 && sm.findByUname(uname) == null; i++) {
				// The wait is at most 50 × 100 ms = 5 s. register below runs even if the user has
				// not shown up by then.
				StringUtil.sleep(100);
			}
		}

		if (sm.register(ip, uname)) {
			main.logger.info("MRH, Login, {}, {}.", ip, uname);
		}
	}

	/**
	 * Only the first matching domain is stripped. Matching ignores case, and the rest keeps its
	 * case. With domain "corp", "Bob@CORP" gives "Bob" and "CORP\\bob" gives "bob".
	 */
	private String stripLocalDomain(String uname) {
		for (String d : main.config.radiusLocalDomains) {
			d = d.trim();
			// A blank entry is skipped because an empty domain would match every name ending in
			// "@" or starting with "\\".
			if (d.isEmpty()) continue;
			if (uname.toLowerCase().endsWith("@" + d.toLowerCase())) {
				// Also cuts the "@": length - d.length() - 1.
				return uname.substring(0, uname.length() - d.length() - 1);
			}
			if (uname.toLowerCase().startsWith(d.toLowerCase() + "\\")) {
				return uname.substring(d.length() + 1);
			}
		}
		return uname;
	}
}
