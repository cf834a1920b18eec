/*
 * Reads the installed license into a display record and installs new license keys. A new key must
 * pass the validity check and then the expiry check before anything is written. It is then saved
 * to the license file, its blacklist type is written to the config file, and the app config is
 * reloaded so the change takes effect.
 */
package nxd.dao;

import app.AppConfig;
import app.AppConfig2;
import app.License;
import nxd.data.LicenseData;
import nxd.util.FileUtil;
import nxd.util.DateUtils;
import nxd.util.StringUtil;

public class LicenseDao extends FirstDao
{
	public LicenseData selectOne() {
		License license = License.getInstance();
		LicenseData data = new LicenseData();
		data.serial = license.getSerial();
		data.endDate = license.getExpireDate();
		// A missing expiry date is shown as the "0000-00-00" placeholder. A stored date is
		// reformatted from the compact yyyyMMdd form to the dashed yyyy-MM-dd form.
		if(StringUtil.isEmpty(data.endDate)) {
			data.endDate = "0000-00-00";
		} else {
			data.endDate = DateUtils
				.convert("yyyyMMdd", "yyyy-MM-dd", data.endDate);
		}
		data.maxUser = license.getMaxUser();
		return data;
	}

	public boolean isValidLicenseKey(String licenseKey) {
		return License.isValid(licenseKey);
	}

	public boolean isExpiredLicenseKey(String licenseKey) {
		return License.isExpired(licenseKey);
	}

	public boolean updateLicenseKey(String licenseKey) {
		// If either check fails, the method returns false and nothing is written to disk.
		if(!isValidLicenseKey(licenseKey)) {
			log.error("LDuLK, Not a valid license key!");
			return false;
		}
		if(isExpiredLicenseKey(licenseKey)) {
			log.error("LDuLK, Expired license key!");
			return false;
		}
		FileUtil.writeFile(AppConfig2.licenseFile, licenseKey);

		int blacklistType
			= License.getBlacklistType(licenseKey);
		FileUtil.writeConfig(
			AppConfig2.configFile,
			"blacklist_type",
			blacklistType + ""
		);

		// The reload comes last so it reads both files after they were updated.
		AppConfig.getInstance().reload();
		return true;
	}
}
