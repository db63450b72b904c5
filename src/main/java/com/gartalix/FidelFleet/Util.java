/*
 * Holds static helpers and shared settings: URL pieces and file names, byte-to-hex conversion,
 * turning GPS coordinates into a street address through Android's Geocoder, password and version
 * checks, small private text files, the local IP and a device id. The worker threads build request
 * URLs as USE_DOMAIN plus a FLEET_DOMAIN0x path, so the mutable USE_DOMAIN is state they all
 * share. versionCheckThread uses WriteStringToFile and ReadStringFromFile as a pair over the app's
 * files directory to keep the server IP and version between runs. It also calls versionCompare on
 * the server's reply.
 */
package com.gartalix.FidelFleet;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Util {

    public final static String FLEET_DOMAIN = "https://fleet.example";
    public final static String SUR_DOMAIN = "https://sur.example";

    /**
     * Starts empty. It must hold a scheme and host before any thread appends a FLEET_DOMAIN0x path
     * to it, or requests go to a bare path.
     */
    public static String USE_DOMAIN = "";
    public final static String FLEET_DOMAIN01 = "/cloud/FleetCloudLogin.action";
    public final static String FLEET_DOMAIN02 = "/cloud";
    public final static String FLEET_DOMAIN03 = "/cloud/getLiveInfoAjax.action";
    public final static String FLEET_DOMAIN04 = "/cloud/getVTPBCloudMP4GPS.action";


    public static String WEB_SESSIONID = "";

    public final static String SERVER_URL = "http://cloudapi.example/cloudWeb/pushAction.do";
    /**
     * Name of the private file where versionCheckThread saves the server's resolved IP, then reads
     * it back for the next run's probe.
     */
    public final static String ServerIPFileName = "ServerIP";
    public final static String Local_Folder = "fleet";

    public final static String ServerVersionFileName = "ServerVersionNum";

    public final static int REQUEST_READ_PHONE_STATE = 1;

    public static ArrayList<HashMap<String,String>> stop_Data = new ArrayList<HashMap<String,String>>();

    public static ArrayList<HashMap<String,String>> GPS_Data = new ArrayList<HashMap<String,String>>();




    /**
     * Returns the byte read as unsigned, 0 to 255, by rebuilding it from its two nibbles. The
     * shift sign-extends negative bytes, but the 0x0F mask drops those bits. Example: (byte)0xAB
     * is -85, giving high nibble 10 and low nibble 11, so the result is 10*16+11 = 171.
     */
    public static int convertByteToInt(byte data)
    {
        int highBit = (data>>4) & 0x0F;
        int lowBit = 0x0F & data;
        return highBit * 16 + lowBit;
    }

    /**
     * Encodes each byte as two lowercase hex digits and pads values below 16 with a leading 0, so
     * {0x0A, (byte)0xFF} gives "0aff". A null or empty array returns null, not "".
     */
    public static String bytesToHexString(byte [] src) {

        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0){
            return null;
        }
        for (int i = 0; i < src.length; i++){
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2){
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Parses a comma-separated record whose fields 3 to 6 are latitude, N/S, longitude and E/W,
     * with the numbers in degrees-and-minutes form. It converts them to signed decimal degrees and
     * returns the first address line found, in Traditional Chinese. Fewer than seven fields, or a
     * non-numeric value, throws before the try and reaches the caller. No match or a lookup error
     * gives "".
     */
    public static String convertLatLngToAddressForGeoCoder(String gpsVal,Activity act)
    {
        String result = "";

        String[] arr_1 = gpsVal.split(",");
        String str_latitude = arr_1[3].trim();
        String str_latitudeValue = arr_1[4].trim().toUpperCase();
        String str_longitude = arr_1[5].trim();
        String str_longitudeValue = arr_1[6].trim().toUpperCase();
        // Dividing by 100 leaves whole degrees before the point and minutes/100 after it, and the
        // split on '.' separates the two. Example: "2530.0000" gives 25.3, so degrees 25 and
        // fraction 0.3.
        String[] arr_latitude = String.valueOf(Double.parseDouble(str_latitude) / 100).split("\\.");
        String[] arr_longitude = String.valueOf(Double.parseDouble(str_longitude) / 100).split("\\.");

        double des_1 = Double.parseDouble( "0."+ arr_latitude[1]);
        double des_2 = Double.parseDouble( "0."+ arr_longitude[1]);

        // The fraction times 100 is the minutes, and dividing by 60 turns them into degrees,
        // floored to six decimals. So 0.3 is 30 minutes, which is 0.5 degrees, and the latitude
        // above becomes 25.5.
        des_1 = Math.floor(des_1*100/60*1000000)/1000000;
        des_2 = Math.floor(des_2*100/60*1000000)/1000000;

        double p_latitude = Double.parseDouble( arr_latitude[0]) + des_1;
        double p_longitude = Double.parseDouble( arr_longitude[0]) + des_2;

        if (str_latitudeValue.equals("S"))   p_latitude *= -1;
        if (str_longitudeValue.equals("W"))   p_longitude *= -1;

        Geocoder geocoder = new Geocoder(act, Locale.TRADITIONAL_CHINESE);
        try
        {
            List<Address> addresses = geocoder.getFromLocation(p_latitude, p_longitude, 1);
            if (addresses==null || addresses.size() == 0)
            {
                Log.i("TAG", "addresses is empty!");
            }
            else
            {
                result = addresses.get(0).getAddressLine(0);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e("TAG", e.getMessage());
        }

        return result;
    }

    /**
     * Same lookup for coordinates already in decimal degrees, such as "25.5", using the device's
     * default locale. A non-numeric string throws NumberFormatException to the caller, while
     * lookup failures return "".
     */
    public static String convertLatLngToAddressForGeoCoder(String str_latitude,String str_longitude,Activity act)
    {
        String result = "";

        double p_latitude = Double.parseDouble( str_latitude);
        double p_longitude = Double.parseDouble( str_longitude);

        Geocoder geocoder = new Geocoder(act, Locale.getDefault());
        try
        {
            List<Address> addresses = geocoder.getFromLocation(p_latitude, p_longitude, 1);
            if (addresses==null || addresses.size() == 0)
            {
                Log.i("TAG", "addresses is empty!");
            }
            else
            {
                result = addresses.get(0).getAddressLine(0);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            Log.e("TAG", e.getMessage());
        }

        return result;
    }

    /**
     * Character.isLetter also counts non-Latin letters. An empty string gives false.
     */
    public static boolean isMeetChar(String str)
    {
        boolean rtnFlag = false;

        for (int ii=0; ii < str.length(); ii++)
        {
            if( Character.isLetter(str.charAt(ii)) ) rtnFlag = true; //是否有英文字
        }
        return rtnFlag;
    }

    /**
     * Needs at least one digit and one letter, and every character must be an ASCII letter, digit
     * or ASCII punctuation mark. Examples: "abc123" passes, "abc 123" fails on the space, "abcdef"
     * has no digit, and "" fails.
     */
    public static boolean isMeetPwdRule(String str)
    {
        boolean rtnFlag = false;
        boolean flag_1 = false; //至少一個數字
        boolean flag_2 = false; //至少一個英文字

        for (int ii=0; ii < str.length(); ii++)
        {
            if( Character.isDigit(str.charAt(ii)) ) flag_1 = true;
            if( Character.isLetter(str.charAt(ii)) ) flag_2 = true;

            if( flag_1 && flag_2 ) break;
        }

        if( flag_1 && flag_2 )
        {
            // isDigit and isLetter in the loop also accept non-ASCII characters, so this regex is
            // the step that rejects those and whitespace.
            rtnFlag = (str.matches("^[a-zA-Z0-9\\p{Punct}]+$"));
        }

        return rtnFlag;
    }

    /**
     * MODE_PRIVATE replaces existing content. Failures are only printed; the
     * caller cannot tell whether the write happened.
     */
    public static void WriteStringToFile(String fileName,String writeStr,Context cnt)
    {
        try
        {
            FileOutputStream output = cnt.openFileOutput(fileName, Context.MODE_PRIVATE);
            OutputStreamWriter osr = new OutputStreamWriter(output);
            osr.write(writeStr);
            osr.flush();
            osr.close();
            output.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns "N" when the first argument, the app version, is lower than the second, the server
     * version, and "Y" otherwise, including when they are equal. Each dotted string becomes
     * major*10000 + minor*100 + patch; missing parts count as 0 and anything after the third is
     * ignored. Example: app "1.2.3" is 10203 and server "1.10" is 11000, so the result is "N".
     * Parts must stay below 100 for this ordering to hold. An empty or non-numeric part throws
     * NumberFormatException.
     */
    public static String versionCompare(String str1, String str2)
    {
        String vers1[] = str2.split("\\.");
        String vers2[] = str1.split("\\.");
        String rtnStr = "Y";

        int iAppVersion = 0;
        int iServerVersion = 0;

        if( vers1.length >= 3 )    //concat Version
        {
            String concatStr1 = vers1[0].trim().length() == 1 ? "0" + vers1[0].trim() : vers1[0].trim();
            String concatStr2 = vers1[1].trim().length() == 1 ? "0" + vers1[1].trim() : vers1[1].trim();
            String concatStr3 = vers1[2].trim().length() == 1 ? "0" + vers1[2].trim() : vers1[2].trim();

            iServerVersion = (Integer.parseInt(concatStr1) * 10000) + (Integer.parseInt(concatStr2) * 100) + (Integer.parseInt(concatStr3));
        }
        else if( vers1.length == 2 )
        {
            String concatStr1 = vers1[0].trim().length() == 1 ? "0" + vers1[0].trim() : vers1[0].trim();
            String concatStr2 = vers1[1].trim().length() == 1 ? "0" + vers1[1].trim() : vers1[1].trim();
            iServerVersion = (Integer.parseInt(concatStr1) * 10000)  + (Integer.parseInt(concatStr2) * 100);
        }
        else if( vers1.length == 1 )
        {
            String concatStr1 = vers1[0].trim().length() == 1 ? "0" + vers1[0].trim() : vers1[0].trim();
            iServerVersion = Integer.parseInt(concatStr1) * 10000;
        }

        if( vers2.length >= 3 )
        {
            String concatStr1 = vers2[0].trim().length() == 1 ? "0" + vers2[0].trim() : vers2[0].trim();
            String concatStr2 = vers2[1].trim().length() == 1 ? "0" + vers2[1].trim() : vers2[1].trim();
            String concatStr3 = vers2[2].trim().length() == 1 ? "0" + vers2[2].trim() : vers2[2].trim();

            iAppVersion = (Integer.parseInt(concatStr1) * 10000) + (Integer.parseInt(concatStr2) * 100) + (Integer.parseInt(concatStr3));
        }
        else if( vers2.length == 2 )
        {
            String concatStr1 = vers2[0].trim().length() == 1 ? "0" + vers2[0].trim() : vers2[0].trim();
            String concatStr2 = vers2[1].trim().length() == 1 ? "0" + vers2[1].trim() : vers2[1].trim();
            iAppVersion = (Integer.parseInt(concatStr1) * 10000) + (Integer.parseInt(concatStr2) * 100);
        }
        else if( vers2.length == 1 )
        {
            String concatStr1 = vers2[0].trim().length() == 1 ? "0" + vers2[0].trim() : vers2[0].trim();
            iAppVersion = (Integer.parseInt(concatStr1) * 10000) ;
        }
        Log.i("TAG","iAppVersion:" + iAppVersion + ",iServerVersion:" + iServerVersion);
        if( iAppVersion < iServerVersion ) rtnStr = "N";


        return rtnStr;
    }

    public static String ReadStringFromFile(String FileName,Context cnt)
    {
        String readStr = null;
        try
        {
            char[] inputBuffer = new char[50];
            File file = new File(cnt.getFilesDir(), FileName);
            if( !file.exists() ) return readStr;

            FileInputStream input = cnt.openFileInput(FileName);
            InputStreamReader isr = new InputStreamReader(input);

            isr.read(inputBuffer);
            int outcount = 0;
            for (int ii=0;ii<inputBuffer.length;ii++)
            {
                if( inputBuffer[ii] != 0x00 ) outcount+=1;
            }

            readStr = String.copyValueOf(inputBuffer,0,outcount);

            isr.close();
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return readStr;
    }

    /**
     * Walks every interface and address and keeps the last non-loopback address seen. The result
     * may therefore be IPv4 or IPv6 and depends on enumeration order. It returns "" when none is
     * found or on any error, and only a SocketException is logged.
     */
    public static String getMyIp() {
        String str = "";

        try {
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface
                        .getNetworkInterfaces(); en.hasMoreElements();) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf
                            .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            str = inetAddress.getHostAddress();
                        }
                    }
                }
            } catch (SocketException e) {
                Log.e("TAG", "Err. 無法取得本機端 IP !!" + e.toString());
            }
        } catch (Throwable ex) {
        }
        return str;
    }

    /**
     * Falls back from IMEI to Wi-Fi MAC to ANDROID_ID; a null or empty value, or the placeholder MAC
     * that Android 6 and later give every app, moves on to the next source. getDeviceId needs the READ_PHONE_STATE permission (see REQUEST_READ_PHONE_STATE).
     */
    public static String getIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String uid = tm.getDeviceId();
        if (uid == null || uid.equals("") ) { //無法使用「IMEI」取得値
            //使用wifi mac address
            WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            uid = wifiInf.getMacAddress();
            if (uid == null || uid.equals("") || uid.equals("02:00:00:00:00:00") ) { //無法使用「wifi mac address」取得値
                uid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }
        return uid;
    }

}
