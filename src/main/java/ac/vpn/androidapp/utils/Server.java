/*
 * Represents one VPN server read from a JSON object with the short keys h, n, l, c and z, trimming
 * each text value. It writes itself back the same way through toJSONObject, or field by field
 * through a Parcel. Equality and hashing use only the name, while sorting goes by country, then
 * location, then name. The name also drives the flag lookup, which strips digits and remaps region
 * codes, and for names starting with cdn or cnu it takes the code after that prefix. Latency is
 * measured by pinging the host on a worker thread, which reports to a LatencyTestHandler with a
 * LOADING message and then a LATENCY_RESULTS message.
 */
package ac.vpn.androidapp.utils;

import ac.vpn.androidapp.R;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class Server implements Parcelable, Comparable<Server> {

    private static final boolean NEVER_SHOW_SECONDARY_FLAG = true;
    private String host;
    private String name;
    private String location;
    private String country;
    private String continent;
    private String secondaryFlag;

    /**
     * Each missing key yields null through the null fallback of optString, and the setters trim
     * only non-empty values, so null and "" pass through unchanged.
     */
    public Server(JSONObject jsonObject) throws JSONException {
        setHost(jsonObject.optString("h", null));
        setName(jsonObject.optString("n", null));
        setLocation(jsonObject.optString("l", null));
        setCountry(jsonObject.optString("c", null));
        setContinent(jsonObject.optString("z", null));
    }

    public String getHost() {
        return host;
    }

    private void setHost(String host) {
        this.host = host;
        if (!TextUtils.isEmpty(this.host)) {
            this.host = this.host.trim();
        }
    }

    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
        if (!TextUtils.isEmpty(this.name)) {
            this.name = this.name.trim();
        }
    }

    public String getLocation() {
        return location;
    }

    private void setLocation(String location) {
        this.location = location;
        if (!TextUtils.isEmpty(this.location)) {
            this.location = this.location.trim();
        }
    }

    public String getCountry() {
        return country;
    }

    private void setCountry(String country) {
        this.country = country;
        if (!TextUtils.isEmpty(this.country)) {
            this.country = this.country.trim();
        }
    }

    public String getContinent() {
        // An empty or null continent reads as "Other", and toJSONObject stores this substitute, so
        // a server rebuilt from that JSON gets "Other" as its stored continent.
        return !TextUtils.isEmpty(continent) ? continent.trim() : "Other";
    }

    private void setContinent(String continent) {
        this.continent = continent;
        if (!TextUtils.isEmpty(this.continent)) {
            this.continent = this.continent.trim();
        }
    }

    /**
     * Uses the same keys the JSON constructor reads; secondaryFlag is not included, so it only
     * survives a Parcel round trip.
     */
    public JSONObject toJSONObject() {

        JSONObject serverJson = new JSONObject();
        try {
            serverJson.put("h", getHost());
            serverJson.put("n", getName());
            serverJson.put("l", getLocation());
            serverJson.put("c", getCountry());
            serverJson.put("z", getContinent());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return serverJson;
    }

    /*
     *
     * Returns the server info in String format which can be passed to @see Server(JSONObject)
     */
    public String toJSONString() {
        return toJSONObject().toString();
    }

    /**
     * Returns the name used to create a {@link ac.vpn.androidapp.VpnProfile},
     * using country and location e.g. Canada, Vancouver
     *
     * @return The value of country and location separated by a comma
     */
    public String toVpnProfileName() {
        // For country "Canada" and an empty location the result is just "Canada"; the comma and
        // location are added only when a location is present.
        return getCountry() + (!TextUtils.isEmpty(getLocation()) ? ", " + getLocation() : "");
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Server)) {
            return false;
        }
        Server server = (Server) obj;
        // Two servers with null names are unequal unless they are the same object, which the
        // identity check above covers.
        return getName() != null && getName().equals(server.getName());
    }

    @Override
    public int hashCode() {
        int result = 101;
        // Mixes in only the name, matching equals, so servers with equal names always produce
        // equal hash codes.
        result = 37 * result + (getName() == null ? 0 : getName().hashCode());
        return result;
    }

    @Override
    public int compareTo(Server another) {
        // Compares case-insensitively, with each value passed to CommonUtilities.checkString with
        // "" as its second argument; location breaks ties in country, and name breaks ties in
        // both, so two servers in the same country and city are ordered by name.
        int result = CommonUtilities.checkString(getCountry(), "").compareToIgnoreCase(CommonUtilities.checkString(another.getCountry(), ""));
        if (result == 0) {
            result = CommonUtilities.checkString(getLocation(), "").compareToIgnoreCase(CommonUtilities.checkString(another.getLocation(), ""));
        }
        if (result == 0) {
            result = CommonUtilities.checkString(getName(), "").compareToIgnoreCase(CommonUtilities.checkString(another.getName(), ""));
        }
        return result;
    }

    private Integer getFlagResId(Context context) {
        Integer flagResId = null;
        if (TextUtils.isEmpty(this.getName())) {
            return R.drawable._unknown_flag;
        }
        String flagName = null;
        try {
            // Digits are removed before the lookup, so a name such as "us2" yields the drawable
            // name "us".
            flagName = this.getName().replaceAll("\\d", "").trim().toLowerCase();
        } catch (Exception e) {
            // NOP
        }
        if (TextUtils.isEmpty(flagName)) {
            return R.drawable._unknown_flag;
        }
        flagName = processISOCode(flagName);

        // Matched against the original name, not the lowercased one; for "cdnjp1" group 2 is "jp",
        // which then replaces the flag name computed above. The result is also kept in
        // secondaryFlag, which is written to the Parcel.
        Matcher matcher = Pattern.compile("^(cdn|cnu)([a-z]+)\\d?").matcher(this.getName());
        if (matcher.find()) {
            try {
                secondaryFlag = matcher.group(2);
                secondaryFlag = processISOCode(secondaryFlag);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Falls back to China flag if no secondaryFlag ISO code found
            flagName = secondaryFlag != null ? secondaryFlag : "cn";
        }

        try {
            // getIdentifier returns 0 when no drawable has that name, and flagResId stays null if
            // the lookup throws; getFlagResource and getFlag turn both cases into the unknown
            // flag.
            flagResId = context.getResources().getIdentifier(flagName, "drawable", context.getPackageName());
        } catch (Exception e) {
            // NOP
        }

        return flagResId;
    }

    /**
     * Maps a lowercased code to the drawable name used for it; any code not listed, including
     * longer names, is returned unchanged.
     */
    private String processISOCode(String originalISO) {
        // Ignore ISO codes for regions, use ISO code of owner country
        String iso = null;
        // Alpha-2 code
        switch (originalISO) {
            // Norway
            case "bv":
            case "sj":
                iso = "no";
                break;
            // United States
            case "um":
                iso = "us";
                break;
            // Australia
            case "hm":
                iso = "au";
                break;
            // France
            case "gf":
            case "gp":
            case "re":
            case "pm":
                iso = "fr";
                break;
            // Netherlands
            case "bq":
                iso = "nl";
                break;
            // Dominican Republic
            case "do":
                // An Android resource cannot be named do because it is a Java keyword, so this
                // flag is looked up as dom.
                iso = "dom";
                break;
            case "uk":
                iso = "gb";
                break;
            default:
                iso = originalISO;
        }
        return iso;
    }

    public Drawable getFlag(Context context) {
        Drawable flag = null;
        try {
            // A null id fails on unboxing and an id of 0 fails inside getDrawable; both reach the
            // catch and show the unknown flag.
            flag = ContextCompat.getDrawable(context, getFlagResId(context));
        } catch (Exception e) {
            flag = ContextCompat.getDrawable(context, R.drawable._unknown_flag);
        }
        return flag;
    }

    public Integer getFlagResource(Context context) {
        Integer resId = getFlagResId(context);
        if (resId == null || resId == 0) {
            resId = R.drawable._unknown_flag;
        }
        return resId;
    }

    public Drawable getSecondaryFlag(Context context) {
        return null;
    }

    public Integer getSecondayFlagResource(Context context) {
        return null;
    }

    public String getNonChinaEquivalentName() {
        return transformNameAliasIntoNonChinaVersion(this.getName());
    }

    /**
     * Returns null for empty names and for names without a cdn or cnu prefix; otherwise every
     * occurrence of cdn and cnu is removed, so "cdnjp1" becomes "jp1".
     */
    public static String transformNameAliasIntoNonChinaVersion(String name) {
        String nonChinaEquivalentName = null;
        if (TextUtils.isEmpty(name)) {
            return nonChinaEquivalentName;
        }
        Matcher matcher = Pattern.compile("^(cdn|cnu)([a-z]+)\\d?").matcher(name);
        if (matcher.find()) {
            nonChinaEquivalentName = name.replaceAll("(cdn|cnu)", "");
        }
        return nonChinaEquivalentName;
    }

    private Double performLatencyTest() {
        Double latency = null;
        String pingResult = null;
        try {
            // An IOException or empty output from CommonUtilities.ping ends the test with a null
            // latency.
            pingResult = CommonUtilities.ping(getHost(), 2);
        } catch (IOException e) {
            return latency;
        }
        if (TextUtils.isEmpty(pingResult)) {
            return latency;
        }
        // Matches the summary line of the ping output and keeps the first group, the minimum: for
        // "rtt min/avg/max/mdev = 12.3/15.0/17.7/2.1 ms" the result is 12.3. No match leaves the
        // result null.
        Pattern p = Pattern.compile("rtt min/avg/max/mdev = (\\d+\\.?\\d*)/(\\d+\\.?\\d*)/(\\d+\\.?\\d*)/(\\d+\\.?\\d*)\\s*ms");

        Matcher m = p.matcher(pingResult);
        if (m.find()) {
            try {
                latency = Double.parseDouble(m.group(1));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return latency;
    }

    /**
     * Returns a {@link Runnable} that measures latency.
     * <p>
     * The measuring can be short-circuited by providing a non-null
     * {@code respondWith} variable
     *
     * @param uiRefreshHandler Handler used to send update messages
     * @param respondWith      Value to be used instead of performing actual check
     * @return Runnable with the measuring logic
     */
    public Runnable latencyTestRunnable(final Handler uiRefreshHandler, final Double respondWith) {
        // Interruption is checked before each step that talks to the handler or pings, so a
        // cancelled thread exits without sending further messages; once past the last check, the
        // result message is still sent. A non-null respondWith skips the ping, and a failed test
        // sends null as the message object.
        return new Runnable() {
            @Override
            public void run() {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                if (uiRefreshHandler != null) {
                    uiRefreshHandler.sendEmptyMessage(LatencyTestHandler.Command.LOADING);
                }
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                Double latency = respondWith;

                if (latency == null) {
                    latency = performLatencyTest();
                }

                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                if (uiRefreshHandler != null) {
                    final Message latencyTestMsg = new Message();
                    latencyTestMsg.what = LatencyTestHandler.Command.LATENCY_RESULTS;
                    latencyTestMsg.obj = latency;
                    uiRefreshHandler.sendMessage(latencyTestMsg);
                }
            }
        };
    }

    /**
     * Runs the latency runnable for one server and keeps its handler, so that interrupting the
     * thread also invalidates that handler.
     */
    public static class LatencyTestThread extends Thread {

        private LatencyTestHandler handler;

        public LatencyTestThread(Server server, LatencyTestHandler uiRefreshHandler, Double respondWith) {
            super(server.latencyTestRunnable(uiRefreshHandler, respondWith));
            setHandler(uiRefreshHandler);
        }

        @Override
        public void interrupt() {
            if (getHandler() != null) {
                getHandler().invalidate();
            }
            super.interrupt();
        }

        public LatencyTestHandler getHandler() {
            return handler;
        }

        public void setHandler(LatencyTestHandler handler) {
            this.handler = handler;
        }
    }

    public static class LatencyTestHandler extends Handler {

        /**
         * Set by invalidate and never cleared, so a handler stays invalid once any thread using it
         * has been interrupted.
         */
        private boolean invalidated = false;

        public LatencyTestHandler(Looper looper) {
            super(looper);
        }

        public boolean isInvalidated() {
            return invalidated;
        }

        private void setInvalidated(boolean invalidated) {
            this.invalidated = invalidated;
        }

        public void invalidate() {
            setInvalidated(true);
        }

        /**
         * Used as Message.what values: LOADING is sent before measuring, and LATENCY_RESULTS
         * afterward with the latency, possibly null, in obj. Source retention means the annotation
         * is not kept past compilation.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface Command {
            int LOADING = 100;
            int LATENCY_RESULTS = 101;
        }
    }

    public static final Parcelable.Creator<Server> CREATOR = new Parcelable.Creator<Server>() {
        @Override
        public Server createFromParcel(Parcel in) {
            return new Server(in);
        }

        @Override
        public Server[] newArray(int size) {
            return new Server[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the Parcel constructor exactly, since the strings are read
     * back by position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.host);
        dest.writeString(this.name);
        dest.writeString(this.location);
        dest.writeString(this.country);
        dest.writeString(this.secondaryFlag);
        dest.writeString(this.continent);
    }

    /**
     * Reads the six strings in the order writeToParcel writes them and assigns the fields
     * directly, so no trimming is reapplied.
     */
    protected Server(Parcel in) {
        this.host = in.readString();
        this.name = in.readString();
        this.location = in.readString();
        this.country = in.readString();
        this.secondaryFlag = in.readString();
        this.continent = in.readString();
    }
}
