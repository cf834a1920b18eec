/*
 * A background thread that sends one report a day. When the clock first shows 11:10 to 11:19, it
 * waits a random 0 to 239 s, builds a ReportData from config, license, request stats and database
 * counts, and sends it to the report URL. It also sends a shorter form to an OEM URL when one is
 * defined. Flag b stops repeat sends within the window and is reset once the clock leaves it.
 */
package app.report;

import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.AppConfig;
import app.Database;
import app.License;
import app.RequestStats;
import app.ServerUrls;
import nxd.dao.D1ReportDao;
import nxd.data.ReportStatsData;
import nxd.info.AppInfo;
import nxd.util.DateUtils;
import nxd.util.DbConnection;
import nxd.util.IpUtil;
import nxd.util.StringUtil;

public class ReportManager extends Thread {

    private Logger log = null;
    private AppConfig appConfig = null;
    private License license = null;

    public ReportManager() {
        setName("ReportMan");

        this.appConfig = AppConfig.getInstance();
        this.log = LoggerFactory.getLogger(getClass());
        this.license = License.getInstance();
    }


    private void fillTrafficStats(ReportData reportData) {
        // If getStats returns null, the traffic fields stay at their zero defaults.
        ReportStatsData data = new D1ReportDao("", "").getStats();

        if (data == null) {
            log.error("ReportMan.getTrafficData, Null data!");
            return;
        }

        reportData.reqSum = data.reqSum;
        reportData.reqCount = data.reqCnt;
        reportData.blockSum = data.blockSum;
        reportData.blockCount = data.blockCnt;
        reportData.domainCount = data.domainCnt;
        reportData.userCount = data.userCnt;
        reportData.clientIpCount = data.cltIpCnt;
    }


    // 상태 정보 문자열 생성
    private String buildStatusString() {
        RequestStats stats = RequestStats.getInstance();
        // Builds a comma-separated key=value status line ending with tm, the current date in
        // yyyyMMdd, e.g. "rc=120,bc=4,...,tm=20240101".
        String r = String.format("rc=%s,bc=%s,mc=%s,pc=%s,ac=%s,dc=%s,uc=%s,ic=%s,tc=%s,nxr=%s,bo=%s,tm=%s", stats.getRequestCount(), stats.getBlockCount(), stats.getMalwareCount(), stats.getCltIpHitCount(), stats.getUserHitCount(), stats.getDomainCount(), stats.getUserCount(), stats.getCltIpCount(),
            stats.getTokenNameCount(), stats.getTestDomainCount(), appConfig.blacklistType, DateUtils.formatNow("yyyyMMdd"));
        
        // Only blacklist type 5 adds rset and jc. Each count opens its own connection, to the
        // recat and jahas databases.
        if (appConfig.blacklistType == 5) {
            try (DbConnection dc = Database.getInstance().getRecatConnection()) {
                int count = dc.queryInt("select count(*) from classifier_ruleset");
                r += String.format(",rset=%s", count);
            }
        }
        
        if (appConfig.blacklistType == 5) {
            try (DbConnection dc = Database.getInstance().getJahasConnection()) {
                int count = dc.queryInt("select count(*) from domain_jahas");
                r += String.format(",jc=%s", count);
            }
        }

        return r;
    }


    private ReportData buildReportData() {
        // extraInfo is built before fillTrafficStats, so both query the database during one build.
        ReportData reportData = new ReportData(this);
        RequestStats stats = RequestStats.getInstance();

        // 사용자 ID
        reportData.userId = appConfig.userId;

        // 보고 시각 (yyyyMMddHHmmss)
        reportData.reportTime = DateUtils.formatNow("yyyyMMddHHmmss");

        // 플랫폼
        reportData.client = appConfig.clientId;

        // 프로그램 버전
        reportData.version = "4.5.1.7";

        // 가동시간
        reportData.uptime = stats.getUptime();

        // extra info
        reportData.extraInfo = buildStatusString();

        // path
        reportData.path = "";

        // 보고서 종류
        reportData.type = 1;

        // 세션 아이디
        reportData.sessionId = license.getSessionId();

        // 데이터베이스에서 구한 트래픽 통계 기입
        fillTrafficStats(reportData);

        return reportData;
    }


    private void sendReports() {
        ReportData reportData = buildReportData();

        // Client Report
        String response = IpUtil.fetch(ServerUrls.reportUrl + "?" + reportData.toQueryString(), 20);

        // Only the exact response "/OK" counts as success. A failure is only logged: there is no
        // retry, and the OEM report is still sent.
        if (response == null || !response.equals("/OK")) {
            log.debug("RMsCR, Client report failed!");
        }

        log.debug("RMsCR, Client report done, {}", StringUtil.describe(response));

        // OEM Report
        String oemUrl = AppInfo.getInstance().getOemUrl();

        // With no OEM URL, only the client report is sent.
        if (StringUtil.isEmpty(oemUrl)) {
            log.debug("RMsCR, There's no OEM report URL defined.");
            return;
        }

        response = IpUtil.fetch(oemUrl + "?" + reportData.toShortQueryString(), 20);

        if (response == null || !response.equals("/OK")) {
            log.debug("RMsCR, OEM report failed!");
        }

        log.debug("RMsCR, OEM report done, " + StringUtil.describe(response));
    }


    @Override
    public void run() {
        boolean b = false;

        while (true) {
            // Polling once a second means the "111" prefix (1110 to 1119) is seen within a second
            // of 11:10.
            StringUtil.sleep(1000);
            String stime = DateUtils.formatNow("HHmm");

            if (stime.startsWith("111")) { // 11시 10분 ~ 19분
                if (!b) {
                    // nextInt(240) waits 0 to 239 s. b is set before sending, so a send that runs
                    // past 11:19 still happens only once.
                    StringUtil.sleep(1000 * new Random().nextInt(240));
                    b = true;
                    sendReports();
                }
            } else {
                // Clearing b outside the window lets the next day's window send again.
                b = false;
            }
        }
    }
}
