/*
 * Holds one resolver entry, which is a domain's settings, its reverse-lookup suffix and the
 * resolver built from them; AdapResolver creates, fills and matches these.
 */
package nxd.dns;

import org.xbill.DNS.Resolver;

class AdapData {

    /**
     * arpa stays empty unless host is a valid IP; then it holds a reverse suffix, e.g.
     * ".20.10.in-addr.arpa" for 10.20.30.40.
     */
    public String domain, arpa, host, dnsIp;
    public int dnsTimeout;
    public boolean dnsLoadBalance;
    public Resolver resolver;
    final AdapResolver owner;

    AdapData(AdapResolver owner) {
        this.owner = owner;

        this.domain = "";
        this.arpa = "";
        this.host = "";
        this.dnsIp = "";
        this.dnsTimeout = 0;
        this.dnsLoadBalance = false;

        this.resolver = null;
    }

    @Override
    public String toString() {
        return "AdapData{"
                + "domain=" + domain
                + ", arpa=" + arpa
                + ", host=" + host
                + ", dnsIp=" + dnsIp
                + ", dnsTimeout=" + dnsTimeout
                + ", dnsLoadBalance=" + dnsLoadBalance
                + '}';
    }

}
