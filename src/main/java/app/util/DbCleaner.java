/*
 * Deletes rows older than the retention window from a fixed list of traffic and report tables in
 * the log database, running one delete per table over a single connection.
 */
package app.util;

import app.AppConfig;
import app.Database;
import nxd.util.DbConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbCleaner {
	private Logger logger = null;
	private AppConfig settings = null;
	
	public DbCleaner() {
		logger = LoggerFactory.getLogger(this.getClass());
		settings = AppConfig.getInstance();
	}
	
	public void deleteOldTrafficData() {
		logger.info("DbCleaner.deleteOldTrafficData, Started.");
		
		try (DbConnection conn = Database.getInstance().getLogConnection()) {
			int days = settings.logRetentionDays;
			if (days < 3) days = 3;  // keep at least 3 days of data
			String[] tables = {
				"log", 
				"signal", 
				"netflow", 
				"block", 
				"request_count_1m", 
				"request_count_5m", 
				"request_count_1h", 
				"request_count_1d",
				"report_cache",
			};
			
			for (String table: tables) {
				logger.debug("DbCleaner.deleteOldTrafficData, Deleting data from {}.", table);
				// The cutoff is computed in SQL as now minus days, formatted yyyyMMddHHmm. With
				// days = 3, rows whose ctime is below that stamp are removed. A retention of 0 or
				// less is raised to 3 first.
				String sql = String.format("delete from %s where ctime <", table);
				sql += String.format(" formatdatetime(dateadd('DAY', -%s, now()), 'yyyyMMddHHmm')", days);
				conn.execute(sql);
			}
		}
	}
}
