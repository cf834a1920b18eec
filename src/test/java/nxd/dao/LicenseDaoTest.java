/*
 * Checks that the server started without a key. It looks for the unlicensed log line and checks
 * the UNLICENSED row that LicenseDao returns. It then confirms that updateLicenseKey refuses an
 * empty key, a dash-grouped key and a field-list key, leaves server.properties byte for byte
 * unchanged, writes no license.key, and leaves blacklistType at 8.
 */
package nxd.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import app.AppConfig;
import nxd.data.LicenseData;
import testutil.Server;

/** With no key the server runs unlicensed, and no made-up key is installed. */
public class LicenseDaoTest {

	private static String read(File f) throws Exception {
		// Reads the whole file with the platform's default charset.
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void noKeyMeansUnlicensedAndMadeUpKeysAreRefused() throws Exception {
		File home = Server.get().home.dir;
		assertTrue(read(new File(home, "logs/server.log")).contains("LIc, No valid license key (none), running unlicensed"));
		LicenseData data = new LicenseDao().selectOne();
		// The three fields are joined into one string so a failure shows all of them together.
		assertEquals("UNLICENSED 0000-00-00 0", data.serial + " " + data.endDate + " " + data.maxUser);

		// A snapshot of the settings file, compared after the refused keys.
		String settings = read(new File(home, "conf/server.properties"));
		for (String key : new String[] {"", "ABCD-EFGH-IJKL-MNOP", "serial=1;type=5;end=20991231;users=999"}) {
			assertFalse(key, new LicenseDao().updateLicenseKey(key));
		}
		assertEquals(settings, read(new File(home, "conf/server.properties")));
		assertFalse(new File(home, "conf/license.key").exists());
		assertEquals(8, AppConfig.getInstance().blacklistType);
	}
}
