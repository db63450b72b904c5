/*
 * Runs off the UI thread to turn up to eight recording paths into playable MP4 links. It rewrites
 * each path to a bare .h264 file name, authenticates against FLEET_DOMAIN01, then asks
 * FLEET_DOMAIN04 for each name. Slot ii of the posted URL array always matches entry ii of the
 * caller's array, and null or empty entries stay "". A rejected or empty login reply skips every
 * lookup, so the handler gets empty links.
 */
package com.gartalix.FidelFleet;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Logs in, then fetches an MP4 URL per source file. Posts a map {GPS_DATA, MP4_URL} to the handler
 * as what=3. If a step throws, including a JSON parse error, what was found so far is posted.
 */
class getPBMP4URLThread extends Thread
{
    /**
     * The constructor keeps the caller's array rather than a copy, so run() rewrites the caller's
     * entries in place.
     */
    private String[] srcFileName = null;
    /**
     * One slot per source name, so srcFileName may hold at most 8 entries. A ninth entry makes the
     * lookup loop throw, and the run ends through the catch.
     */
    private String[] MP4FileName = new String[8];

    private Handler hand = null;
    private String GPS_Data = "";
    HashMap rtnValue = new HashMap();
    String acc = "";
    String pwd = "";

    public getPBMP4URLThread(String[] srcFileName,Handler hand,String acc,String pwd)
    {

        this.srcFileName = srcFileName;
        this.hand = hand;
        this.acc = acc;
        this.pwd = pwd;
    }

    public void run()
    {
        for (int ii = 0;ii < srcFileName.length;ii++)
        {
            if( srcFileName[ii] != null && !srcFileName[ii].equals("") )
            {
                // Only entries containing '/' are rewritten: "rec/a.mp4" becomes "a.h264", while
                // "a.mp4" stays unchanged. replaceAll changes every "mp4" in the name, not just
                // the extension.
                String[] s = srcFileName[ii].split("/");
                if( s.length > 1 )
                {
                    srcFileName[ii] = s[s.length - 1].replaceAll("mp4","h264");
                }
            }

        }

        // The retry loop reads "" as not found yet, so every slot must start as "" rather than
        // null.
        for (int ii=0;ii<MP4FileName.length;ii++) MP4FileName[ii] = "";

        try
        {
            boolean connectFlag = true;
            webConnect connect = new webConnect();
            String strPostData = "acc=" + URLEncoder.encode(acc, "UTF-8") + "&pwd=" + URLEncoder.encode(pwd, "UTF-8");
            String response = connect.doPost( Util.USE_DOMAIN + Util.FLEET_DOMAIN01,strPostData,null,null);
            if( response == null || response.equals(""))
            {
                connectFlag = false;
            }
            else
            {
                JSONObject json = new JSONObject(response);
                String stat = json.getString("STATUS");
                if( stat.equals("000") )
                {
                    connectFlag = true;
                    Log.i("TAG","Login Success~~");
                }
                else
                {
                    connectFlag = false;
                }
            }

            if( connectFlag )
            {
                // Makes three passes with no pause between them. Slots already filled are skipped,
                // so later passes only retry misses.
                for (int t=0;t < 3;t++)
                {
                    for (int ii = 0;ii < srcFileName.length;ii++)
                    {
                        if( srcFileName[ii] != null && !srcFileName[ii].equals("") )
                        {
                            Log.i("TAG","getPBMP4URLThread 001:" + srcFileName[ii]);
                            if( MP4FileName[ii].equals("") )
                            {
                                webConnect connect_02 = new webConnect();
                                String strPostData_02 = "filename=" + srcFileName[ii];
                                String response_02 = connect_02.doPost( Util.USE_DOMAIN + Util.FLEET_DOMAIN04,strPostData_02,null,null);
                                Log.i("TAG","getPBMP4URLThread 002-1:" + Util.USE_DOMAIN + Util.FLEET_DOMAIN04 + "," + strPostData_02);
                                Log.i("TAG","getPBMP4URLThread 002-3:" + response_02);

                                if( response_02 == null || response_02.equals("") )
                                {

                                }
                                else
                                {
                                    JSONObject json = new JSONObject(response_02);
                                    String stat = json.getString("STATUS");
                                    if( stat.equals("000") )
                                    {
                                        // GPS data comes from the first successful reply only.
                                        if( GPS_Data.equals("") ) GPS_Data = json.getString("GPSDATA");

                                        // This is a substring test on the raw text, not a key
                                        // lookup. If "URL" appears but the key does not, getString
                                        // throws and the catch posts what was found.
                                        if( response_02.indexOf("URL") >= 0 )
                                        {
                                            MP4FileName[ii] = json.getString("URL");
                                            Log.i("TAG","getPBMP4URLThread 002-2:" + MP4FileName[ii]);
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            }
            rtnValue.put("GPS_DATA",GPS_Data);
            rtnValue.put("MP4_URL",MP4FileName);
            Message msg = new Message();
            msg.what = 3;
            msg.obj = rtnValue;
            hand.sendMessage(msg);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            rtnValue.put("GPS_DATA",GPS_Data);
            rtnValue.put("MP4_URL",MP4FileName);
            hand.sendMessage(hand.obtainMessage(3, rtnValue));
        }
    }
}
