package nxd.domain;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import app.AppConfig2;

/**
 * Names (domains or node IPs) whose alert mails are muted, from the comma list muted_domains of
 * the settings file. This is a singleton class.
 */
public class MutedDomains {
	private static MutedDomains instance = null;

	private Set<String> names = new HashSet<>();

	/**
	 * The list is read once, when the first getInstance call builds the instance.
	 */
	private MutedDomains() {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(AppConfig2.configFile)) {
			p.load(in);
		} catch (Exception e) {
			// Nothing is muted; AppConfig logs an unreadable settings file.
		}
		for (String s : p.getProperty("muted_domains", "").split(",")) {
			// Blank entries are dropped, so "a,,b" gives two names. Matching in isMuted is exact
			// and case-sensitive.
			if (!s.trim().isEmpty())
				names.add(s.trim());
		}
	}

	public static synchronized MutedDomains getInstance() {
		if (instance == null)
			instance = new MutedDomains();
		return instance;
	}

	public boolean isMuted(String name) {
		return names.contains(name);
	}
}
