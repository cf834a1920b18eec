/*
 * A value holder for one report that ReportManager fills in and sends as URL query strings.
 * toQueryString writes all sixteen fields in a fixed order; toShortQueryString leaves out ui, ty,
 * pa and ei. Values are appended as they are.
 */
package app.report;

class ReportData {

    final ReportManager manager;

    // 관리자 ID
    public String userId = "";

    // 보고 시각
    public String reportTime = "";

    // application 타입
    public int type = 0;

    // CR 경로
    public String path = "";

    // 세션 아이디
    public String sessionId = "";

    // 요청 합계
    public int reqSum = 0;

    // 요청 건수
    public int reqCount = 0;

    // 차단 합계
    public int blockSum = 0;

    // 차단 건수
    public int blockCount = 0;

    // 도메인 수
    public int domainCount = 0;

    // 사용자 수
    public int userCount = 0;

    // 클라이언트 IP 수
    public int clientIpCount = 0;

    // 시작 후 경과 시간
    public int uptime = 0;

    /**
     * ReportManager fills this from appConfig.clientId, and it is sent as cl.
     */
    public int client = 0;

    // 버전
    public String version = "";

    // 추가 정보
    public String extraInfo = "";


    /**
     * Sets the same defaults as the field initializers, so a new report sends empty strings and
     * zeros for anything not filled in.
     */
    ReportData(ReportManager reportManager) {
        this.manager = reportManager;

        userId = "";
        reportTime = "";
        type = 0;
        path = "";
        sessionId = "";
        reqSum = 0;
        reqCount = 0;
        blockSum = 0;
        blockCount = 0;
        domainCount = 0;
        userCount = 0;
        clientIpCount = 0;
        uptime = 0;
        client = 0;
        version = "";
        extraInfo = "";
    }


    /**
     * With the defaults this gives "ui=&rt=&ty=0&pa=&se=&rs=0&...&ve=&ei=".
     */
    public String toQueryString() {
        StringBuilder q = new StringBuilder();

        q.append("ui=").append(userId).append("&");
        q.append("rt=").append(reportTime).append("&");
        q.append("ty=").append(type).append("&");
        q.append("pa=").append(path).append("&");
        q.append("se=").append(sessionId).append("&");
        q.append("rs=").append(reqSum).append("&");
        q.append("rc=").append(reqCount).append("&");
        q.append("bs=").append(blockSum).append("&");
        q.append("bc=").append(blockCount).append("&");
        q.append("dc=").append(domainCount).append("&");
        q.append("uc=").append(userCount).append("&");
        q.append("ic=").append(clientIpCount).append("&");
        q.append("ut=").append(uptime).append("&");
        q.append("cl=").append(client).append("&");
        q.append("ve=").append(version).append("&");
        // ei is the last parameter, so no & follows it.
        q.append("ei=").append(extraInfo);

        return q.toString();
    }


    // ui, ty, pa, ei 를 제외한 쿼리 문자열
    public String toShortQueryString() {
        StringBuilder q = new StringBuilder();

        // ui, type, path 제외
        q.append("rt=").append(reportTime).append("&");
        q.append("se=").append(sessionId).append("&");
        q.append("rs=").append(reqSum).append("&");
        q.append("rc=").append(reqCount).append("&");
        q.append("bs=").append(blockSum).append("&");
        q.append("bc=").append(blockCount).append("&");
        q.append("dc=").append(domainCount).append("&");
        q.append("uc=").append(userCount).append("&");
        q.append("ic=").append(clientIpCount).append("&");
        q.append("ut=").append(uptime).append("&");
        q.append("cl=").append(client).append("&");
        q.append("ve=").append(version).append("&");
        // ei 제외

        return q.toString();
    }
}
