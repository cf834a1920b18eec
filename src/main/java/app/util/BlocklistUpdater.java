/*
 * Merges downloaded domain blocklists into the domain_jahas table. run walks every usable
 * blocklist row in priority order, while startMerge hands one list id to a BlocklistMergeThread;
 * both go through mergeBlocklist, which marks the shared blocklist_thread row as active, downloads
 * the list, parses it and records its size. A non-empty url in blocklist_thread means a merge is
 * running, and the callers of mergeBlocklist clear it afterwards. Each parsed domain is checked
 * against well-known domains, earlier scans, existing Jahaslist entries and a DNS lookup before it
 * is stored.
 */
package app.util;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

import app.AppConfig;
import app.AppConfig2;
import app.Database;
import nxd.data.DomainList;
import nxd.data.ActiveThreadData;
import nxd.dns.ResolverFactory;
import nxd.util.DateUtils;
import nxd.util.DbConnection;
import nxd.util.FileUtil;
import nxd.util.IpUtil;
import nxd.util.ResultRow;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Type;

public class BlocklistUpdater extends Thread {

	
	Logger logger = null;
	
	private AppConfig config = null;
	private DomainList wellKnownDomains = null;
	
	/**
	 * Seconds, passed to the resolver's setTimeout for each existence lookup; the download
	 * timeouts below go to both IpUtil.downloadFile and curl.
	 */
	private final int dnsTimeoutSeconds = 6;
	private final int downloadReadTimeout = 12;
	private final int downloadConnectTimeout = 6;
	
	/**
	 * 30 MiB cap on one downloaded list, given to both download paths.
	 */
	private final int maxDownloadBytes = 30 * 1024 * 1024;
	
	/**
	 * Stays empty on Windows or when curl is in neither /bin nor /usr/bin, which makes curlTest
	 * and curlDownload return false.
	 */
	private static String curlPath = "";

	
	
	static {
		
		if(!StringUtil.isWindows()) {
			// Find 'curl' command
			if(FileUtil.exists("/bin/curl")) {
				curlPath = "/bin/curl";
			}
			else if(FileUtil.exists("/usr/bin/curl")) {
				curlPath = "/usr/bin/curl";
			}
		}
	}

	
	
	public BlocklistUpdater() {
		
		logger = LoggerFactory.getLogger(this.getClass());
		config = AppConfig.getInstance();
		wellKnownDomains = DomainList.getInstance();
	}
	
	
	
	
	private boolean isInJahaslist(String domain) {
		
		try(DbConnection db = Database.getInstance().getDomainConnection()) {
			
			String sql = "select count(*) from domain_jahas where domain = ?";
			
			// Counts rows for the exact domain; a database error is logged and reads as absent, so
			// the domain goes on to the later checks.
			int total = db.queryInt(sql, new Object[]{domain});
			if(total > 0) {
				return true;
			}
		}
		catch(Exception e) {
			logger.error("BlocklistUpdate.isDomainAlreadyInJahaslist, " + e.toString());
		}
		
		return false;
	}
	
	
	
	private boolean isDomainScanned(String domain) {

		try(DbConnection db = Database.getInstance().getDomainConnection()) {
			
			String sql = "select count(*) from blocklist_cache where domain = ?";
			
			// Any cached row, resolved or not, marks the domain as scanned, so domains cached as
			// nonexistent are not looked up again on later runs.
			int total = db.queryInt(sql, new Object[]{domain});
			if(total > 0) {
				return true;
			}
		}
		catch(Exception e) {
			logger.error("BlocklistUpdate.isDomainAlreadyScanned, " + e.toString());
		}
		
		return false;
	}
	

	
	
	private void addDomainIntoBlocklistCache(String domainName, int blocklistId,
			int categoryId, boolean existFlag) {
		
		try(DbConnection db = Database.getInstance().getDomainConnection()) {
			
			String sql = 
					"insert into blocklist_cache(domain, blocklist_id, category_id, merge_flag)"
					+ " values(?, ?, ?, ?)";
			// existFlag goes into merge_flag: true for a domain that resolved and was merged,
			// false for one that failed the DNS check.
			db.execute(sql, new Object[]{domainName, blocklistId, categoryId, existFlag});
			
			logger.debug("BlocklistUpdate.addDomainIntoBlocklistCache, A domain added into "
					+ "blocklist_cache, domain = {}, mergeFlag = {}.", domainName, existFlag);
		}
		catch(Exception e) {
			logger.error("BlocklistUpdate.addDomainIntoBlocklistCache, " + e.toString());
		}
	}
	
	
	
	private void addDomainIntoJahaslist(String domainName, int categoryId) {
		
		try(DbConnection db = Database.getInstance().getDomainConnection()) {
			
			// Keyed on domain, so a domain already present gets its category updated rather than a
			// second row.
			String sql = "merge into domain_jahas(domain, category) key(domain) values(?, ?)";
			db.execute(sql, new Object[]{domainName, categoryId});

			if(config.clusterEnabled) {
				// With clustering on, the same domain is queued with action 1 in cluster_sync on
				// the same connection.
				sql = "insert into cluster_sync(domain, category_id, action) values(?, ?, 1)";
				db.execute(sql, new Object[]{domainName, categoryId});
			}
			
			logger.info("BlocklistUpdate.addDomainIntoJahaslist, A domain added into "
					+ "Jahaslist, domain = {}, categoryId = {}.", domainName, categoryId);
		}
		catch(Exception e) {
			logger.error("BlocklistUpdate.addDomainIntoJahaslist, {}", e.toString());
		}
	}
	
	
	
	/**
	 * Only an A lookup through the upstream resolver with a SUCCESSFUL result counts. Resolver errors, timeouts and other
	 * results count as nonexistent.
	 */
	private boolean domainExists(final String domain) {
		
		Resolver resolver = null;
		try {
			resolver = ResolverFactory.getInstance().getResolver();
			resolver.setTimeout(dnsTimeoutSeconds);
		} 
		catch (Exception e) {
			
			// A resolver that cannot be obtained or configured counts as nonexistent, so the
			// caller caches the domain with merge_flag false.
			logger.error("DS_dDE, {}, {}\n", domain, e.toString());
			
			return false;
		}

		try {
			Lookup lookup = new Lookup(domain, Type.A);
			lookup.setResolver(resolver);
			lookup.run();
			if (lookup.getResult() != Lookup.SUCCESSFUL) {
				return false;
			}
		}
		catch(Exception e) {
			logger.debug("BlocklistUpdate.doesDomainExist, {}, {}.", domain, e.toString());
			return false;
		}
		
		return true;
	}
	
	
	
	private String toFileName(String rawUrl) {
		
		return rawUrl.replaceFirst("https?://", "").replaceAll("[\\./\\?=]", "_");
	}
	
	
	
	public static boolean curlTest(final String rawUrl) {
		
		if(StringUtil.isEmpty(curlPath))
			return false;
		
		StringBuilder cmdOut = new StringBuilder();
		
		boolean stat = StringUtil.runCommand(new String[]{curlPath, rawUrl, "--head"}, cmdOut);
		System.out.println("BlocklistUpdate.curlTest, " + cmdOut.toString());
		return stat;
	}
	
	
	private boolean curlDownload(final String rawUrl, final String fileName) {
		
		if(StringUtil.isEmpty(curlPath))
			return false;
		
		logger.info("BlocklistUpdate.curlFile, Downloading {}", rawUrl);
		
		StringBuilder cmdOut = new StringBuilder();
		
		// An HTTP error fails, and a stalled or oversized download stops, as in IpUtil.downloadFile.
		boolean stat = StringUtil.runCommand(new String[]{curlPath, rawUrl, "--fail",
				"--connect-timeout", String.valueOf(downloadConnectTimeout), "--speed-time", String.valueOf(downloadReadTimeout),
				"--speed-limit", "1", "--max-filesize", String.valueOf(maxDownloadBytes), "--output", fileName}, cmdOut);
		if(stat) {
			logger.debug(cmdOut.toString());
		}
		else {
			logger.error(cmdOut.toString());
		}
		
		return stat;
	}
	
	
	
	private String downloadFile(final String rawUrl) {
		
		// The name joins the tmp directory, the current time as yyyyMMddHHmm and the flattened
		// URL, so two downloads of the same URL within one minute share a path.
		String destPath = AppConfig2.tmpDir + "/" + DateUtils.formatNow("yyyyMMddHHmm") 
				+ "_" + toFileName(rawUrl);
		
		logger.info("BlocklistUpdate.downloadFile, Downloading {}", rawUrl);
		logger.info("BlocklistUpdate.downloadFile, Destination filename = {}", destPath);
		
		boolean stat = IpUtil.downloadFile(rawUrl, destPath, downloadConnectTimeout, 
				downloadReadTimeout, maxDownloadBytes, false);
		// curl is only a fallback when the built-in download fails, and it also returns false when
		// no curl was found.
		if(!stat)
			stat = curlDownload(rawUrl, destPath);
		
		if(stat) {
			return destPath;
		}
		else {
			logger.error("BlocklistUpdate.downloadFile, Empty file, {}", rawUrl);
		}
		
		return "";
	}
	
	
	
	private void updateMergeCount(int blocklistId, int cnt, int lineCnt) {

		try(DbConnection db = Database.getInstance().getConnection()) {
			
			// cnt is added to the running total, while line_cnt is overwritten with the current
			// line position; with no where clause this touches every blocklist_thread row.
			db.execute("update blocklist set merge_cnt = merge_cnt + ? where id = ?", new Object[]{cnt, blocklistId});
			db.execute("update blocklist_thread set line_cnt = ?", new Object[]{lineCnt});
		}
		catch(Exception e) {
			logger.error("BlocklistUpdate.addMergeCnt, " + e.toString());
		}
	}
	
	
	
	public ActiveThreadData getActiveThread() {
		
		try(DbConnection db = Database.getInstance().getConnection()) {
			
			// Only the first row is read; an absent row, an empty url or a database error all mean
			// no merge is running.
			String sql = "select * from blocklist_thread limit 1";
			
			ResultRow rs = db.queryOne(sql);
			if(rs == null) {
				return null;
			}
			
			String url = rs.getString("url");
			int stime = rs.getInt("stime");
			int lineCnt = rs.getInt("line_cnt");
			if(StringUtil.isEmpty(url)) {
				return null;
			}
			
			ActiveThreadData atd = new ActiveThreadData();
			atd.url = url;
			atd.stime = stime;
			atd.lineCnt = lineCnt;
			
			return atd;
		}
		catch(Exception e) {
			logger.error("BlocklistUpdate.unsetActiveThread, " + e.toString());
		}
		
		return null;
	}
	
	
	public boolean hasActiveThread() {
		
		ActiveThreadData atd = getActiveThread();
		if(atd == null) {
			return false;
		}
		
		return true;
	}
	
	
	
	private void setActiveThread(String url) {
		
		try(DbConnection db = Database.getInstance().getConnection()) {
			
			// Resets line_cnt and stamps the start in seconds, which getActiveThread later reports
			// as stime.
			db.execute("update blocklist_thread set url = ?, stime = ?, line_cnt = 0",
					new Object[]{url, DateUtils.currentSeconds()});
		}
		catch(Exception e) {
			logger.error("BlocklistUpdate.setActiveThread, " + e.toString());
		}
	}
	
	
	
	public void clearActiveThread() {
		
		try(DbConnection db = Database.getInstance().getConnection()) {
			
			// An empty url is what getActiveThread reads as idle.
			db.execute("update blocklist_thread set url = ''");
		}
		catch(Exception e) {
			logger.error("BlocklistUpdate.unsetActiveThread, " + e.toString());
		}
	}
	
	
	
	
	private int parseBlocklist(final String fileName, int blocklistId, int categoryId) {

		logger.info("BlocklistUpdate.parseBlocklist, filename = {}", fileName);
		
		int lineCnt = 0;
		int scanCnt = 0;
		int tmpMergeCnt = 0;
		int mergeCnt = 0;
		
		// Prevent flooding DB by update the count of a row for each line
		// No need to update for each line.
		final int batchSize = 5;
		
		int domainPos = -1; // We don't know the position of a domain yet.
		
		try(Scanner scan = new Scanner(new File(fileName))) {
			
			while(scan.hasNext()) {
				
				String line = scan.nextLine();
				
				lineCnt++;
				
				line = line.trim();
				if(StringUtil.isEmpty(line) || line.startsWith("#")) {
					continue;
				}
				
				String[] cols = line.split("\\s+");
				if(cols.length > 2) {
					continue;
				}
				
				if(domainPos < 0) {
					// We don't know if a domain is located in the first column
					// or the second column.
					if(cols.length == 1 && cols[0].contains(".")) {
						domainPos = 0;
					}
					else if(cols.length == 2 && cols[1].contains(".")) {
						domainPos = 1;
					}
					
					// Abandon if domain column is not found
					if(domainPos < 0) {
						continue;
					}
				}
				
				// The last column is used whatever domainPos holds; domainPos only skips lines
				// until the first one that looks like a list entry, after which both one- and
				// two-column lines are accepted.
				String domainName = cols[cols.length - 1];
				
				// scanCnt counts every candidate from here on, including the URLs, IPs and
				// duplicates skipped below.
				scanCnt++;
				if(domainName.contains("/")) {
					logger.info("BlocklistUpdate.parseBlocklist, We don't need a URL, {}", domainName);
					continue;
				}
				else if(IpUtil.isValidIp(domainName)) {
					logger.info("BlocklistUpdate.parseBlocklist, We don't need an IP, {}", domainName);
					continue;
				}
				
				final String rawName = domainName;
				domainName = domainName.replaceFirst("^www?[0-9]*\\.", "");
				if(!domainName.contains(".")) {
					logger.info("BlocklistUpdate.parseBlocklist, Invalid domain without 'www', "
							+ "{}", rawName)
					;
					continue;
				}

				// Well known domain, e.g. www.google.com, www.naver.com
				if(wellKnownDomains.contains(domainName)) {
					logger.debug("BlocklistUpdate.parseBlocklist, It's a wellknown domain, {}", domainName);
					continue;
				}
				
				// Already scanned
				if(isDomainScanned(domainName)) {
					logger.debug("BlocklistUpdate.parseBlocklist, We scanned it already, {}", domainName);
					continue;
				}

				// Already in the Jahaslist.
				if(isInJahaslist(domainName)) {
					logger.debug("BlocklistUpdate.parseBlocklist, We have it already in "
							+ "Jahaslist, {}", domainName);
					continue;
				}
				
				// Not an existing domain
				if(!domainExists(domainName)) {
					logger.debug("BlocklistUpdate.parseBlocklist, Not existing domain, {}", domainName);
					// Caching the miss keeps the DNS lookup, with its six-second timeout, from
					// being repeated for this domain on later runs.
					addDomainIntoBlocklistCache(domainName, blocklistId, categoryId, false);
					continue;
				}
				
				addDomainIntoBlocklistCache(domainName, blocklistId, categoryId, true);
				addDomainIntoJahaslist(domainName, categoryId);
				
				// Flushes before counting the current merge: after merges 1 to 5 tmpMergeCnt is 5,
				// so the sixth merge writes 5 and restarts the batch at 1.
				if(tmpMergeCnt >= batchSize) {
					updateMergeCount(blocklistId, tmpMergeCnt, lineCnt);
					tmpMergeCnt = 0;
				}
				
				tmpMergeCnt++;
				mergeCnt++;
			}
		} 
		catch (IOException e) {
			logger.error("BlocklistUpdate.parseBlocklist, " + e.toString());
		}
		
		// Runs even after an IOException, writing the remainder (possibly 0) and the final line
		// count.
		updateMergeCount(blocklistId, tmpMergeCnt, lineCnt);
		
		logger.info("BlocklistUpdate.parseBlocklist, filename = {}, scanCnt = {}, mergeCnt = {}.", 
				fileName, scanCnt, mergeCnt);
		
		return mergeCnt;
	}
	
	
	
	
	public int mergeBlocklist(int bcId) {
		
		String url = "";
		int categoryId = 0;
		long lastFileSize = 0;
		
		try(DbConnection db = Database.getInstance().getConnection();
				ResultRow rs = db.queryOne("select * from blocklist where id = ?", new Object[]{bcId})) {
			
			// A missing row leaves url empty and categoryId 0, and the merge still goes on with
			// those values.
			if(rs != null) {
				url = rs.getString("url");
				categoryId = rs.getInt("category_id");
				lastFileSize = rs.getLong("last_file_size");
			}
		} 
		catch (Exception e) {
			logger.error("BlocklistUpdate.merge, URL = {}, Error = {}", url, e.toString());
			// A query failure returns -1 before the active marker is set.
			return -1;
		}
		
		// Marked before the download so other starters see the merge as running during it;
		// mergeBlocklist never clears it, its callers do.
		setActiveThread(url);
		
		final String fileName = downloadFile(url);
		
		final long fileSize = FileUtil.size(fileName);
		
		int mergeCnt = 0;

		// A single-pass loop: break from either branch jumps to the file deletion below.
		do {
			
			// Skips parsing when the download failed, is empty, or has the same byte length as
			// last time; a list still 48213 bytes long is treated as unchanged.
			if(StringUtil.isEmpty(fileName) || fileSize == 0 || fileSize == lastFileSize) {
				// No need to update the items.
				logger.info("BlocklistUpdate.merge, URL = {}, Nothing to update.", url);
				break;
			}
			
			mergeCnt = parseBlocklist(fileName, bcId, categoryId);
			try(DbConnection db = Database.getInstance().getConnection()) {
				// Saved only after parsing, so skipped runs leave the stored size as it was.
				db.execute("update blocklist set last_file_size = ? where id = ?", new Object[]{fileSize, bcId});
			}
			break;
			
		} while(true);
		
		FileUtil.delete(fileName);
		
		return mergeCnt;
	}
	
	
	
	public void startMerge(int bcId) {
	  
	  // prevent concurrency
	  BlocklistMergeThread t = new BlocklistMergeThread(this, bcId);
	  // Returns at once; the new thread checks the active marker itself.
	  t.start();
	}
	
	
	@Override
	public void run() {
		
		// Is there any active thread working already?
		ActiveThreadData atd = getActiveThread();
		if(atd != null) {
			logger.error("BlocklistUpdate.merge, We already have an active thread "
					+ "working on {} from {}.", atd.url, atd.getStime());
			return;
		}
		
		try(DbConnection db = Database.getInstance().getConnection();
				ResultRow rs = db.query("select * from blocklist where priority > -1 order by priority desc, lower(url) asc")) {
				// priority=-1 means this cannot be used
			
			while(rs.next()) {
				
				int id = rs.getInt("id");
				String url = rs.getString("url");
				
				// Each list is preceded by a delay of StringUtil.randomInt(0, 20) seconds.
				int sleepSec = StringUtil.randomInt(0, 20);
				logger.info("BlocklistUpdate.run, url = {}, sleepSc = {}.", url, sleepSec);
				StringUtil.sleep(1000 * sleepSec);
				
				// Every call re-marks the active row with its own URL; the marker is cleared only
				// once, after the last list.
				mergeBlocklist(id);
			}
		} 
		catch (Exception ex) {
			logger.error("BlocklistUpdate.run, {}", ex.toString());
		}
		
		// Also reached after a query error, so the active marker is cleared anyway.
		clearActiveThread();
	}
	
	
	
	public static void main(String[] args) {
	}
	
}
