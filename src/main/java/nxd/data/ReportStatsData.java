package nxd.data;

/**
 *  Report Stats Data: sums are numbers of requests, counts are numbers of log rows.
 */
public class ReportStatsData extends FirstData {

    /**
     * Data
     */
    public int reqSum=0;
    public int reqCnt=0;
    public int blockSum=0;
    public int blockCnt=0;
    public int domainCnt=0;
    public int userCnt=0;
    public int cltIpCnt=0;

}
