/*
 * Polls FLEET_DOMAIN03 for this device's live-stream links until setRunning(false) is called.
 * After every reply whose STATUS is "000", it posts what=1 to the handler. Slot 0 holds LIVE_URL
 * and slots 1 to 7 hold LIVE_URL01 to LIVE_URL07. The same array object is posted each time and
 * overwritten by later polls, and a slot keeps its old link when a reply omits its key. Any
 * exception, including a JSON parse error or an interrupt during sleep, ends the loop silently.
 */
package com.gartalix.FidelFleet;

import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

class keepAliveThread extends Thread
{
    private boolean isRunning = true;
    private String deviceID = "";
    private String[] url = new String[8];
    private Handler hand = null;

    public keepAliveThread(String deviceID,Handler hand)
    {
        this.deviceID = deviceID;
        this.hand = hand;
    }

    /**
     * The flag is read only at the top of each loop. After false, the thread still finishes its
     * current request and sleep, which can take up to 5 s.
     */
    public void setRunning(boolean running)
    {
        this.isRunning = running;
    }

    public void run()
    {
        // Set to 1 by the first reply carrying any live URL and never reset, so the 1 s interval
        // then lasts for the rest of the thread's life.
        int intervalTime = 0;
        long sleeptime = 0;

        // Empty strings, not nulls, mark slots that have no link yet.
        for (int ii=0;ii<url.length;ii++) url[ii] = "";

        try
        {
            while(isRunning == true)
            {
                webConnect connect = new webConnect();
                String strPostData = "deviceid=" + deviceID + "&live=Y";
                String response = connect.doPost( Util.USE_DOMAIN + Util.FLEET_DOMAIN03,strPostData,null,null);
                if( response != null && !response.equals(""))
                {
                    JSONObject json = new JSONObject(response);
                    String stat = json.getString("STATUS");
                    if( stat.equals("000") )
                    {
                        // The numbered keys are substring tests on the raw text; the base key is
                        // looked up in the JSON, since every LIVE_URLxx key contains "LIVE_URL".
                        if( response.indexOf("LIVE_URL07") >= 0 )
                        {
                            url[7] = json.getString("LIVE_URL07");
                            intervalTime =1;
                        }

                        if( response.indexOf("LIVE_URL06") >= 0 )
                        {
                            url[6] = json.getString("LIVE_URL06");
                            intervalTime =1;
                        }

                        if( response.indexOf("LIVE_URL05") >= 0 )
                        {
                            url[5] = json.getString("LIVE_URL05");
                            intervalTime =1;
                        }

                        if( response.indexOf("LIVE_URL04") >= 0 )
                        {
                            url[4] = json.getString("LIVE_URL04");
                            intervalTime =1;
                        }

                        if( response.indexOf("LIVE_URL03") >= 0 )
                        {
                            url[3] = json.getString("LIVE_URL03");
                            intervalTime =1;
                        }

                        if( response.indexOf("LIVE_URL02") >= 0 )
                        {
                            url[2] = json.getString("LIVE_URL02");
                            intervalTime =1;
                        }

                        if( response.indexOf("LIVE_URL01") >= 0 )
                        {
                            url[1] = json.getString("LIVE_URL01");
                            intervalTime =1;
                        }

                        if( json.has("LIVE_URL") )
                        {
                            url[0] = json.getString("LIVE_URL");
                            intervalTime =1;
                        }
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = url;
                        hand.sendMessage(msg);
                    }
                }

                // poll faster once any live URL has been received
                if( intervalTime != 0 )
                {
                    sleeptime = 1*1000;
                }
                else
                {
                    sleeptime = 5*1000;
                }
                // The sleep follows the request, so the first poll goes out immediately.
                Thread.sleep(sleeptime);
            }
        }
        catch(Exception e)
        {

        }
    }
}
