package com.ixvatro.efa.ticketing.vbswebticketing;

import android.content.SharedPreferences;

import com.ixvatro.efa.ticketing.TicketingSettings;

import java.security.MessageDigest;

/**
 * Email and password kept in SharedPreferences under KEY_EMAIL and KEY_PASSWORD.
 */
public class VBSWebTicketingSettings extends TicketingSettings {

    // Static final data
    public static final String KEY_PASSWORD                 = "Ticketing.VBSWebTicketing.Password";
    public static final String KEY_EMAIL                    = "Ticketing.VBSWebTicketing.Email";

    // Member data
    private String password                                 = "";
    private String email                                    = "";

    // Constructors

    /**
     * Creates a new instance of VBSWebTicketingSettings with the given SharedPreferences
     *
     * @param preferences the SharedPreferences holding the settings data
     */
    public VBSWebTicketingSettings(SharedPreferences preferences) {
        super(preferences);
        // Loads in the constructor so the getters return stored values at once.
        load();
    }

    // Helper methods

    /**
     * Generates an MD5 hash out of the given String
     *
     * @param text the text to generate the hash for
     * @return the MD5 hash.
     */
    protected String generateMD5Hash(String text) {
        // Returns null if hashing fails. Each digest byte becomes two lowercase hex digits, so a
        // byte of -1 gives "ff" and the 16-byte MD5 digest gives 32 characters.
        String retVal = null;
        try {
            // Create MD5 Hash
            byte[] bytesOfMessage = text.getBytes("UTF-8");
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(bytesOfMessage);
            String outputString = "";
            for (int i = 0; i < digest.length; i++) {
                outputString += String.format("%02x", digest[i]);
            }

            retVal = outputString;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }

    // Public methods

    /**
     * Returns the current VBSWebTicketing email address.
     *
     * @return the current VBSWebTicketing email address.
     */
    public String getEmail() {
        return email;
    }

    /**
     * Returns the current VBSWebTicketing password.
     *
     * @return the current VBSWebTicketing password.
     */
    public String getPassword() {
        return password;
    }

    @Override
    public void load() {
        // The current field values serve as defaults, so a missing key keeps "".
        this.email = preferences.getString(KEY_EMAIL, email);
        this.password = preferences.getString(KEY_PASSWORD, password);
    }

    @Override
    public void save() {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_EMAIL, email);
        editor.putString(KEY_PASSWORD, password);
        // The setters change memory only; nothing is persisted until save runs. commit writes
        // synchronously.
        editor.commit();

    }

    /**
     * Sets the the VBSWebTicketing email address.
     *
     * @param email the VBSWebTicketing email address to use.
     */
    public void setEmail(String email) {
        // Null is stored as "", so getEmail never returns null after this setter.
        this.email = (email == null ? "" : email);
    }

    /**
     * Sets the VBSWebTicketing password to be used.
     *
     * @param password the password to be used (cleartext password).
     */
    public void setPassword(String password) {
        // Null and empty are both stored as "".
        if (password == null || password.equals("")) {
            this.password = "";
        }
        else {
            this.password = password;
        }
    }
}
