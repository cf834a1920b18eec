/*
 * Refreshes the domain classification data. importJahaslist loads a zipped base list of
 * domain,category lines into domain_jahas, and the ruleset and category methods rebuild their
 * tables from local files or CategoryList. The remote update methods fetch recategorization lists
 * only when a fetched version number differs from the one saved beside the download. Those remote
 * paths share one pattern: build a local directory and file names from the URL, compare versions,
 * download, import through JahaslistDao, then save the new version only after importing.
 * rulesetUpdated limits updateRuleset to one effective run per instance, and main runs a single
 * remote update.
 */
package app.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.exception.ZipException;

import app.AppConfig;
import app.AppConfig2;
import app.Database;
import nxd.dic.CategoryList;
import nxd.util.DateUtils;
import nxd.util.DbConnection;
import nxd.util.FileUtil;
import nxd.util.IpUtil;
import nxd.util.StringUtil;
import nxd.dao.ClassifierRulesetDao;
import nxd.dao.JahaslistDao;
import nxd.data.ClassifierRulesetData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JahaslistUpdater {
	private Logger logger = null;
	/**
	 * Remote list fetched by updateRemoteRecatOne; the host is read from AppConfig when the
	 * instance is built.
	 */
	private final String randomListUrl = "http://" + AppConfig.getInstance().updateHost + "/lists/random.php?catver=4511";
	private final String recatListVersionUrl = "http://" + AppConfig.getInstance().updateHost + "/lists/recatlist.ver";
	/**
	 * Passed as the limit argument of both content fetches.
	 */
	private final int downloadLimit = 100000;
	private final String userAgent = "Mozilla/5.0 (Windows NT 6.3; NX38; rv:40.0) Gecko/20100101 Jahasfox/10.7";
	/**
	 * Set by updateRuleset once it completes. After that, further calls on this instance only log
	 * and return.
	 */
	private boolean rulesetUpdated = false;

	public JahaslistUpdater() {
		logger = LoggerFactory.getLogger(this.getClass());
	}
	
	/**
	 * Returns false when the base list is missing, extraction fails, no extracted file exists, or
	 * any later exception occurs. The extracted file is deleted on success and on those later
	 * exceptions.
	 */
	public boolean importJahaslist() {
		logger.info("JUpDJ, Populating Jahaslist.");
		if (!FileUtil.exists(AppConfig2.baselistPath)) {
			logger.error("JUpDJ, No baselist!");
			return false;
		}
		String tempFile = "";
		try {
			tempFile = ZipUtil.extractFirstFile(AppConfig2.baselistPath, "<zip-password>");
		} catch (ZipException ex) {
			logger.error("JahaslistDao.populateDomainJahas, {}", ex.toString());
			return false;
		}
		
		if (StringUtil.isEmpty(tempFile) || !FileUtil.exists(tempFile)) {
			logger.error("JUpDJ, No tempFile!");
			return false;
		}
		
		Map<String, Object> domains  = new HashMap<>();
		try (DbConnection conn = Database.getInstance().getDomainConnection()) {
			// The table is emptied before the file is read, so a failure part way leaves only the
			// batches already committed.
			conn.execute("truncate table domain_jahas");
			
			PreparedStatement stmt = conn.prepareStatement("insert into domain_jahas(domain, category) values(?, ?)");
			logger.info("JUpDJ, Starting.");
			int rowCnt = 0;
			
			try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(tempFile)))) {
				String line = null;
				while ((line = br.readLine()) != null) {
					String[] split = line.split(",");
					// Lines with fewer than two comma fields are skipped; fields after the second
					// are ignored.
					if (split.length < 2) continue;
					
					split = StringUtil.trimAll(split);

					String domain = split[0];
					int categoryId = StringUtil.toInt(split[1]);
					// A domain is recorded before its category is checked. So if its first line
					// had an invalid category, a later line repeating that domain is also skipped
					// rather than used.
					if (domains.containsKey(domain)) {
						logger.info("JUpDJ, Duplicated domain = {}", domain);
						continue;
					} else {
						domains.put(domain, null);
					}
					if (categoryId < 1 || categoryId > 99) {
						logger.info("JUpDJ, Invalid categoryId = {}", domain);
						continue;
					}

					stmt.setString(1, domain);
					stmt.setInt(2, categoryId);
					
					stmt.addBatch();
					// rowCnt is the count before this row, so the first flush happens at the
					// 2001st row (rowCnt 2000, rows 0 to 2000) and then every 2000 rows. The final
					// executeBatch below sends the remainder.
					if (rowCnt > 0 && rowCnt % 2000 == 0) {
						try {
							stmt.executeBatch();
							conn.commit();
						} catch (Exception ex) {
							logger.error("JUpDJ, {}", ex.toString());
							// Rethrown to the outer catch, which deletes the temp file and returns
							// false.
							throw ex;
						} 
						logger.info("JUpDJ, {} rows inserted.", rowCnt);
					}
					
					rowCnt ++;
				}
				
				stmt.executeBatch();
				conn.commit();
				// Releases the map that holds every distinct domain read.
				domains.clear();
				domains = null;
				logger.info("JUpDJ, {} rows inserted.", rowCnt);
				logger.info("Wait for creating index!");
			}
			
			FileUtil.delete(tempFile);
			return true;
			
		} catch(Exception ex) {
			logger.error("JUpDJ, {}", ex.toString());
			FileUtil.delete(tempFile);
			return false;
		}
	}
	
	/**
	 * Empties classifier_ruleset and reloads it from the ruleset file. Returns true even when
	 * nothing was imported, and false only on an exception.
	 */
	public boolean importClassifierRuleset() {
		logger.info("JUpCR, Populating classification ruleset.");
		try (DbConnection conn = Database.getInstance().getRulesetConnection()) {
			conn.execute("truncate table classifier_ruleset");
			
			int cnt = new ClassifierRulesetDao().importFile(AppConfig2.rulesetPath, false);
			if (cnt > 0) logger.info("JUpCR, {} data imported into classification ruleset.", cnt);
			
			return true;
			
		} catch(Exception ex) {
			logger.error("JUpCR, {}", ex.toString());
			return false;
		}
	}
	
	/**
	 * Replaces category_jahas with the entries of CategoryList. An id above 99 is logged as an
	 * error but still inserted, and an exception part way returns false.
	 */
	public boolean importCategories() {
		try (DbConnection conn = Database.getInstance().getRulesetConnection()) {
			conn.execute("truncate table category_jahas");
			for (String[] category: CategoryList.getCategories()) {
				int id = StringUtil.toInt(category[0]);
				String name = category[1];
				String descr = category[2];
				
				if (id > 99) {
					logger.error("JUuCJ, ID too big! - {}, {}", name, id);
				}
				
				conn.execute("insert into category_jahas(id, name, description) values(?, ?, ?)", 
						id, name, descr);
			}
			
			return true;
			
		} catch(Exception ex) {
			logger.error("JUuCJ, {}", ex.toString());
			return false;
		}
	}

	private String toDirName(String remoteUrl) {
		return remoteUrl.replaceFirst("https?://", "").replaceAll("[\\./\\?=]", "_");
	}
	
	private String toFileName(String remoteUrl) {
		return remoteUrl.replaceFirst(".*/", "").replaceAll("[\\./\\?=]", "_");
	}
	
	/**
	 * Replaces the scheme and host with a fixed repository base. Used in log messages and, in
	 * updateRemoteRecatOne, to name the local directory.
	 */
	private String toRepositoryUrl(String originalUrl) {
		return originalUrl.replaceFirst("https?://[^/]+", "https://repository.repo-host.example/");
	}
	
	/**
	 * Downloads a tgz into its own directory under downloadDir, extracts it, imports every .txt
	 * file with importFileNewDomainOnly and removes the directory. Each early false return leaves
	 * the directory in place.
	 */
	private boolean addFromBiglist(String remoteUrl) {
		logger.info("JU_aB, Adding from biglist. URL = {}", toRepositoryUrl(remoteUrl));
		
		String localDirPath = AppConfig2.downloadDir + "/" + toDirName(remoteUrl);
		String localTgzPath = localDirPath + "/" + toFileName(remoteUrl);

		if (!FileUtil.isDirectory(localDirPath) && !FileUtil.makeDirs(localDirPath)) {
			logger.error("JU_aB, Couldn't create a directory. - {}", localDirPath);
			return false;
		}
		
		logger.info("JU_aB, Downloading {}", toRepositoryUrl(remoteUrl));
		logger.info("JU_aB, It has more than 1,400,000 domains classified.");
		logger.info("JU_aB, It may take several minutes to update your DB.");
		if (!IpUtil.downloadFile(remoteUrl, localTgzPath, 6, 300, 0, true)) {
			logger.error("JU_aB, Couldn't download {}", toRepositoryUrl(remoteUrl));
			return false;
		}
		
		// extract
		try {
			FileUtil.extractTgz(localTgzPath, localDirPath);
		} catch (Exception e) {
			logger.error("JU_aB, " + e.toString());
			return false;
		}
		
		// process txt file
		String[] txtFiles = FileUtil.listFilesByExt(localDirPath, "txt");
		if (txtFiles == null || txtFiles.length == 0) {
			logger.info("JU_aB, No file to process in {}", localDirPath);
			return false;
		}
		
		int rowCnt = 0;
		for (String txtFile: txtFiles) {
			logger.info("JU_aB, Loading a text file, {}", txtFile);
			rowCnt += new JahaslistDao().importFileNewDomainOnly(txtFile, true);
		}
		if (rowCnt > 0) logger.info("JU_aB, {} data added into Jahaslist.", rowCnt);

		FileUtil.deleteDirectory(localDirPath);
		
		return true;
	}
	
	/**
	 * Version check and import for the configured random list. The directory name comes from the
	 * repository form of the URL, so it does not change with updateHost.
	 */
	public void updateRemoteRecatOne() {
		String remoteUrl = randomListUrl;
		String remoteVersionUrl = recatListVersionUrl;
		
		String localDirPath = AppConfig2.downloadDir + "/" + toDirName(toRepositoryUrl(remoteUrl));
		String localTxtPath = localDirPath + "/" + toFileName(remoteUrl);
		String localVersionPath = localDirPath + "/" + toFileName(remoteVersionUrl);

		logger.info("JahasUpdate.remoteRecatOne, Processing {}", localTxtPath);
		if (!FileUtil.isDirectory(localDirPath) && !FileUtil.makeDirs(localDirPath)) {
			logger.error("JahasUpdate.remoteRecatOne, Couldn't create a directory. - {}", localDirPath);
			return;
		}	
		
		int oldVersion = StringUtil.toInt(FileUtil.readFile(localVersionPath)); 
		String strNewVersion = IpUtil.fetch(remoteVersionUrl, 6);
		if (StringUtil.isEmpty(strNewVersion)) {
			logger.error("JahasUpdate.remoteRecatOne, No version file fetched, {}", remoteVersionUrl);
			return;
		}
		
		int newVersion = StringUtil.toInt(strNewVersion);  
		// Any remote value that parses to zero or less is treated as 1.
		if (newVersion <= 0) newVersion = 1;
		logger.info("JahasUpdate.remoteRecatOne, oldVer = {}, newVer = {}.", oldVersion, newVersion);
		
		// Equality rather than ordering decides, so a lower remote version also triggers a
		// reimport.
		if (newVersion == oldVersion) {
			logger.info("JahasUpdate.remoteRecatOne, Nothing to update.");
			return;
		}
		
		// The version file is rewritten only after a non-empty download and import, so an empty
		// fetch keeps the old version and the next run retries.
		String listRecent = IpUtil.fetchContentWithAgent(remoteUrl, 6, 15, "UTF-8", downloadLimit, userAgent);  // new data
		if (StringUtil.isNotEmpty(listRecent)) {  // it's not empty
			FileUtil.writeFile(localTxtPath, listRecent);
			int cnt = new JahaslistDao().importFile(localTxtPath, true);
			if (cnt > 0) logger.info("JahasUpdate.remoteRecatOne, {} data imported into Jahaslist.", cnt);
			FileUtil.writeFile(localVersionPath, newVersion + "");
		} else {
			logger.error("JahasUpdate.remoteRecatOne, Empty file, {}", toRepositoryUrl(remoteUrl));
			return;
		}
		
	}
	
	/**
	 * Text-list variant: the version URL swaps a trailing .txt for .ver. A URL without that suffix
	 * is left unchanged, so the list itself would be fetched as its version.
	 */
	private void updateRemoteRecatTxt(String remoteUrl) {
		String remoteVersionUrl = remoteUrl.replaceFirst("\\.txt$", "\\.ver");
		
		String localDirPath = AppConfig2.downloadDir + "/" + toDirName(remoteUrl);
		String localTxtPath = localDirPath + "/" + toFileName(remoteUrl);
		String localVersionPath = localDirPath + "/" + toFileName(remoteVersionUrl);

		logger.info("JahasUpdate.remoteRecatTxt, Processing {}", localTxtPath);
		if (!FileUtil.isDirectory(localDirPath) && !FileUtil.makeDirs(localDirPath)) {
			logger.error("JahasUpdate.remoteRecatTxt, Couldn't create a directory. - {}", localDirPath);
			return;
		}	
		
		int oldVersion = StringUtil.toInt(FileUtil.readFile(localVersionPath)); 
		String strNewVersion = IpUtil.fetch(remoteVersionUrl, 6);
		if (StringUtil.isEmpty(strNewVersion)) {
			logger.error("JahasUpdate.remoteRecatTxt, No version file fetched, {}", remoteVersionUrl);
			return;
		}
		
		int newVersion = StringUtil.toInt(strNewVersion);  
		if (newVersion <= 0) newVersion = 1;
		logger.info("JahasUpdate.remoteRecatTxt, oldVer = {}, newVer = {}.", oldVersion, newVersion);
		
		if (newVersion == oldVersion) {
			logger.info("JahasUpdate.remoteRecatTxt, Nothing to update.");
			return;
		}
		
		logger.info("JahasUpdate.remoteRecatTxt, Downloading {}", remoteUrl);
		String listRecent = IpUtil.fetchContent(remoteUrl, 6, 60, "UTF-8", downloadLimit);  // new data
		if (StringUtil.isNotEmpty(listRecent)) {  // it's not empty
			FileUtil.writeFile(localTxtPath, listRecent);
			int cnt = new JahaslistDao().importFile(localTxtPath, true);
			if (cnt > 0) logger.info("JahasUpdate.remoteRecatTxt, {} data imported into Jahaslist.", cnt);
			FileUtil.writeFile(localVersionPath, newVersion + "");
		} else {
			logger.error("JahasUpdate.remoteRecatTxt, Empty file, {}", remoteUrl);
			return;
		}
		
	}
	
	/**
	 * Archive variant: the version URL comes from a trailing .tgz or .tar.gz. The archive is
	 * downloaded to disk and extracted beside itself, and every .txt file found in the directory
	 * is imported.
	 */
	private void updateRemoteRecatTgz(String remoteUrl) {
		String remoteVersionUrl = remoteUrl.replaceFirst("(\\.tgz|\\.tar\\.gz)$", "\\.ver");
		
		String localDirPath = AppConfig2.downloadDir + "/" + toDirName(remoteUrl);
		String localTgzPath = localDirPath + "/" + toFileName(remoteUrl);
		String localVersionPath = localDirPath + "/" + toFileName(remoteVersionUrl);

		logger.info("JahasUpdate.remoteRecatTgz, Processing {}", localTgzPath);
		if (!FileUtil.isDirectory(localDirPath) && !FileUtil.makeDirs(localDirPath)) {
			logger.error("JahasUpdate.remoteRecatTgz, Couldn't create a directory. - {}", localDirPath);
			return;
		}	
		
		int oldVersion = StringUtil.toInt(FileUtil.readFile(localVersionPath)); 
		String strNewVersion = IpUtil.fetch(remoteVersionUrl, 6);
		if (StringUtil.isEmpty(strNewVersion)) {
			logger.error("JahasUpdate.remoteRecatTgz, No version file fetched, {}", remoteVersionUrl);
			return;
		}
		
		int newVersion = StringUtil.toInt(strNewVersion);  
		if (newVersion <= 0) newVersion = 1;
		logger.info("JahasUpdate.remoteRecatTxt, oldVer = {}, newVer = {}.", oldVersion, newVersion);
		
		if (newVersion == oldVersion) {
			logger.info("JahasUpdate.remoteRecatTgz, Nothing to update.");
			return;
		}
		
		logger.info("JahasUpdate.remoteRecatTgz, Downloading {}", remoteUrl);
		if (!IpUtil.downloadFile(remoteUrl, localTgzPath, 6, 300, 0, true)) {
			logger.error("JahasUpdate.remoteRecatTgz, Couldn't download {}", remoteUrl);
			return;
		}
		
		// extract
		try {
			FileUtil.extractTgz(localTgzPath, localDirPath);
		} catch (Exception e) {
			logger.error("JahasUpdate.remoteRecatTgz, " + e.toString());
			return;
		}
		
		// process txt file
		String[] txtFiles = FileUtil.listFilesByExt(localDirPath, "txt");
		if (txtFiles == null || txtFiles.length == 0) {
			logger.info("JahasUpdate.remoteRecatTgz, No file to process in {}", localDirPath);
			return;
		}
		
		int rowCnt = 0;
		for (String txtFile: txtFiles) {
			logger.info("JahasUpdate.remoteRecatTgz, Reading a text file, {}", txtFile);
			rowCnt += new JahaslistDao().importFile(txtFile, true);
		}
		if (rowCnt > 0) logger.info("JahasUpdate.remoteRecatTgz, {} data imported into Jahaslist.", rowCnt);
		// Saved even when the imports added no rows. Only reached when download, extraction and
		// the file listing succeed.
		FileUtil.writeFile(localVersionPath, newVersion + "");
		
	}
	
	/**
	 * Deletes rules of a target whose keyword starts with the given text, cut to 20 characters.
	 * Backslashes are doubled, then % and _ get a backslash so LIKE matches them literally; for
	 * example, a_b% becomes the pattern a\_b\%%. Keywords longer than 20 characters therefore also
	 * remove other rules that share that prefix.
	 */
	public void deleteRulesByKeyword(String target, String keyword) {
		String escaped = StringUtil.limit(keyword, 20);
		escaped = escaped.replaceAll("\\\\", "\\\\\\\\").replaceAll("[%_]", "\\\\$0");
		
		try (DbConnection conn = Database.getInstance().getRulesetConnection()) {
			conn.execute("delete from classifier_ruleset where target = ? and keyword like ?", target, escaped + "%");
		}
	}
	
	/**
	 * Backs up the current rules, removes those listed in ruleset-old.txt and imports the ruleset
	 * file. The export is named with the current minute, and the move expects it in tmpDir. A
	 * failed export or move stops before anything is deleted.
	 */
	public void reloadRuleset() {
		String name = String.format("ruleset-%s.txt", DateUtils.formatNow("yyyyMMddHHmm"));
		String localTxtPath1 = AppConfig2.tmpDir + "/" + name;
		String localTxtPath2 = AppConfig2.backupDir + "/" + name;
		
		// export rules
		ClassifierRulesetDao rulesetDao = new ClassifierRulesetDao();
		if (!rulesetDao.exportFile(name)) {
			logger.error("JUuRT415, Couldn't create a backup file.");
			return;
		}
		if (!FileUtil.move(localTxtPath1, localTxtPath2)) {
			logger.error("JUuRT415, Couldn't move the backup file.");
			return;
		}
		
		String[] rules = FileUtil.readLines(AppConfig2.dataDir + "/ruleset-old.txt", "UTF-8");
		for (String rule: rules) {
			rule = rule.trim();
			if (StringUtil.isEmpty(rule) || rule.startsWith("#"))  continue;
			String[] parts = rule.split(",");
			// Only lines with exactly four comma fields count. Field 0 is the target, and field 1
			// is the keyword, converted by toDbKeyword and matched as a prefix.
			if (parts.length != 4) continue;
			deleteRulesByKeyword(parts[0], ClassifierRulesetData.toDbKeyword(parts[1]));
		}
		
		logger.info("JUuRT415, Importing new one.");
		new ClassifierRulesetDao().importFile(AppConfig2.rulesetPath, false);
	}
	
	/**
	 * Replaces all rules from the ruleset file only when classifier_setup reports mod_cnt 0; any
	 * other count leaves them as they are. An exception skips setting the flag, so a later call
	 * tries again.
	 */
	public void updateRuleset() {
		if (rulesetUpdated) {
			logger.info("JahasUpdate.updateRuleset, Ruleset already updated.");
			return;
		}
		
		try (DbConnection confDb = Database.getInstance().getRulesetConnection()) {
			int modCnt = confDb.queryInt("select mod_cnt from classifier_setup");
			if (modCnt == 0) {
				logger.info("JahasUpdate.updateRuleset, Deleting old rules.");
				confDb.execute("delete from classifier_ruleset");
				
				logger.info("JahasUpdate.updateRuleset, Importing new one.");
				new ClassifierRulesetDao().importFile(AppConfig2.rulesetPath, false);
			} else {
				logger.info("JahasUpdate.updateRuleset, modCnt == {}.", modCnt);
			}
			
			rulesetUpdated = true;
		}
	}
	
	/**
	 * Copies every rule read through ClassifierRulesetDao into classifier_ruleset of the config
	 * connection after emptying it. A failure there is logged and may leave the copy incomplete,
	 * while a failure reading the rules propagates.
	 */
	public void copyRulesetToSlave() {
		logger.info("JahasUpdate.copyRulesetToSlaveLocalDb, Copying ruleset into a slave node.");
		
		ClassifierRulesetDao rulesetDao = new ClassifierRulesetDao();
		List<ClassifierRulesetData> records = rulesetDao.selectList();
		
		try (DbConnection confDb = Database.getConnection("config")) {
			confDb.execute("truncate table classifier_ruleset");
			
			for (ClassifierRulesetData r: records) {
				confDb.execute("insert into classifier_ruleset(target, keyword, points, category_id) values(?, ?, ?, ?)", 
						r.target, 
						r.keyword,
						r.points,
						r.categoryId
				);
			}
		} catch (Exception ex) {
			logger.error("JahasUpdate.copyRulesetToSlaveLocalDb, " + ex.toString());
		}
	}
	
	public static void main(String[] args) {
		JahaslistUpdater updater = new JahaslistUpdater();
		updater.updateRemoteRecatOne();
	}
}
