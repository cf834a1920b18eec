package app;

import app.policy.Session;
import nettrack.net.netflow.Accountant;
import nettrack.net.netflow.Flow;
import nxd.data.AdStore;
import nxd.data.SessionManager;
import nxd.util.DateUtils;
import nxd.util.DbConnection;
import nxd.util.IpUtil;

/**
 * Writes each NetFlow record to the traffic database's netflow table, with the user of its
 * source address ("" when no user is found there), and counts its bytes to that user's
 * bandwidth (AdStore).
 */
public class NetflowAccountant implements Accountant {
	private Main main = null;

	public NetflowAccountant(Main main) {
		this.main = main;
	}

	@Override
	public void account(Flow flow) {
		String srcIp = flow.srcAddr.getHostAddress();
		Session user = SessionManager.getInstance().findByIp(srcIp);
		// Bytes are counted only when a user is signed on at the source address; the flow row is
		// written either way.
		if (user != null) AdStore.getInstance().addBytes(user.name, flow.octets);

		try (DbConnection conn = Database.getInstance().getTrafficConnection()) {
			// ctime is the time of writing, to the minute, not the flow's own time. Both addresses
			// are stored as longs through IpUtil.ipToLong.
			if (!conn.execute("insert into netflow(ctime, clt_ip, user, src_ip, dst_ip, src_port, dst_port, size, protocol)"
					+ " values(?, ?, ?, ?, ?, ?, ?, ?, ?)",
					DateUtils.formatNow("yyyyMMddHHmm"), srcIp, user == null ? "" : user.name,
					IpUtil.ipToLong(srcIp), IpUtil.ipToLong(flow.dstAddr.getHostAddress()),
					flow.srcPort, flow.dstPort, flow.octets, flow.protocol)) {
				main.logger.error("MNA, DB error when writing a flow from {}.", srcIp);
			}
		}
	}
}
