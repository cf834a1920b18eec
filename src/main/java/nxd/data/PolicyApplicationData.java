/*
 * A bean whose sanitize() turns null text fields into empty strings, trims them, and raises a
 * negative executionInterval to 0, so a DAO writing it sees no null or negative values.
 */
package nxd.data;

/**
 *  Policy Application Data (the single row of policy_application)
 */
public class PolicyApplicationData extends FirstData {

    /**
     * Data
     */
    public boolean enableControl=false;
    public int executionInterval=0;
    public boolean blockUltrasurf=false;
    public boolean blockTor=false;
    public String pname="";
    public String title="";
    public String exclude="";

    @Override
    public void sanitize() {

        pname = (pname == null) ? "" : pname.trim();
        title = (title == null) ? "" : title.trim();
        exclude = (exclude == null) ? "" : exclude.trim();

        // For example, -5 becomes 0, while 0 and positive values stay as they are.
        executionInterval = (executionInterval < 0) ? 0 : executionInterval;

    }

}
