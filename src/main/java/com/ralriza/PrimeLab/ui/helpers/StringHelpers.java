/*
 * Static string utilities for the UI layer: capitalising the device model name, scanning for a
 * character from an index, Base64 round trips, reading an app asset into one string, formatting a
 * timestamp, and producing a lowercase hex SHA-256 digest. The methods share no state and can be
 * called in any order.
 */
package com.ralriza.PrimeLab.ui.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class StringHelpers {

    public static String getDeviceName() {
        return capitalize_model(Build.MODEL);
    }

    /**
     * Only the first character is changed when it is not already uppercase, so "pixel 7" becomes
     * "Pixel 7". A null or empty model yields "".
     */
    private static String capitalize_model(String str) {
        if (str == null || str.length() == 0) return "";
        char first = str.charAt(0);
        return Character.isUpperCase(first) ? str : Character.toUpperCase(first) + str.substring(1);
    }

    /**
     * Returns the index of the first target at or after start, or -1. A start equal to the length
     * skips the loop and also gives -1. For example, ("a<b", 0, '<') returns 1.
     */
    public static int findNextChar(final String html, final int start, final char target) {
        if (start > html.length()) return -1;
        for(int i=start;i<html.length();i++) {
            if (html.charAt(i) == target) {
                return i;
            }
        }
        return -1;
    }

    public static String b64e(String inputs) {
        // The trim and the newline removal turn the line-wrapped DEFAULT output into one unbroken
        // string.
        return new String(Base64.encode(inputs.getBytes(), Base64.DEFAULT)).trim().replace("\n", "");
    }

    public static String b64d(String inputs) {
        return new String(Base64.decode(inputs.getBytes(), Base64.DEFAULT));
    }

    public static String ReadFromfile(String fileName, Context context) {

        StringBuilder content = new StringBuilder();
        InputStream stream = null;
        InputStreamReader streamReader = null;
        BufferedReader reader = null;
        try {
            // Lines are appended with no separators, so the text comes back with its line breaks
            // removed. If opening or reading throws, the exception is swallowed and whatever was
            // read before the failure is returned, possibly "".
            stream = context.getResources().getAssets().open(fileName, AssetManager.ACCESS_RANDOM);
            streamReader = new InputStreamReader(stream);
            reader = new BufferedReader(streamReader);
            String aux = "";
            while ((aux = reader.readLine()) != null) {
                content.append(aux);
            }
        }
        catch (Exception e) {
            e.getMessage();
        } finally {
            try {
                if (streamReader != null) streamReader.close();
                if (stream != null) stream.close();
                if (reader != null) reader.close();
            }
            catch(Exception ex) {
                ex.getMessage();
            }
        }
        return content.toString();
    }

    /**
     * The Date constructor takes milliseconds since the epoch. If the pattern is rejected, defVal
     * is returned instead.
     */
    public static String formatUnix(long unixTime, String format, String defVal) {

        String f = defVal;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            Date d = new Date(unixTime);
            f = sdf.format(d);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return f;
    }

    private static String bytesToHexString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF keeps negative bytes from sign-extending, so -1 becomes "ff". A
            // lone digit is then zero-padded, so 0x0A becomes "0a".
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if(hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    public static String SHA256(final String input) {
        // res starts as the input, so the input is returned unchanged if the SHA-256 algorithm is
        // unavailable.
        String res = input;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(input.getBytes());
            res = bytesToHexString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return res;
    }

}
