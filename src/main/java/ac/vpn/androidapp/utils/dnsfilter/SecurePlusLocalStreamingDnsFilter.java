package ac.vpn.androidapp.utils.dnsfilter;

/**
 * Quad9's malware-blocking resolver that also passes the client's subnet (ECS), so that streaming and other
 * CDN services answer with servers near the user.
 */
public final class SecurePlusLocalStreamingDnsFilter {

    static final String DNS = "9.9.9.11";

    private SecurePlusLocalStreamingDnsFilter() {
    }

    public static DnsFilter build() {
        return new DnsFilter("Secure + local streaming", DNS, true, SecureDnsFilter.PULL_FILTER);
    }
}
