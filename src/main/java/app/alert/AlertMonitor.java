/*
 * Runs as a background thread that wakes every second, acts once per new minute value and queues
 * alert emails on PostBox rather than sending them. Checks are tied to the minute count: cluster
 * node states on multiples of 5, the license user limit on multiples of 120, license expiry and
 * new versions on multiples of 1440, and the access violation report on multiples of
 * alertConfig.period. The last two run only on non-slave nodes. Bodies come either from
 * alert-email.ftl by plain text substitution or from access-violation.ftl rendered through
 * FreeMarker; the queued emails go out only when PostBox's own thread is running.
 */
package app.alert;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.AppConfig;
import app.AppConfig2;
import app.Database;
import app.License;
import app.talk.NodeListener;
import app.dns.handler.ProxyLogger;
import app.dns.handler.ReasonCodes;
import nxd.cluster.ClusterInfo;
import nxd.data.CategoryLookup;
import nxd.domain.MutedDomains;
import nxd.dao.GlobalDao;
import nxd.util.DateUtils;
import nxd.util.DbConnection;
import nxd.util.FileUtil;
import nxd.util.ResultRow;
import nxd.util.StringUtil;
import nxd.info.AppInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class monitors the system state in certain unit of time periodically,
 * and sends alert emails when a problem is found.
 */
public class AlertMonitor extends Thread {
    private Logger log = null;
    private AppConfig settings = null;
    private AlertConfig alertConfig = null;
    private PostBox postBox = null;
    /**
     * Left null when the FreeMarker setup in the constructor fails; getTemplate then throws inside
     * buildAccessViolationBody's catch, so the report is logged and skipped.
     */
    private Configuration templateConfig = null;
    private AppInfo appInfo = null;
    private CategoryLookup categoryLookup = null;

    /** Constructor */
    public AlertMonitor() {
        this.setName("AlertMan");
        this.log = LoggerFactory.getLogger(this.getClass());
        this.settings = AppConfig.getInstance();
        this.alertConfig = AlertConfig.getInstance();
        this.postBox = PostBox.getInstance();
        this.appInfo = AppInfo.getInstance();
        this.categoryLookup = CategoryLookup.getInstance();

        try {
            // Disable FreeMarker's own logging
            freemarker.log.Logger.selectLoggerLibrary(freemarker.log.Logger.LIBRARY_NONE);
            this.templateConfig = new Configuration();
            // Templates resolve against AppConfig2.templateDir, the same directory
            // renderAlertEmail reads from directly.
            this.templateConfig.setDirectoryForTemplateLoading(new File(AppConfig2.templateDir));
        } catch (Exception e) {
            // The failure is only logged; the thread can still be started and the non-template
            // alerts still work.
            this.log.error("AMAM, {}", e.toString());
        }
    }

    /** Render alert email with a specific message */
    public static String renderAlertEmail(String message) {
        // The file is read raw on every call, and only the first ${message} placeholder is
        // replaced.
        String html = FileUtil.readFile(AppConfig2.templateDir + "/alert-email.ftl");
        return html.replaceFirst("\\$\\{message\\}", message);
    }

    /**
     * Builds the access violation email body from the logged requests between stime and etime.
     * Returns null when there is nothing to report.
     */
    private String buildAccessViolationBody(String stime, String etime) {
        List<Map<String, String>> list = new ArrayList<>();

        String sql = Database.getRequestLogSql();
        // The window is half-open, stime inclusive and etime exclusive; both are yyyyMMddHHmm
        // strings, which compare in time order as text.
        sql += String.format(" and ctime >= '%s' and ctime < '%s'", stime, etime);
        // Newest rows first, capped at 1000 per report.
        sql += " order by id desc limit 1000";

        DbConnection conn = Database.getInstance().getLogConnection();
        ResultRow rec = conn.query(sql);
        while (rec.next()) {
            String ctime = rec.getString("ctime");
            int blockFlag = rec.getInt("block_flag");
            int reasonId  = rec.getInt("reason_id");
            String domain = rec.getString("domain");
            String cltIp  = rec.getString("clt_ip");
            String user   = rec.getString("user");
            String policy = rec.getString("policy");
            String grp    = rec.getString("grp");
            String category = rec.getString("category");
            int cnt       = rec.getInt("cnt");
            int type      = rec.getInt("type");
            String detail = rec.getString("detail");

            String reason = ReasonCodes.toText(reasonId);
            // For reason 122 the record's detail column replaces the ReasonCodes text.
            if (reasonId == 122)
                reason = detail;

            // Unless all categories are alerted, skip records of reason 3 or 19
            // whose categories are none of the alert categories.
            if (!this.alertConfig.alertCategoryAll
                    && (reasonId == 3 || reasonId == 19)) {
                // Example: record categories with bits {3, 7} and alert categories {7} intersect
                // to {7}, so the row is kept; with alert categories {5} the intersection is empty
                // and the row is skipped.
                BitSet categoryBits = this.categoryLookup.toCategoryBits(category);
                categoryBits.and(this.alertConfig.alertCategories);
                if (categoryBits.isEmpty()) {
                    log.debug("AMgAVT, Test category empty for {}", domain);
                    continue;
                }
            }

            Map<String, String> item = new HashMap<>();
            // Shortens ctime from yyyyMMddHHmm to MM/dd HH:mm for the table.
            item.put("ctime", DateUtils.convert("yyyyMMddHHmm", "MM/dd HH:mm", ctime));
            item.put("block_yn", blockFlag == 1 ? "Y" : "N");
            item.put("reason", reason);
            item.put("domain", domain);
            item.put("clt_ip", cltIp);
            item.put("user", user);
            item.put("policy", policy);
            item.put("grp_line", grp.replaceAll(",", ", "));
            item.put("category_line", category.replaceAll(",", ", "));
            item.put("cnt", cnt + "");
            item.put("type", StringUtil.toTypeName(type));

            list.add(item);
        }
        rec.close();
        conn.close();

        // Null tells sendAccessViolationAlert there is nothing to send.
        if (list.isEmpty())
            return null;

        Map<String, Object> data = new HashMap<>();
        data.put("data_list", list);

        // Stays null when rendering fails, so the caller treats a template error the same as an
        // empty window.
        String bodyHtml = null;
        try {
            Template template = this.templateConfig.getTemplate("access-violation.ftl");
            StringWriter sw = new StringWriter();
            template.process(data, sw);
            bodyHtml = sw.getBuffer().toString();
        } catch (Exception e) {
            this.log.error("AMgSVT, {}", e.toString());
        }

        return bodyHtml;
    }

    private void sendAccessViolationAlert() {
        String etime = DateUtils.formatNow("yyyyMMddHHmm");
        // The offset is 60 times the period, negated; with period 10 the value passed is -600.
        String stime = DateUtils.nowWithOffset("yyyyMMddHHmm", 60 * this.alertConfig.period * -1);
        // The rows that LogFacade has not written yet are written first, so the period's last second is read too.
        ProxyLogger.getInstance().flush();

        String bodyHtml = buildAccessViolationBody(stime, etime);
        if (bodyHtml == null) {
            this.log.debug("AMwAVE, Nothing to send for access violation email, stime = {}, etime = {}.", stime, etime);
            return;
        }

        this.log.info("AMwAVE, Adding an access violation email, stime = {}, etime = {}.", stime, etime);

        // The admin address is both recipient and sender; adminCc may hold several addresses
        // separated by semicolons.
        this.postBox.addEmail(this.appInfo.getProductName() + ", Access Violation.", bodyHtml, this.alertConfig.adminEmail, this.alertConfig.adminEmail, this.alertConfig.adminCc);
    }

    private void sendMasterDownAlert() {
        this.log.info("AMwMDE, Adding a master node down alert email.");
        String bodyHtml = renderAlertEmail(String.format("Cluster master node down at %s.", ClusterInfo.getInstance().masterIp));
        this.postBox.addEmail(this.appInfo.getProductName() + ", Master node down!", bodyHtml, this.alertConfig.adminEmail, this.alertConfig.adminEmail, "");
    }

    private void sendSlaveDownAlert(String slaveIp) {
        this.log.info("AMwSDE, Adding a slave node down alert email.");
        String bodyHtml = renderAlertEmail(String.format("Cluster slave node down, %s.", slaveIp));
        this.postBox.addEmail(this.appInfo.getProductName() + ", Slave node down!", bodyHtml, this.alertConfig.adminEmail, this.alertConfig.adminEmail, "");
    }

    private void sendLicenseViolationAlert() {
        if (License.getInstance().isUserLimitExceeded()) {
            String bodyHtml = renderAlertEmail("License violation, too many users!");
            this.postBox.addEmail(this.appInfo.getProductName() + ", License violation!", bodyHtml, this.alertConfig.adminEmail, this.alertConfig.adminEmail, "");
        }
    }

    private void sendLicenseExpirationAlert() {
        License lic = License.getInstance();
        if (lic.isPerpetual() || lic.isExpired())
            return;

        // Both dates are yyyyMMdd strings; expired and perpetual licenses have already returned.
        int d = DateUtils.daysBetween("yyyyMMdd", lic.getExpireDate(), DateUtils.formatNow("yyyyMMdd"));
        if (d % 3 != 0)
            return;
        // Together with the multiple-of-3 test above, a warning goes out for d values such as 30,
        // 15, 12, 9, 6, 3 and 0, while 21 or 16 are skipped; trial licenses skip 30.
        if (d <= 15 || d == 30) {
            if (lic.isTrial() && d > 15)
                return;
            String expDate = DateUtils.convert("yyyyMMdd", "yyyy-MM-dd", lic.getExpireDate());
            String message = String.format("Your license expires on %s!", expDate);
            if (lic.isTrial())
                message = String.format("Trial license expires on %s!", expDate);
            String bodyHtml = renderAlertEmail(message);
            this.postBox.addEmail(this.appInfo.getProductName() + ", License expiration warning!", bodyHtml, this.alertConfig.adminEmail, this.alertConfig.adminEmail, "");
        }
    }

    private void sendNewVersionAlert() {
        if (this.appInfo.isUpdateCheckDisabled())
            return;

        // Does nothing when the update check is disabled or no newer version is reported.
        if (GlobalDao.hasNewVersion()) {
            String bodyHtml = renderAlertEmail(String.format(
                    "New version of %s has been released! The newest version of %s is %s.",
                    this.appInfo.getProductName(), this.appInfo.getProductName(), GlobalDao.getNewVersion()));
            this.postBox.addEmail(this.appInfo.getProductName() + ", New update has been released!", bodyHtml, this.alertConfig.adminEmail, this.alertConfig.adminEmail, "");
        }
    }

    @Override
    public void run() {
        ClusterInfo clusterInfo = ClusterInfo.getInstance();
        MutedDomains mutedDomains = MutedDomains.getInstance();
        // Starts at 0 so the first minute seen after startup is always processed.
        int lastCheckedTime = 0;

        // Busy wait for checking alert states by calling sleep method
        while (true) {
            // Polling each second keeps the minute check prompt without a dedicated timer.
            StringUtil.sleep(1000);

            int now = DateUtils.currentMinutes();
            // Because every schedule below tests the exact minute value, a minute that passes
            // while this loop is held up loses its checks for that slot.
            if (now == lastCheckedTime)
                // Check all the states every minute
                continue;
            lastCheckedTime = now;

            // Alert for cluster node states every 5 minute
            if (now % 5 == 0) {
                // Send an alert email when the master node is down
                if (this.settings.isSlaveNode && clusterInfo.masterDown) {
                    this.sendMasterDownAlert();
                }

                // Send an alert email for each slave node that is down, unless it is muted.
                if (this.settings.isMasterNode) {
                    for (String slaveIp : this.settings.clusterSlaves) {
                        // A slave is skipped when its IP is muted or NodeListener reports it up,
                        // so while it stays down it gets one email per 5-minute slot.
                        if (mutedDomains.isMuted(slaveIp) || !NodeListener.getInstance().isNodeDown(slaveIp))
                            continue;
                        this.sendSlaveDownAlert(slaveIp);
                    }
                }
            }

            // Send alert for license violation (exceeding max user number allowed)
            if (now % 120 == 0) {
                // Runs on every node role, on minute counts divisible by 120.
                this.sendLicenseViolationAlert();
            }

            // Send alert for license expiration warning and new updates once a day.
            if (!this.settings.isSlaveNode && now % 1440 == 0) {
                // Runs only when the minute count is an exact multiple of 1440, so being stopped
                // at that minute skips the day's check.
                sendLicenseExpirationAlert();
                sendNewVersionAlert();
            }

            // Send alert for access violation
            if (!this.settings.isSlaveNode) {
                // The period > 0 test comes first, so a zero period never reaches the modulo.
                if (this.alertConfig.period > 0 && now % this.alertConfig.period == 0)
                    this.sendAccessViolationAlert();
            }
        }
    }
}
