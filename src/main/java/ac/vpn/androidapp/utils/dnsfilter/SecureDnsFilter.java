package ac.vpn.androidapp.utils.dnsfilter;

/** Quad9's resolver, which blocks domains known to spread malware or phishing. */
public final class SecureDnsFilter {

    static final String DNS = "9.9.9.9";
    static final String PULL_FILTER = "ignore \"dhcp-option DNS\"";

    private SecureDnsFilter() {
    }

    public static DnsFilter build() {
        return new DnsFilter("Secure", DNS, true, PULL_FILTER);
    }
}
