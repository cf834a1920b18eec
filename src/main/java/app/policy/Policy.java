package app.policy;

import java.util.BitSet;

import nxd.util.StringUtil;

/**
 * Filtering policy; block and quota categories are bit sets indexed by category id.
 */
public class Policy {

    // 정책 아이디
    public int id;

    // 정책 명칭
    public String name;

    // Is Filtering enabled?
    public boolean enableFilter;

    // 모든 트래픽 차단?
    public boolean blockAll;

    // 미분류 차단?
    public boolean blockUnclass;

    // 차단 안하고 로그만 기록
    public boolean logOnly;

    // 차단 카테고리
    public BitSet blockCategory;

    // 할당량
    public int quota;

    // 모든 트래픽 권장 수량 적용?
    public boolean quotaAll;

    // 할당량 카테고리
    public BitSet quotaCategory;

    // 도메인 길이 제한
    public int maxDomainLen;

    // Covert Channel Blocking 여부
    public boolean blockCovertChan;

    // 메일웜 차단 여부
    public boolean blockMailerWorm;

    // DNS Rebinding 차단 여부
    public boolean blockDnsRebinding;

    // A 레코드만 처리
    public boolean aRecordOnly;

    // 대역폭 제한
    public long bandwidthLimit;

    // 광고 차단 여부
    public boolean adRemove;

    // 응용 프로그램 제어 비활성화
    public boolean disableAppControl;

    // 프록시 사용 중지
    public boolean disableProxy;

    // Safe-Mode 설정 (0 이면 사용 안 함)
    public int safeMode;

    // 경고창 여부
    public boolean warnMode;

    // 자유시간 여부
    public boolean freeTime;

    // 자유시간 시작시간
    public String btStime;

    // 자유시간 끝시간
    public String btEtime;


    public Policy() {
        this.id = 0;
        this.name = null;
        this.enableFilter = false;
        this.blockAll = false;
        this.blockUnclass = false;
        this.logOnly = false;
        this.blockCategory = new BitSet();
        this.quota = 0;
        this.quotaAll = false;
        this.quotaCategory = new BitSet();
        this.maxDomainLen = 0;
        this.blockCovertChan = false;
        this.blockMailerWorm = false;
        this.blockDnsRebinding = false;
        this.aRecordOnly = false;
        this.bandwidthLimit = 0;
        this.adRemove = false;
        this.disableAppControl = false;
        this.disableProxy = false;
        this.safeMode = 0;
        this.warnMode = false;
        this.freeTime = false;
        this.btStime = null;
        this.btEtime = null;
    }


    // 자유시간 결정
    public void updateFreeTime(String time) {
        if (StringUtil.isEmpty(btStime) || StringUtil.isEmpty(btEtime)) {
            this.freeTime = false;
            return;
        }

        // An empty window means no free time rather than all day.
        if (btStime.equals(btEtime)) {
            this.freeTime = false;
            return;
        }

        // Overnight window, e.g. 2200 to 0100: 2330 and 0030 match, 0100 and 1200 do not.
        if (btStime.compareTo(btEtime) > 0) { // 오후 10시 ~ 새벽 01시
            if (time.compareTo(btStime) >= 0 && time.compareTo("2400") <= 0) {
                this.freeTime = true;
                return;
            }

            if (time.compareTo("0000") >= 0 && time.compareTo(btEtime) < 0) {
                this.freeTime = true;
                return;
            }
        } else {
            if (time.compareTo(btStime) >= 0 && time.compareTo(btEtime) < 0) {
                this.freeTime = true;
                return;
            }
        }

        // Reached only when no branch matched.
        this.freeTime = false;
    }


    /**
     * Any positive safeMode value enables safe mode; zero or negative disables it.
     */
    public boolean isSafeMode() {
        return safeMode > 0;
    }


    @Override
    public String toString() {
        return "Policy{" + "id=" + id + ", name=" + name + ", enableFilter=" + enableFilter + ", blockAll=" + blockAll + ", blockUnclass=" + blockUnclass + ", logOnly=" + logOnly + ", blockCategory=" + blockCategory + ", quota=" + quota + ", quotaAll=" + quotaAll + ", quotaCategory=" + quotaCategory + ", maxDomainLen=" + maxDomainLen + ", blockCovertChan=" + blockCovertChan + ", blockMailerWorm=" + blockMailerWorm + ", blockDnsRebinding=" + blockDnsRebinding + ", aRecordOnly=" + aRecordOnly + ", bwdtLimit=" + bandwidthLimit + ", adRemove=" + adRemove + ", disableApplicationControl=" + disableAppControl + ", disableProxy=" + disableProxy + ", safeMode=" + safeMode + ", btStime=" + btStime + ", btEtime=" + btEtime + '}';
    }
}
