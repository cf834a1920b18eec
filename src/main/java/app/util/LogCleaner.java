/*
 * Deletes client IP and domain rows of the log database that no log or block row references,
 * logging counts before and after each delete. main runs one pass.
 */
package app.util;

import java.util.Properties;

import app.AppConfig2;
import app.Database;
import nxd.util.DbConnection;
import nxd.util.FileUtil;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogCleaner {
	Logger logger = null;
	
	/**
	 * Loads the properties file, points the rolling file appender at logFilePath and configures
	 * log4j before the logger is created, so this class logs to that file.
	 */
	public LogCleaner() {
		Properties properties = FileUtil.loadProperties(AppConfig2.propertiesPath);
		properties.setProperty("log4j.appender.rollingfile.File", AppConfig2.logFilePath);
		PropertyConfigurator.configure(properties);

		logger = LoggerFactory.getLogger(this.getClass());
	}
	
	public boolean cleanOrphans() {
		try (DbConnection conn = Database.getInstance().getLogConnection()) {
			logger.info("Cleaning log_clt_ip.");
			int oldCnt, newCnt;
			
			oldCnt = conn.queryInt("select count(*) from log_clt_ip");
			// A row survives if either table references it. Under SQL NOT IN rules, a null
			// clt_ip_id in log or block leaves every row kept.
			conn.execute("delete from log_clt_ip where id not in (select distinct(clt_ip_id) from log) and id not in (select distinct(clt_ip_id) from block)");
			newCnt = conn.queryInt("select count(*) from log_clt_ip");
			logger.info("{} client IP deleted, oldCnt = {}, newCnt = {}.", oldCnt - newCnt, oldCnt, newCnt);
			
			logger.info("Cleaning log_domain.");
			oldCnt = conn.queryInt("select count(*) from log_domain");
			conn.execute("delete from log_domain where id not in (select distinct(domain_id) from log) and id not in (select distinct(domain_id) from block)");
			newCnt = conn.queryInt("select count(*) from log_domain");
			logger.info("{} domain deleted, oldCnt = {}, newCnt = {}.", oldCnt - newCnt, oldCnt, newCnt);
			
			return true;
			
		} catch(Exception ex) {
			logger.error("DCdIOTD, {}", ex.toString());
			return false;
		}
	}
	
	public static void main(String[] args) {
		LogCleaner cleaner = new LogCleaner();
		cleaner.cleanOrphans();
	}
}
