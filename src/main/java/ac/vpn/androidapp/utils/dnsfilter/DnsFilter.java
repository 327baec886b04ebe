package ac.vpn.androidapp.utils.dnsfilter;

import ac.vpn.androidapp.VpnProfile;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A choice of DNS resolver for the tunnel: whether it overrides the DNS that the server pushes, the
 * resolver then used, and the OpenVPN pull-filter that drops the pushed one. Two filters are equal when they
 * set a profile the same way; the name is only their label.
 */
public class DnsFilter implements Parcelable, Cloneable {

    private final String name;
    private final String dns;
    private final boolean overrideDns;
    private final String pullFilter;

    public DnsFilter(String name, String dns, boolean overrideDns, String pullFilter) {
        this.name = name;
        this.dns = dns != null ? dns : "";
        this.overrideDns = overrideDns;
        this.pullFilter = pullFilter != null ? pullFilter : "";
    }

    /** The filter that the profile's DNS settings stand for, one of the offered ones when it matches; null for no profile. */
    public static DnsFilter from(VpnProfile profile) {
        if (profile == null) {
            return null;
        }
        String dns = profile.mOverrideDNS ? profile.mDNS1 : "";
        DnsFilter filter = new DnsFilter(dns, dns, profile.mOverrideDNS, profile.mPullFilter);
        for (DnsFilter offered : new DnsFilter[]{DisabledDnsFilter.build(), SecureDnsFilter.build(),
                SecurePlusLocalStreamingDnsFilter.build()}) {
            if (offered.equals(filter)) {
                return offered;
            }
        }
        return filter;
    }

    /** @return the filter that {@link #toJSONString()} wrote, or null */
    public static DnsFilter from(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            return new DnsFilter(object.optString("name", null), object.optString("dns"),
                    object.optBoolean("override_dns"), object.optString("pull_filter"));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String toJSONString() {
        try {
            return new JSONObject().put("name", name).put("dns", dns).put("override_dns", overrideDns)
                    .put("pull_filter", pullFilter).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getName() {
        return name;
    }

    public String getDns() {
        return dns;
    }

    public boolean isOverrideDns() {
        return overrideDns;
    }

    public String getPullFilter() {
        return pullFilter;
    }

    /** A filter that overrides the DNS needs a resolver to use instead. */
    public boolean isValid() {
        return !overrideDns || !dns.trim().isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DnsFilter)) {
            return false;
        }
        DnsFilter other = (DnsFilter) o;
        return overrideDns == other.overrideDns && dns.equals(other.dns) && pullFilter.equals(other.pullFilter);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dns, overrideDns, pullFilter);
    }

    @Override
    public DnsFilter clone() throws CloneNotSupportedException {
        return (DnsFilter) super.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(dns);
        dest.writeInt(overrideDns ? 1 : 0);
        dest.writeString(pullFilter);
    }

    public static final Creator<DnsFilter> CREATOR = new Creator<DnsFilter>() {
        @Override
        public DnsFilter createFromParcel(Parcel in) {
            return new DnsFilter(in.readString(), in.readString(), in.readInt() == 1, in.readString());
        }

        @Override
        public DnsFilter[] newArray(int size) {
            return new DnsFilter[size];
        }
    };
}
