package app.policy;

import java.util.UUID;

/**
 * Makes the auto-switch domain of the local proxy agent: "auto-switch-" and a random part, so
 * that only this server answers it as its own.
 */
public class DomainSwitcher {

	private DomainSwitcher() {
	}

	public static String getAutoSwitchDomain() {
		// The first 12 hex digits of a random UUID without dashes, 48 random bits.
		return "auto-switch-" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
	}
}
