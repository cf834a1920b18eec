/*
 * Connection settings for one directory server of three kinds, with credentials, search base, sync
 * period and the DNS servers used with it. sanitize caps the strings, forces a known type and
 * builds dnsIp, falling back to host when no DNS list is given. The getters turn the flags and the
 * type into short display strings.
 */
package nxd.data;

import nxd.util.IpUtil;
import nxd.util.StringUtil;

/**
 *  Ldap Data
 */
public class LdapData extends FirstData {

    // static data
    public static final int TYPE_AD = 1;
    public static final int TYPE_LD = 2;
    public static final int TYPE_ED = 3;

    /**
     * Data
     */
    public int id=0;
    public String host = "";
    public String admin="";
    public String passwd="";
    public String basedn="";
    public String domain="";
    public int period=0;
    public boolean zoneTransfer=false;
    public boolean followReferral=false;
    public int ldapType=0;
    public String passwdNotEncoded="";
    public String excludeKeyword="";
    public boolean useSsl=false;
    public int port=0;
    public String sslCertificateCn=""; // ssl certificate common name
    public String dnsIp="";
    public int dnsTimeout=0;
    public boolean dnsLoadBalance=true;

    @Override
    public void sanitize() {

        host = StringUtil.limit(host, 256);
        admin = StringUtil.limit(admin, 256);
        basedn = StringUtil.limit(basedn, 256);
        domain = StringUtil.limit(domain, 256);

        // Any unknown type, including the default 0, becomes TYPE_AD.
        if (ldapType != TYPE_AD && ldapType != TYPE_LD && ldapType != TYPE_ED)
            ldapType = TYPE_AD;

        // A negative period becomes 0.
        period = (period < 0)?0:period;

        excludeKeyword = StringUtil.limit(excludeKeyword, 2000);

        // sanitize dns ip, up to max 3 ip addresses
        dnsIp = StringUtil.limit(dnsIp, 256).toLowerCase();
        // An empty DNS list borrows host. That value survives the IP filter below only if host is
        // itself a valid IP; otherwise dnsIp ends up empty.
        if (StringUtil.isEmpty(dnsIp)) {
            dnsIp = host;
        }

        String output = "";
        int cnt=0;
        String[] ips = StringUtil.nonEmpty(dnsIp.split(","));
        for(String ip: ips) {

            if (IpUtil.isValidIp(ip)) {

                // The check runs before the add, so at most three valid IPs are kept: "a,b,c,d"
                // keeps a, b and c.
                if (cnt >=3)
                    break;

                if (cnt > 0) {
                    output = output.concat(",");
                }
                output = output.concat(ip);
                cnt++;
            }

        }
        dnsIp = output;

        // Under the 1..20 bounds, the default 0 becomes 1.
        dnsTimeout = StringUtil.clamp(dnsTimeout, 1, 20);

        sslCertificateCn = StringUtil.limit(sslCertificateCn, 256).toLowerCase();
        // The certificate name is cleared whenever SSL is off, so it survives only alongside
        // useSsl.
        if (!useSsl) {
            sslCertificateCn = "";   // hide if not used
        }

    }

    public String getZoneTransferYn() {

        String flagYn = "N";
        if (zoneTransfer) {
            flagYn = "Y";
        }

        return flagYn;
    }

    public String getFollowReferralYn() {

        String flagYn = "N";
        if (followReferral) {
            flagYn = "Y";
        }

        return flagYn;
    }

    /**
     * Unknown types give "", but after sanitize ldapType is always one of the three constants.
     */
    public String getLdapType() {

        String output = "";
        if (ldapType == TYPE_AD) {
            output = "AD";
        } else if (ldapType == TYPE_LD) {
            output = "LD";
        } else if (ldapType == TYPE_ED) {
            output = "ED";
        }

        return output;
    }

    public boolean isActiveDirectory() {
        return (ldapType == TYPE_AD);
    }

    public boolean isOpenLdap() {
        return (ldapType == TYPE_LD);
    }

    public boolean isEdap() {
        return (ldapType == TYPE_ED);
    }

}
