/*
 * Runs as an endless thread loop. transferAll first reads the matching ldap rows into memory, so
 * the config connection is closed before any network work. It then makes one AXFR per row and
 * hands that domain's records to WildcardStore.put. A failed database read skips the whole round,
 * while a failed transfer skips only that domain.
 */
package nxd.dns;

import java.util.ArrayList;
import java.util.List;

import app.Database;
import nxd.util.DbConnection;
import nxd.util.ResultRow;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;
import org.xbill.DNS.ZoneTransferIn;

/**
 * Copies the zones of the AD domains whose ldap row asks for it (ldap_type 1, zone_transfer) from
 * their DNS server (the first of dns_ip) by AXFR, every ten minutes, into WildcardStore.
 * This is a singleton class.
 */
public class ZoneTransfer extends Thread {

	private static ZoneTransfer instance = null;
	private Logger logger = null;

	// Minutes between transfers.
	private final int period = 10;

	private ZoneTransfer() {
		setName("ZoneTransfer");
		logger = LoggerFactory.getLogger(getClass());
	}

	public static synchronized ZoneTransfer getInstance() {
		if (instance == null) {
			instance = new ZoneTransfer();
		}
		return instance;
	}

	private void transferAll() {
		String sql = "select domain, dns_ip, dns_timeout from ldap where ldap_type = 1 and zone_transfer = true";
		List<String[]> rows = new ArrayList<>();

		try (DbConnection db = Database.getInstance().getConfigConnection();
				ResultRow rs = db.query(sql)) {
			while (rs.next()) {
				rows.add(new String[] { rs.getString("domain"), rs.getString("dns_ip"), rs.getInt("dns_timeout") + "" });
			}
		} catch (Exception ex) {
			logger.error("ZTtA, {}", ex.toString());
			return;
		}

		for (String[] row : rows) {
			String domain = row[0].trim(), server = row[1].split(",")[0].trim();
			if (StringUtil.isEmpty(domain) || StringUtil.isEmpty(server))
				continue;

			try {
				ZoneTransferIn xfr = ZoneTransferIn.newAXFR(Name.fromString(domain, Name.root), server, null);
				// dns_timeout was carried as text; a value of 0 or less keeps the library's
				// default timeout.
				int timeout = StringUtil.toInt(row[2]);
				if (timeout > 0)
					xfr.setTimeout(timeout);

				List<Record> records = new ArrayList<>();
				for (Object o : xfr.run()) {
					Record r = (Record) o;
					// SOA records are dropped, so the store gets only the zone's other records.
					if (r.getType() != Type.SOA)
						records.add(r);
				}

				WildcardStore.getInstance().put(domain, records);
				logger.info("ZTtA, Zone {} from {}, {} records.", domain, server, records.size());
			} catch (Exception ex) {
				logger.error("ZTtA, Zone {} from {}, {}", domain, server, ex.toString());
			}
		}
	}

	@Override
	public void run() {
		while (true) {
			transferAll();
			// The wait counts from the end of a round, so rounds start ten minutes plus the
			// transfer time apart.
			StringUtil.sleep(period * 60 * 1000L);
		}
	}
}
