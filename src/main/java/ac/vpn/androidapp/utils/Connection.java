package ac.vpn.androidapp.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the device appears to be on the internet: the provider API's reverse-lookup answer,
 * {"ip": "...", "country": "...", "city": "..."}. Building one from null or from an answer
 * without an IP throws, so that callers treat it as "no location known".
 */
public class Connection {
    private final String ip;
    private final String country;
    private final String city;

    public Connection(JSONObject json) throws JSONException {
        ip = json.getString("ip");
        country = json.optString("country", "");
        city = json.optString("city", "");
    }

    public String getFormattedCountryName() {
        if (city.isEmpty()) {
            return country;
        }
        return country.isEmpty() ? city : country + ", " + city;
    }

    public String getFormattedIp() {
        return ip;
    }
}
