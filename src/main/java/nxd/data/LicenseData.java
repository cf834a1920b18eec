package nxd.data;

/**
 *  License Data
 */
public class LicenseData extends FirstData {

    /**
     * Data
     */
    public String serial="";
    public String endDate="";  // yyyy-MM-dd, 0000-00-00 when there is none
    /**
     * Starts at 0, as the strings start empty, so an unread bean has set values.
     */
    public int maxUser=0;

}
