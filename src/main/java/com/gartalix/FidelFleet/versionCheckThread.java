/*
 * Checks the app version against the server's in a background thread and reports the outcome to
 * the handler as what=2 with a three-element String array. It first probes the last saved server
 * IP, then makes up to three form POSTs to Url, stopping at the first reply with STATUS "000". On
 * that reply it compares versions with Util.versionCompare and saves both the server version and
 * the host's resolved address. The next run's probe then uses that fresh address. If no attempt
 * succeeds, the array keeps its defaults "Y", "" and "N".
 */
package com.gartalix.FidelFleet;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class versionCheckThread extends Thread
{
    String Url = "";
    String appVersionName = "";
    Handler Hand = null;
    /**
     * True when the saved IP answered the port-80 probe or when no IP had been saved yet.
     * isConnect() returns it.
     */
    boolean isIPAddressConnectFlag = false;
    /**
     * preCheck and getIP both set this socket while connecting and null it after closing. Both run
     * only inside run(), so they never overlap.
     */
    Socket socket = null;
    Context cnt;

    public versionCheckThread(String Url,Handler hand, String appVersionName, Context cnt)
    {
        this.Url =Url;
        this.Hand = hand;
        this.appVersionName = appVersionName;
        this.cnt = cnt;
    }

    public boolean isConnect()
    {
        return isIPAddressConnectFlag;
    }

    public void run()
    {
        String[] rtnStr = new String[3];
        rtnStr[0] = "Y";  //是否為最新版本(Y.是,N.需要更新)
        rtnStr[1] = "";   //Server版本號碼
        rtnStr[2] = "N";  //連線伺服器是否成功 (Y表成功,N表失敗)

        try
        {
            // preCheck's outcome reaches callers only through isIPAddressConnectFlag.
            String savedIP = Util.ReadStringFromFile(Util.ServerIPFileName,cnt);
            if( savedIP != null && !savedIP.equals("") )
            {
                preCheck(savedIP);
            }
            else
            {
                isIPAddressConnectFlag = true;
            }

            for (int ii = 0; ii < 3; ii++)
            {
                String result = sendDeviceDatatoServer(Url);
                if (result == null || result.equals(""))
                {
                    Log.d("TAG", "Server response null!");
                    //针对结果为null, 直接进入下一次回圈
                }
                else
                {
                    // A reply that is not valid JSON, or that lacks STATUS, throws here. The catch
                    // then posts the current array without further retries.
                    JSONObject json = new JSONObject(result);
                    String stat = json.getString("STATUS");
                    if (stat.equals("000"))
                    {
                        String serverVersionNum = json.getString("SERVERVERSION");
                        // versionCompare treats its first argument as the app version, so "N"
                        // means the server is newer.
                        rtnStr[0] = Util.versionCompare(appVersionName,serverVersionNum);
                        rtnStr[1] = serverVersionNum;
                        rtnStr[2] = "Y";

                        //把取得的ServerVersion写到File之中
                        Util.WriteStringToFile(Util.ServerVersionFileName,serverVersionNum,cnt);
                        String ipStr = getIP(Url);
                        if( !ipStr.equals("") )
                        {
                            Util.WriteStringToFile(Util.ServerIPFileName,ipStr,cnt);
                        }

                        break;
                    }
                }

                // Runs only after a failed attempt, because the break above skips it once the
                // check succeeds.
                Thread.sleep(300);
            }

            Message msg = new Message();
            msg.what = 2;
            msg.obj = rtnStr ;
            Hand.sendMessage(msg);
        }
        catch (Exception e)
        {
            Log.e("TAG", e.getMessage());
            Message msg = new Message();
            msg.what = 2;
            msg.obj = rtnStr ;
            Hand.sendMessage(msg);
        }
    }

    /**
     * Opens a TCP connection to the address on port 80 with a 3 s timeout, then closes it at once.
     * Success sets isIPAddressConnectFlag; failure leaves the flag unchanged and returns false.
     * The finally block closes the socket if connect threw.
     */
    private boolean preCheck(String server)
    {
        boolean rtnFlag = true;
        try
        {
            socket = new Socket();
            socket.setSoTimeout(3000);
            socket.connect(new InetSocketAddress(server, 80),3000);
            isIPAddressConnectFlag = true;
            socket.close();
            socket = null;
        }
        catch(Exception e)
        {
            rtnFlag = false;
        }
        finally
        {
            try
            {
                if (socket != null)
                {
                    socket.close();
                    socket = null;
                }
            }
            catch(Exception e) {}
        }

        return rtnFlag;
    }

    private String getIP(String url)
    {
        String rtnStr = "";
        try
        {
            URL remoteURL = new URL(url);
            String host = remoteURL.getHost();
            int defaultPort = remoteURL.getDefaultPort();
            socket = new Socket();
            socket.setSoTimeout(3000);
            socket.connect(new InetSocketAddress(host, defaultPort),3000);
            String ipAddr = socket.getRemoteSocketAddress().toString();
            int pos1 = ipAddr.indexOf("/");
            int pos2 = ipAddr.indexOf(":");

            if( pos1 >= 0  && pos2 >= 0)
            {
                rtnStr = ipAddr.substring(pos1 + 1,pos2);
            }

            Log.i("TAG",rtnStr);

            socket.close();
            socket = null;

        }
        catch (Exception e1)
        {
        }
        finally
        {
            try
            {
                if (socket != null)
                {
                    socket.close();
                    socket = null;
                }
            }
            catch(Exception e) {}
        }

        return rtnStr;
    }

    /**
     * Posts method=VersionCheck and versionType=FFA as a UTF-8 form and returns the URL-decoded
     * body of a 200 reply. Any other status, or any exception, gives "", which run() counts as a
     * failed attempt.
     */
    private String sendDeviceDatatoServer(String url)
    {
        String result = "";

        HttpPost httppost = new HttpPost(url);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("method", "VersionCheck"));
        nameValuePairs.add(new BasicNameValuePair("versionType", "FFA"));

        try {

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            setTimeouts(httppost.getParams());
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(httppost);
            if (response.getStatusLine().getStatusCode() == 200) {
                result = EntityUtils.toString(response.getEntity());
                if (!result.equals("")) {
                    result = URLDecoder.decode(result, HTTP.UTF_8);
                }
            }
            httpclient.getConnectionManager().shutdown();
        } catch (Exception e) {
            Log.e("TAG","versionCheckThread:" + e.toString());
        }

        return result;
    }

    /**
     * Caps the connect wait, each socket read and the wait for a pooled connection at 2000 ms
     * each, so an unresponsive server fails an attempt instead of stalling the thread.
     */
    private void setTimeouts(HttpParams params) {
        params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 2000);
        params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 2000);
        params.setLongParameter(ConnManagerPNames.TIMEOUT, 2000);
    }
}
