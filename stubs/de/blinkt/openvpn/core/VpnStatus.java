/*
 * Stand-in for the VPN engine's status hub, written from this app's callers: it keeps the state,
 * byte-count and log listeners, the last state and a bounded log buffer. States are named with a
 * string resource of the app, so every listener can getString the id it is handed.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ac.vpn.androidapp.R;

/**
 * Holds static listener lists, the last reported state and byte totals, and a log buffer capped at
 * 1000 items that drops its oldest entry when full. updateState and updateByteCount record their
 * values under the class lock, then notify listeners outside it while iterating the copy-on-write
 * lists; every state change is also logged, and a newly added state listener is told the current
 * state at once.
 */
public class VpnStatus {

    private static final int MAX_LOG_ITEMS = 1000;

    private static final List<StateListener> sStateListeners = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> sByteCountListeners = new CopyOnWriteArrayList<>();
    private static final List<LogListener> sLogListeners = new CopyOnWriteArrayList<>();
    private static final LinkedList<LogItem> sLogBuffer = new LinkedList<>();

    private static String sState = "NOPROCESS";
    private static String sStateMessage = "";
    private static int sStateResId = R.string.state_disconnected;
    private static ConnectionStatus sLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static long sBytesIn;
    private static long sBytesOut;

    /** The order is the one the Connect tab switches on by ordinal. */
    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_VPNPAUSED,
        LEVEL_CONNECTING_SERVER_REPLIED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NONETWORK,
        LEVEL_NOTCONNECTED,
        LEVEL_START,
        LEVEL_AUTH_FAILED
    }

    public enum LogLevel {
        INFO(1), VERBOSE(2), WARNING(1), ERROR(1);

        private final int mVerbosity;

        LogLevel(int verbosity) {
            mVerbosity = verbosity;
        }
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    public interface LogListener {
        void newLog(LogItem logItem);
    }

    /** One log line: a string resource of the app, a plain message, or both ("resource message"). */
    public static class LogItem implements Parcelable {
        private final LogLevel mLevel;
        private final int mResId;
        private final String mMessage;
        private final long mLogtime;

        LogItem(LogLevel level, int resId, String message) {
            this(level, resId, message, System.currentTimeMillis());
        }

        private LogItem(LogLevel level, int resId, String message, long logtime) {
            mLevel = level;
            mResId = resId;
            mMessage = message == null ? "" : message;
            mLogtime = logtime;
        }

        public String getString(Context context) {
            if (mResId == 0) {
                return mMessage;
            }
            String text = context.getString(mResId);
            return mMessage.isEmpty() ? text : text + " " + mMessage;
        }

        public long getLogtime() {
            return mLogtime;
        }

        public LogLevel getLogLevel() {
            return mLevel;
        }

        public int getVerbosityLevel() {
            return mLevel.mVerbosity;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mLevel.ordinal());
            dest.writeInt(mResId);
            dest.writeString(mMessage);
            dest.writeLong(mLogtime);
        }

        public static final Creator<LogItem> CREATOR = new Creator<LogItem>() {
            @Override
            public LogItem createFromParcel(Parcel in) {
                return new LogItem(LogLevel.values()[in.readInt()], in.readInt(), in.readString(), in.readLong());
            }

            @Override
            public LogItem[] newArray(int size) {
                return new LogItem[size];
            }
        };
    }

    /** A new listener hears the current state at once. */
    public static void addStateListener(StateListener listener) {
        if (!sStateListeners.contains(listener)) {
            sStateListeners.add(listener);
            listener.updateState(sState, sStateMessage, sStateResId, sLevel);
        }
    }

    public static void removeStateListener(StateListener listener) {
        sStateListeners.remove(listener);
    }

    public static void addByteCountListener(ByteCountListener listener) {
        if (!sByteCountListeners.contains(listener)) {
            sByteCountListeners.add(listener);
        }
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        sByteCountListeners.remove(listener);
    }

    public static void addLogListener(LogListener listener) {
        if (!sLogListeners.contains(listener)) {
            sLogListeners.add(listener);
        }
    }

    public static void removeLogListener(LogListener listener) {
        sLogListeners.remove(listener);
    }

    public static synchronized LogItem[] getlogbuffer() {
        return sLogBuffer.toArray(new LogItem[0]);
    }

    public static synchronized void clearLog() {
        sLogBuffer.clear();
    }

    public static void logInfo(int resId) {
        newLogItem(new LogItem(LogLevel.INFO, resId, ""));
    }

    /** Records the new state, logs it and tells the state listeners. */
    public static void updateState(String state, String message, int resId, ConnectionStatus level) {
        synchronized (VpnStatus.class) {
            sState = state;
            sStateMessage = message;
            sStateResId = resId;
            sLevel = level;
        }
        newLogItem(new LogItem(LogLevel.INFO, resId, message));
        for (StateListener listener : sStateListeners) {
            listener.updateState(state, message, resId, level);
        }
    }

    /** Takes the running totals and tells the listeners the totals and what came since the last count. */
    static void updateByteCount(long in, long out) {
        long diffIn;
        long diffOut;
        synchronized (VpnStatus.class) {
            diffIn = in - sBytesIn;
            diffOut = out - sBytesOut;
            sBytesIn = in;
            sBytesOut = out;
        }
        for (ByteCountListener listener : sByteCountListeners) {
            listener.updateByteCount(in, out, diffIn, diffOut);
        }
    }

    private static void newLogItem(LogItem item) {
        synchronized (VpnStatus.class) {
            sLogBuffer.add(item);
            if (sLogBuffer.size() > MAX_LOG_ITEMS) {
                sLogBuffer.removeFirst();
            }
        }
        for (LogListener listener : sLogListeners) {
            listener.newLog(item);
        }
    }
}
