package app;

/**
 * URLs of the vendor servers, taken from the settings file (report_url, recat_url) through
 * AppConfig when this class is first used.
 */
public class ServerUrls {
	/** The daily report goes here. */
	public static String reportUrl = AppConfig.getInstance().reportUrl;
	/** Recategorized domains go here. */
	public static String recatUrl = AppConfig.getInstance().recatUrl;
}
