/*
 * Holds a username, a saved password and a session-only password as mutable strings, compared by
 * all three values. It is written to a Parcel in field order and read back by CREATOR. isComplete
 * and isEmpty treat null and "" alike.
 */
package ac.vpn.androidapp.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/** The username and passwords that the TV credentials step edits and the profile keeps. */
public class CredentialsData implements Parcelable, Cloneable {

    private String username;
    private String password;
    private String transientPW;

    public CredentialsData(String username, String password, String transientPW) {
        this.username = username;
        this.password = password;
        this.transientPW = transientPW;
    }

    /** Nothing entered yet. */
    public static CredentialsData getDefault() {
        return new CredentialsData(null, null, null);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTransientPW() {
        return transientPW;
    }

    /** A username and a password, saved or for this session only: what connecting needs. */
    public boolean isComplete() {
        // For example, username "u" with password null and transientPW "t" is complete, but
        // username "u" with both passwords empty is not.
        return !isEmpty(username) && (!isEmpty(password) || !isEmpty(transientPW));
    }

    public boolean isEmpty() {
        // This is not the negation of isComplete: a username alone is neither empty nor complete.
        return isEmpty(username) && isEmpty(password) && isEmpty(transientPW);
    }

    /** Forgets the values once they are in the profile. */
    public void clear() {
        username = null;
        password = null;
        transientPW = null;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CredentialsData)) {
            return false;
        }
        CredentialsData other = (CredentialsData) o;
        // Objects.equals lets two nulls match, so two getDefault() instances are equal. hashCode
        // uses the same three fields, so equal objects get equal hashes.
        return Objects.equals(username, other.username) && Objects.equals(password, other.password)
                && Objects.equals(transientPW, other.transientPW);
    }

    @Override
    public int hashCode() {
        return Objects.hash(username, password, transientPW);
    }

    @Override
    public CredentialsData clone() throws CloneNotSupportedException {
        // Object.clone copies the field references. Strings are immutable, so later setter or
        // clear calls on either object leave the other's values as they were.
        return (CredentialsData) super.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel: username, password,
        // transientPW.
        dest.writeString(username);
        dest.writeString(password);
        dest.writeString(transientPW);
    }

    public static final Creator<CredentialsData> CREATOR = new Creator<CredentialsData>() {
        @Override
        public CredentialsData createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads fill the constructor
            // parameters in the order they were written.
            return new CredentialsData(in.readString(), in.readString(), in.readString());
        }

        @Override
        public CredentialsData[] newArray(int size) {
            return new CredentialsData[size];
        }
    };
}
