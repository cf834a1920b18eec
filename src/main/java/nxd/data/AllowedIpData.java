package nxd.data;

/**
 *  Allowed IP Data (the single row of allowed_ip), lists of IPs separated by spaces
 */
public class AllowedIpData extends FirstData {

    /**
     * Data
     */
    public String dnsAllowed="";
    public String dnsBlocked="";
    public String loginAllowed="";
    public String guiAllowed="";
    public String bypassAll="";

    @Override
    public void sanitize() {

        dnsAllowed = clean(dnsAllowed);
        dnsBlocked = clean(dnsBlocked);
        loginAllowed = clean(loginAllowed);
        guiAllowed = clean(guiAllowed);
        bypassAll = clean(bypassAll);

    }

    /**
     * Commas and runs of white space become one space; null becomes empty.
     */
    private static String clean(String list) {

        if (list == null)
            return "";

        // For example, " a,, b\nc " becomes "a b c".
        return list.replaceAll("[\\s,]+", " ").trim();
    }

}
