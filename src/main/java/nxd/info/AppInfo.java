package nxd.info;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import app.AppConfig2;

/**
 * What this build calls itself: the product name that prefixes alert mail subjects, the OEM
 * report URL and whether the new version check is off. Read from the settings file
 * (product_name, oem_url, update_check_disabled). This is a singleton class.
 */
public class AppInfo {
	private static AppInfo instance = null;

	private String productName = "DNS Filter";
	private String oemUrl = "";
	private boolean updateCheckDisabled = false;

	/**
	 * The file is read once, on the first getInstance call.
	 */
	private AppInfo() {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(AppConfig2.configFile)) {
			p.load(in);
		} catch (Exception e) {
			// Keeps the defaults; AppConfig logs an unreadable settings file.
		}
		// A key that is present but blank gives "", not the default.
		productName = p.getProperty("product_name", productName).trim();
		oemUrl = p.getProperty("oem_url", oemUrl).trim();
		// Any value other than "true" (case ignored) leaves the update check on.
		updateCheckDisabled = Boolean.parseBoolean(p.getProperty("update_check_disabled", "false").trim());
	}

	public static synchronized AppInfo getInstance() {
		if (instance == null)
			instance = new AppInfo();
		return instance;
	}

	public String getProductName() {
		return productName;
	}

	/** The OEM report URL; empty when there is none. */
	public String getOemUrl() {
		return oemUrl;
	}

	public boolean isUpdateCheckDisabled() {
		return updateCheckDisabled;
	}
}
