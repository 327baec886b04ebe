package ac.vpn.androidapp.utils.dnsfilter;

/** No filtering: the tunnel uses the DNS that the server pushes. */
public final class DisabledDnsFilter {

    private DisabledDnsFilter() {
    }

    public static DnsFilter build() {
        return new DnsFilter("Disabled", "", false, "");
    }
}
