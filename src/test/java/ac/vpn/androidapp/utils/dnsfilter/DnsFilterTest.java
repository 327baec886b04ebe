package ac.vpn.androidapp.utils.dnsfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ac.vpn.androidapp.VpnProfile;

import org.junit.Test;

public class DnsFilterTest {

    private static final DnsFilter[] OFFERED = {DisabledDnsFilter.build(), SecureDnsFilter.build(),
            SecurePlusLocalStreamingDnsFilter.build()};

    /** What the Connect tab and the TV main screen write into the profile for a filter. */
    private static VpnProfile profileWith(DnsFilter filter) {
        VpnProfile profile = new VpnProfile("p");
        profile.mOverrideDNS = filter.isOverrideDns();
        profile.mDNS1 = filter.getDns().length() > 0 ? filter.getDns() : VpnProfile.DEFAULT_DNS1;
        profile.mDNS2 = filter.isOverrideDns() ? "" : VpnProfile.DEFAULT_DNS2;
        profile.mSearchDomain = filter.isOverrideDns() ? "" : "blinkt.de";
        profile.mPullFilter = filter.getPullFilter();
        return profile;
    }

    @Test
    public void eachOfferedFilterIsReadBackFromTheProfileItSet() {
        for (DnsFilter filter : OFFERED) {
            DnsFilter read = DnsFilter.from(profileWith(filter));
            assertEquals(filter, read);
            assertEquals(filter.getName(), read.getName());
            assertTrue(read.isValid());
        }
        assertFalse(OFFERED[0].isOverrideDns());
        assertEquals("ignore \"dhcp-option DNS\"", OFFERED[1].getPullFilter());
        assertNotEquals(OFFERED[1], OFFERED[2]);
        assertEquals(OFFERED[0], DnsFilter.from(new VpnProfile("new")));
        assertNull(DnsFilter.from((VpnProfile) null));
    }

    @Test
    public void aProfileWithAnotherResolverIsNoneOfTheOfferedFilters() {
        DnsFilter custom = DnsFilter.from(profileWith(new DnsFilter("x", "192.0.2.53", true, "")));
        for (DnsFilter filter : OFFERED) {
            assertNotEquals(filter, custom);
        }
        assertEquals("192.0.2.53", custom.getDns());
        assertFalse(new DnsFilter("none", "", true, "").isValid());
    }

    @Test
    public void jsonKeepsTheFilterAndBadJsonGivesNone() {
        for (DnsFilter filter : OFFERED) {
            DnsFilter read = DnsFilter.from(filter.toJSONString());
            assertEquals(filter, read);
            assertEquals(filter.getName(), read.getName());
        }
        assertNull(DnsFilter.from((String) null));
        assertNull(DnsFilter.from("{not json"));
    }
}
