package nxd.data;

/**
 *  User IP Data (a row of user_ip: one address or a range)
 */
public class UserIpData extends FirstData {

    /**
     * Data
     */
    public int id=0;
    public int userId=0;
    public String startIp="";
    public String endIp="";

    @Override
    public void sanitize() {

        // A null address becomes "" and spaces are trimmed; the text is not checked as an address
        // here.
        startIp = (startIp == null) ? "" : startIp.trim();
        endIp = (endIp == null) ? "" : endIp.trim();

    }

}
