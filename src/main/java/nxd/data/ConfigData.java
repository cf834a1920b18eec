/*
 * Holds the system-wide settings: block redirection addresses, login and logout domains, syslog
 * and netflow export, log retention, backups and agent policy timing. sanitize only caps string
 * lengths and bounds the numbers. It does not check that any address is a valid IP.
 */
package nxd.data;

import nxd.util.StringUtil;

public class ConfigData extends FirstData {

    /**
     * Data
     */
    public String blockRediIp="";
    public boolean silentBlock=false;
    public String rfBlockRediIp="";
    public String ipv6BlockRediIp="";
    public boolean enableLogin=false;
    public boolean disableLoginRedirection=false;
    public String loginDomain="";
    public String logoutDomain="";
    public int loginSessionTtl=0;
    public String syslogHost="";
    public int syslogPort=0;
    public boolean exportBlockedOnly=false;
    public boolean fromEachNode=false;
    public boolean syslogJson=false;
    public boolean remoteLogging=false;
    public String netflowIp="";
    public int netflowPort=0;
    public boolean useNetflow=false;
    public boolean bypassMsUpdate=false;
    public int logRetentionDays=0;
    public boolean sslOnly=false;
    public int autoBackupDays=0;
    public String adminDomain="";
    public int agentPolicyUpdatePeriod=0;

    @Override
    public void sanitize() {

        // block redirection IP
        blockRediIp = StringUtil.limit(blockRediIp, 100);

        // RF redirection IP
        rfBlockRediIp = StringUtil.limit(rfBlockRediIp, 100);

        // IPv6 redirection IP
        ipv6BlockRediIp = StringUtil.limit(ipv6BlockRediIp, 100);

        // auth related
        loginDomain = StringUtil.limit(loginDomain, 256);
        logoutDomain = StringUtil.limit(logoutDomain, 256);

        // Bounded to 5..1440, so the default 0 becomes 5.
        loginSessionTtl = StringUtil.clamp(loginSessionTtl, 5, 1440);

        syslogHost = StringUtil.limit(syslogHost, 100);

        netflowIp = StringUtil.limit(netflowIp, 100);

        // Retention is held to 0..400 days, so larger values drop to 400.
        logRetentionDays = StringUtil.clamp(logRetentionDays, 0, 400);

        // The backup interval is kept within 0..30.
        autoBackupDays = StringUtil.clamp(autoBackupDays, 0, 30);

        adminDomain = StringUtil.limit(adminDomain, 256);

        // The update period is kept within 60..600, so the default 0 comes out as 60.
        agentPolicyUpdatePeriod = StringUtil.clamp(agentPolicyUpdatePeriod, 60, 600);

    }

}
