/*
 * Holds the alert email and SMTP settings in one lazily created shared instance whose public
 * fields PostBox and AlertMonitor read directly. The constructor fills empty defaults, so isActive
 * is false until load() copies the first row of the alert table over every field. Later load()
 * calls overwrite the same instance in place, so readers see new values on their next access.
 */
package app.alert;

import java.util.BitSet;

import app.Database;
import nxd.util.DbConnection;
import nxd.util.ResultRow;
import nxd.util.StringUtil;

public class AlertConfig {
    private static AlertConfig instance = null;

    public String adminEmail;
    public String adminCc;
    public String smtpHost;
    public int smtpPort;
    public int smtpEncType;
    public String smtpUser;
    public String smtpPasswd;
    /**
     * AlertMonitor sends the access violation report only when this is above zero and the minute
     * count from DateUtils.currentMinutes is a multiple of it.
     */
    public int period;
    public boolean systemOnly;
    /**
     * Stays null until load() runs; AlertMonitor intersects it with each record's category bits
     * for reasons 3 and 19 unless alertCategoryAll is set.
     */
    public BitSet alertCategories;
    public boolean alertCategoryAll;

    public static final int MODE_OFF = 0;
    public static final int MODE_ON = 1;
    public static final int MODE_ONLY = 2;

    private AlertConfig() {
        this.adminEmail = "";
        this.adminCc = "";
        this.smtpHost = "";
        this.smtpPort = 0;
        this.smtpEncType = 0;
        this.smtpUser = "";
        this.smtpPasswd = "";
        this.period = 0;
        this.systemOnly = false;
        this.alertCategories = null;
        this.alertCategoryAll = false;
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static AlertConfig getInstance() {
        if (instance == null)
            instance = new AlertConfig();
        return instance;
    }

    /** Returns true if alert emails are OK to be sent */
    public boolean isActive() {
        return StringUtil.isNotEmpty(this.smtpHost) && StringUtil.isNotEmpty(this.adminEmail);
    }

    public void load() {
        String sql = "select * from alert limit 1";

        // try-with-resources closes the result row and then the connection, even when a getter
        // throws.
        try (DbConnection conn = Database.getInstance().getConnection();
             ResultRow rec = conn.queryOne(sql)) {
            this.adminEmail = rec.getString("admin_email");
            this.adminCc = rec.getString("admin_cc");
            this.smtpHost = rec.getString("smtp_host");
            this.smtpPort = rec.getInt("smtp_port");
            this.smtpEncType = rec.getInt("smtp_enc_type");
            this.smtpUser = rec.getString("smtp_user");
            this.smtpPasswd = rec.getString("smtp_passwd");
            this.period = rec.getInt("period");
            this.systemOnly = rec.getBoolean("system_only");

            String alertCategory = rec.getString("alert_category");
            // "ALL" sets alertCategoryAll; a later load without it clears the flag. The bit loop
            // still runs on the value.
            this.alertCategoryAll = alertCategory.equals("ALL");
            this.alertCategories = new BitSet();
            // Each comma-separated entry becomes one set bit, so "3,19" sets bits 3 and 19.
            for (String category : alertCategory.split(",")) {
                this.alertCategories.set(StringUtil.toInt(category));
            }
        }
    }

    @Override
    public String toString() {
        return "ConfigAlert{" +
                "adminEmail=" + adminEmail +
                ", adminCc=" + adminCc +
                ", smtpHost=" + smtpHost +
                ", smtpPort=" + smtpPort +
                ", smtpEncType=" + smtpEncType +
                ", smtpUser=" + smtpUser +
                ", smtpPasswd=" + smtpPasswd +
                ", period=" + period +
                ", alertCategory=" + alertCategories +
                ", alertCategoryAll=" + alertCategoryAll +
                '}';
    }
}
