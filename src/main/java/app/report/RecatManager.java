/*
 * A background thread that counts the jahas domains now and then. When that count reaches
 * 1,300,000 and traffic, or a force flag, allows it, each pass sends up to 10 rows from the recat
 * table to a remote URL; below that count the table is emptied instead. Every row read is deleted,
 * either as unsendable or just before it is sent. run waits 60 s, then repeats every 300 s and
 * refreshes the count on every 12th pass.
 */
package app.report;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.AppConfig;
import app.Database;
import app.RequestStats;
import app.ServerUrls;
import nxd.data.DomainChecker;
import nxd.util.DbConnection;
import nxd.util.IpUtil;
import nxd.util.ResultRow;
import nxd.util.StringUtil;

public class RecatManager extends Thread {

    private Logger log = null;
    private AppConfig appConfig = null;
    private Database database = null;
    private DomainChecker domainChecker = null;
    /**
     * Starts at 0, but the first pass always counts (i = 0), so recategorize never sees this
     * default.
     */
    private int domainCount = 0;


    public RecatManager() {
        setName("RecatMan");
        this.log = LoggerFactory.getLogger(getClass());
        this.appConfig = AppConfig.getInstance();
        this.database = Database.getInstance();
        this.domainChecker = DomainChecker.getInstance();
    }


    // 도메인 등록 수(Jahas) 관리
    private void countDomains() {
        String query = "select count(*) from domain_jahas";

        try (DbConnection dc = database.getJahasConnection()) {
            domainCount = dc.queryInt(query);
        }
    }


    // 서버에 전송할 재분류를 위한 도메인 목록 선정
    private void recategorize() {
        // recat 테이블을 비운다.
        if (domainCount < 1300000) {
            try (DbConnection dc = database.getRecatConnection()) {
                dc.execute("truncate table recat");
            }

            return;
        }

        // Picks rows whose yyyyMMddHHmm ctime is more than seven days old, or whose score is
        // positive. Ten rows at most are taken per pass.
        String query = "select * from recat where ctime <  formatdatetime(dateadd('DAY', -7, now()), 'yyyyMMddHHmm') or score > 0 limit 10";

        try (DbConnection dc = database.getRecatConnection(); ResultRow rs = dc.query(query)) {
            int id, cateId, blType, score;
            String domain, cateName;

            while (rs.next()) {
                id = rs.getInt("id");
                domain = rs.getString("domain");
                cateId = rs.getInt("category_id");
                cateName = rs.getString("category_name");
                blType = rs.getInt("blacklist_type");
                score = rs.getInt("score");

                // Rows that can't be sent are deleted, so they can't fill every later pass.
                if (cateId == 0 || cateId >= 100 || score < 0) {
                    dc.execute("delete from recat where id = " + id);
                    continue;
                }

                // Rows without a dot, or ending in .app or .proxy, are logged and deleted.
                if (!domain.contains(".") || domain.endsWith(".app") || domain.endsWith(".proxy")) {
                    log.info("RMr, Invalid domain! - {}", domain);
                    dc.execute("delete from recat where id = " + id);
                    continue;
                }

                int categoryRows = dc.queryInt("select count(*) from category_domain where domain = ? and category_id = ?", domain, cateId);

                // A zero score with no matching category_domain row is deleted without being sent.
                if (score == 0 && categoryRows == 0) {
                    dc.execute("delete from recat where id = " + id);
                    continue;
                }

                // The row is deleted before the request, so a failed send does not retry it. The 5
                // s sleep spaces out requests, so a full batch of 10 takes at least 50 s.
                dc.execute("delete from recat where id = " + id);
                StringUtil.sleep(5000);

                // 도메인 형식 변환 (www, www숫자 제거, *. 제거)
                String dn = domain.replaceAll("^.*://|/.*$", "") // protocol://, /* 제거
                    .replaceFirst("^\\*\\.", "") // wildcard(*.) 제거
                    .replaceFirst("^www(\\d+)?\\.", ""); // www 또는 www(숫자) 제거
                boolean exists = domainChecker.exists(dn, 1, true);

                if (!exists) {
                    log.info("RMr, Domain not exists! - {}", dn);
                    dc.execute("delete from recat where id = " + id);
                    continue;
                }

                // Sends the normalized domain, category name, blacklist type and score as dm, ct,
                // bt and sc, with a 20 second fetch timeout.
                String recatUrl = String.format("%s?dm=%s&ct=%s&bt=%s&sc=%s", ServerUrls.recatUrl, dn, cateName, blType, score);
                String response = IpUtil.fetch(recatUrl, 20);

                // 재분류 요청이 실패하면 이번 처리를 중단한다.
                if (StringUtil.isNotEmpty(response) && response.startsWith("/ERR")) {
                    log.debug("RMr, recat failed!");
                    // Ending the pass leaves the unread rows for the next pass, five minutes
                    // later.
                    break;
                }
            }
        }
    }


    @Override
    public void run() {
        StringUtil.sleep(60000);

        for (int i = 0; ; i++) {
            // With one pass every 300 s, recounting every 12th pass refreshes domainCount about
            // once an hour.
            if (i % 12 == 0) {
                countDomains();
            }

            RequestStats stats = RequestStats.getInstance();

            // && binds tighter than ||, so forceRecat alone is enough. Otherwise both more than
            // 10000 requests and more than 10 client IPs are needed.
            if (appConfig.forceRecat || stats.getRequestCount() > 10000 && stats.getCltIpCount() > 10) {
                recategorize();
            }

            StringUtil.sleep(1000 * 300);
        }
    }
}
