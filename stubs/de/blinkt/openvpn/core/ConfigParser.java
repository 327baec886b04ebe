/*
 * Stand-in for the VPN engine's config reader, written from this app's callers: it reads the
 * OpenVPN client config text that the app's utils/openvpntype classes write and maps the server
 * (remote, port, proto) into a VpnProfile. The other directives (auth-user-pass, cipher, ...) are
 * accepted and left unused: the engine's stand-in tunnel needs only the server.
 */
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ac.vpn.androidapp.VpnProfile;

public class ConfigParser {

    /** First occurrence of each directive, as its words (the directive name first). */
    private final Map<String, List<String>> mOptions = new HashMap<>();

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    /** One directive a line; '#' and ';' start comments; an inline block runs from <name> to </name>. */
    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.matches("<[\\w-]+>")) {
                String end = "</" + line.substring(1);
                String inner;
                do {
                    inner = in.readLine();
                    if (inner == null) {
                        throw new ConfigParseError("Inline block " + line + " is not closed");
                    }
                } while (!inner.trim().equals(end));
                continue;
            }
            List<String> words = Arrays.asList(line.split("\\s+"));
            mOptions.putIfAbsent(words.get(0), words);
        }
    }

    /** "remote host [port [proto]]"; "port" and "proto" apply where remote names none. */
    public VpnProfile convertProfile() throws ConfigParseError {
        List<String> remote = mOptions.get("remote");
        if (remote == null || remote.size() < 2) {
            throw new ConfigParseError("The config names no remote server");
        }
        VpnProfile profile = new VpnProfile("converted Profile");
        profile.mServerName = remote.get(1);

        String port = remote.size() > 2 ? remote.get(2) : argument("port");
        if (port != null) {
            profile.mServerPort = String.valueOf(parsePort(port));
        }
        String proto = remote.size() > 3 ? remote.get(3) : argument("proto");
        if (proto != null) {
            profile.mUseUdp = parseUdp(proto);
        }
        return profile;
    }

    private String argument(String directive) {
        List<String> words = mOptions.get(directive);
        return words == null ? null : words.size() > 1 ? words.get(1) : "";
    }

    private static int parsePort(String port) throws ConfigParseError {
        try {
            int value = Integer.parseInt(port);
            if (value > 0 && value <= 65535) {
                return value;
            }
        } catch (NumberFormatException ignored) {
        }
        throw new ConfigParseError("Bad port: " + port);
    }

    private static boolean parseUdp(String proto) throws ConfigParseError {
        switch (proto) {
            case "udp":
                return true;
            case "tcp":
            case "tcp-client":
                return false;
            default:
                throw new ConfigParseError("Unknown proto: " + proto);
        }
    }
}
