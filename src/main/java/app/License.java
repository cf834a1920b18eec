package app;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The licence, read from the key file (AppConfig2.licenseFile).
 *
 * A key could only be trusted if it verified against the vendor's signing key, which this build
 * does not hold. So isValid() is false for every key, and the server always runs unlicensed:
 * free, with no serial, end date or user limit; the category mode 8 (Globlist) filters, and the
 * licensed modes 3, 4 and 5 see the licence blocked, so RequestHandler passes their queries
 * through unfiltered with reason 123. This is a singleton class.
 */
public class License {
	private static License instance = null;

	private Logger log = null;
	private String key = "";        // The key file's text, "" when there is none
	private boolean valid = false;  // The key verified and is in force
	private boolean checked = false;
	private int overflowCount = 0;  // Requests passed through over the user or IP limit
	private String sessionId = "";  // Names this run of the server in the daily report

	private License() {
		log = LoggerFactory.getLogger(getClass());
		// A UUID with its four dashes removed: 32 hex digits.
		sessionId = UUID.randomUUID().toString().replace("-", "");
		check();
	}

	public static synchronized License getInstance() {
		if (instance == null)
			instance = new License();
		return instance;
	}

	/**
	 * Reads the key file again and logs the state on the first check and whenever it changes.
	 */
	public synchronized void check() {
		String text = "";
		try {
			File file = new File(AppConfig2.licenseFile);
			if (file.exists())
				text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
		} catch (Exception e) {
			// A read error leaves the text empty, which counts as no key.
			log.error("LIc, {}", e.toString());
		}

		// isValid is false for every key, so nowValid is always false.
		boolean nowValid = isValid(text) && !isExpired(text);
		// Nothing is logged again while both the key text and the state stay the same. The first
		// call always gets past this, since checked starts false.
		if (checked && nowValid == valid && text.equals(key))
			return;

		key = text;
		valid = nowValid;
		checked = true;
		if (!valid)
			log.warn("LIc, No valid license key ({}), running unlicensed: {}", key.isEmpty() ? "none" : "not verified", getStatus());
	}

	/**
	 * False for every key: verifying one needs the vendor's signing key, which this build does
	 * not hold.
	 */
	public static boolean isValid(String key) {
		return false;
	}

	/** A key that does not verify carries no term, so it counts as expired. */
	public static boolean isExpired(String key) {
		return !isValid(key);
	}

	/** The blacklist type a key carries; 8, the free Globlist, for a key that does not verify. */
	public static int getBlacklistType(String key) {
		return 8;
	}

	/** A verified key would carry the serial; without one the licence is UNLICENSED. */
	public String getSerial() {
		return "UNLICENSED";
	}

	/** The end date, yyyyMMdd; empty when there is none. */
	public String getExpireDate() {
		return "";
	}

	/** The licensed number of users; 0 when there is no limit. */
	public int getMaxUser() {
		return 0;
	}

	public String getSessionId() {
		return sessionId;
	}

	/** Unlicensed means free. */
	public boolean isFree() {
		return !valid;
	}

	public boolean isTrial() {
		return false;
	}

	public boolean isPerpetual() {
		return false;
	}

	/** Nothing is in force without a valid key. */
	public boolean isExpired() {
		return !valid;
	}

	/** Without a valid key the licensed category modes are blocked. */
	public boolean isBlocked() {
		return !valid;
	}

	public String getBlockReason() {
		// Empty exactly when the licence is valid.
		return valid ? "" : "no valid license key";
	}

	public boolean isSuspended() {
		return false;
	}

	/** The free mode has no user or IP limit; a licence's limits would come from its key. */
	public boolean isUnlimited() {
		return !valid;
	}

	public boolean isUserLimitExceeded() {
		return false;
	}

	public boolean isIpOverLimit(String ip) {
		return false;
	}

	public boolean isRequestLimitExceeded() {
		return false;
	}

	public synchronized void countOverflow() {
		// Synchronized like getStatus, which reports this count.
		overflowCount++;
	}

	public synchronized String getStatus() {
		return String.format("License, serial = %s, free = %s, blocked = %s, overflow = %d",
				getSerial(), isFree(), isBlocked(), overflowCount);
	}
}
