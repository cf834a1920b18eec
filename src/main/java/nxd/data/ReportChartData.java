package nxd.data;

/**
 *  Report Chart Data: chart1 holds the allowed requests, chart2 the blocked ones.
 */
public class ReportChartData extends FirstData {

    /**
     * Data
     */
    public String chart1="";
    public String chart2="";

}
