package app;

import java.io.File;

/**
 * Every path of the server. init() derives them from the home folder, which is the working
 * directory the server runs in.
 */
public class AppConfig2 {

	public static String homeDir = "";
	public static String configFile = "";
	public static String propertiesPath = "";
	public static String licenseFile = "";
	public static String webappDir = "";
	public static String webRootDir = "";
	public static String templateDir = "";
	public static String dataDir = "";
	public static String downloadDir = "";
	public static String baselistPath = "";
	public static String rulesetPath = "";
	public static String dbBaseDir = "";
	public static String tmpDir = "";
	public static String tomcatBaseDir = "";
	public static String logsDir = "";
	public static String logFilePath = "";
	public static String reportsDir = "";
	public static String backupDir = "";
	public static String stopFile = "";

	// Key of the Cloudflare IP in the settings file.
	public static String cloudflareIpKey = "cloudflare_ip";

	static {
		init();
	}

	/**
	 * Calling init() again derives every path from the current user.dir. templateDir is the same
	 * folder as webRootDir.
	 */
	public static void init() {
		homeDir = new File(System.getProperty("user.dir")).getAbsolutePath();
		configFile = homeDir + "/conf/server.properties";
		propertiesPath = homeDir + "/conf/log4j.properties";
		licenseFile = homeDir + "/conf/license.key";
		webappDir = homeDir + "/webapp";
		webRootDir = homeDir + "/www";
		templateDir = webRootDir;
		dataDir = homeDir + "/data";
		downloadDir = dataDir + "/download";
		baselistPath = dataDir + "/baselist.zip";
		rulesetPath = dataDir + "/ruleset.txt";
		dbBaseDir = homeDir + "/db";
		tmpDir = homeDir + "/temp";
		tomcatBaseDir = homeDir + "/tomcat";
		logsDir = homeDir + "/logs";
		logFilePath = logsDir + "/server.log";
		reportsDir = homeDir + "/report";
		backupDir = homeDir + "/backup";
		stopFile = homeDir + "/stop";
	}

	/**
	 * A relative path is taken from the home folder.
	 */
	public static String toHomePath(String path) {
		// An empty path stays empty rather than becoming the home folder. For example,
		// "conf/ks.jks" becomes homeDir + "/conf/ks.jks", and "/etc/ks.jks" is kept.
		if (path.isEmpty() || new File(path).isAbsolute()) {
			return path;
		}
		return homeDir + "/" + path;
	}
}
