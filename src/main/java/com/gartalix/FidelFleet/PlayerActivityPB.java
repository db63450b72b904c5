/*
 * Shows a vehicle on a Google map, either following live positions or replaying up to eight
 * recorded video channels in step with a stored GPS track, and saves those recordings to the
 * device. Intent extras choose the mode in onCreate. In tracking mode runnableTrack copies
 * MainActivity's static fix every 3 s, or draws Util's stay data once. In playback mode a worker
 * thread returns MP4 URLs and GPS text to Msg01Handler, which starts the videos and picks a main
 * slot. runnablePB then maps that slot's progress to GPS entries through Gindex, and getTrackGPS
 * redraws the map from the shared points list.
 */
package com.gartalix.FidelFleet;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerActivityPB extends FragmentActivity implements OnMapReadyCallback {
    /**
     * Newest position built by getTrackGPS from mX and mY; the same value is appended to both
     * points and path.
     */
    LatLng mPos;
    /**
     * Set when the map finishes loading asynchronously in onMapReady; it is null before then, and
     * every drawing method depends on it.
     */
    GoogleMap gMap;
    /**
     * Heading marker rebuilt on every getTrackGPS call; its icon is chosen from vAngle.
     */
    MarkerOptions marker;
    MarkerOptions sMarker;
    /**
     * First entry of points, drawn as the red Start marker; it moves only when a seek clears the
     * track.
     */
    LatLng start;
    /**
     * Filled in step with points; getTrackGPS adds one polyline per entry held here.
     */
    List<LatLng> path;
    /**
     * Every position drawn since creation or the last seek; getTrackGPS draws one line through all
     * of them. Both lists are created only when the intent carries extras.
     */
    ArrayList<LatLng> points;
    /**
     * Dismissed before each map redraw and in onDestroy whenever it is non-null.
     */
    ProgressDialog pDialogGetGPS;
    /**
     * GPS text from handler message 3 with its bracket quotes removed. Entries are separated by
     * quote-comma-quote; each starts with a percent prefix before its first colon and carries
     * comma-separated fields that getPlaybackGPS parses.
     */
    String strGPS;
    int posX, posY, isVehicle;
    /**
     * mX and mY are the first and second arguments getTrackGPS passes to LatLng, that is latitude
     * then longitude; vAngle is the heading in degrees that picks the arrow icon.
     */
    double pX, pY, vAngle, mX, mY;
    /**
     * Marker title, used in place of addr whenever it is non-empty.
     */
    String vName;
    private DataTransferActivity dataTrans;

    /**
     * Eight video slots. Slot n plays the URL for channel n, sits inside wrapper RRn, and uses
     * index n-1 in PBisPlaying, onClickTime and fileName_h264.
     */
    private CustomVideoView vv01 = null;
    private CustomVideoView vv02 = null;
    private CustomVideoView vv03 = null;
    private CustomVideoView vv04 = null;
    private CustomVideoView vv05 = null;
    private CustomVideoView vv06 = null;
    private CustomVideoView vv07 = null;
    private CustomVideoView vv08 = null;

    Button btnBack=null;
    Button btnDownload=null;

    /**
     * Going by setVideoViewUIMax, llP01 and llP02 are the two rows of the channel 1-4 grid (cells
     * llP101/llP201 and llP301/llP401), and llP03/llP04 the rows of the 5-8 grid. llA01 and llA03
     * are the two grid pages, llA02 fills the screen in tracking mode, and flmedia holds the
     * controller.
     */
    private LinearLayout llP01 = null;
    private LinearLayout llP02 = null;
    private LinearLayout llP101 = null;
    private LinearLayout llP201 = null;
    private LinearLayout llP301 = null;
    private LinearLayout llP401 = null;
    private LinearLayout llA01 = null;
    private LinearLayout llA02 = null;
    private FrameLayout flmedia = null;
    private LinearLayout llA03= null;
    private LinearLayout llP03 = null;
    private LinearLayout llP04 = null;

    private LinearLayout llP501 = null;
    private LinearLayout llP601 = null;
    private LinearLayout llP701 = null;
    private LinearLayout llP801 = null;

    /**
     * Wrappers of the eight slots. setRelativeLayoutToMin shrinks one to 2 px to hide it, and
     * setRelativeLayoutToDefault restores all eight.
     */
    private RelativeLayout RR01 = null;
    private RelativeLayout RR02 = null;
    private RelativeLayout RR03 = null;
    private RelativeLayout RR04 = null;

    private RelativeLayout RR05 = null;
    private RelativeLayout RR06 = null;
    private RelativeLayout RR07 = null;
    private RelativeLayout RR08 = null;

    private TextView tvPlayTitle= null;
    private TextView tvAddress = null;
    /**
     * Connecting labels for slots 1-4; each is cleared and hidden by its own slot's
     * OnPreparedListener.
     */
    private TextView tvConnect01 = null;
    private TextView tvConnect02 = null;
    private TextView tvConnect03 = null;
    private TextView tvConnect04 = null;

    /**
     * Controller shared by the main slot. Its hide() is overridden to do nothing, so once shown it
     * stays on screen.
     */
    private MediaController mController = null;
    /**
     * Spinner shown during downloads; Msg01Handler dismisses it on any message it receives.
     */
    private ProgressDialog progdialog = null;

    //Java Timer 取得GPS資料
    private Timer m_GetGPSTimer=null;
    /**
     * Cancelled and cleared by stopGetGPS when the activity is destroyed.
     */
    private TimerTask mGetGPSReconnectTask = null;
    private Timer mGetGPSReconnectTimer = null;

    /**
     * Index of the next GPS entry in strGPS. runnablePB advances it one entry per tick and clamps
     * it at the last entry; the main slot's seek listener sets it directly.
     */
    int Gindex=0;
    Boolean isTrack=false;//是否為追蹤
    Boolean isPB=false;    //是否為回放
    String[] url={"","","","","","","",""};
    /**
     * Channel count as text from the ch extra, defaulting to 1. Every use parses it with
     * Integer.valueOf, so it has to be a decimal number.
     */
    String ch="";
    String deviceID="";
    /**
     * 0 while the grid is shown, otherwise the number of the maximised slot; it decides whether a
     * double tap maximises or restores.
     */
    int singleCH = 0;
    /**
     * Playback URL per channel from message 3. An empty or null value means that channel has
     * nothing to play or download.
     */
    String pburl = "";
    String pburl2 = "";
    String pburl3 = "";
    String pburl4 = "";
    String pburl5 = "";
    String pburl6 = "";
    String pburl7 = "";
    String pburl8 = "";

    /**
     * Entry n-1 becomes Y once getMP4Process starts channel n. The main slot's play, pause and
     * seek listeners act only on slots marked Y. onCreate fills the array with empty strings, so
     * the equals calls do not meet null.
     */
    String[] PBisPlaying = new String[8] ;// "Y": 播放中

    /**
     * Marker title in tracking mode, copied from MainActivity.addr on each tick.
     */
    String addr ="";

    boolean[]  isPlaying = new boolean[]{false,false,false,false};
    int[]  currPosition = new int[]{0,0,0,0};

    /**
     * Set in onCreate when Google Play services does not report SUCCESS; onResume then asks the
     * user to make them available.
     */
    boolean isPlayServiceNotMatch = false;


    /**
     * Created on the main thread, so runnableTrack and runnablePB run there and can touch views
     * and the map directly.
     */
    private Handler handler = new Handler();
    /**
     * Items of the download dialog: index 0 is all channels, index n is channel n, and the last
     * item is cancel. With ch of 2 the list is all, channel 1, channel 2, cancel.
     */
    ArrayList<String> channel_list = new ArrayList<String>();
    int playAudioCH=1;


    /**
     * Time in ms of the last finger-up on each slot. A second finger-up on the same slot within
     * 300 ms counts as a double tap.
     */
    long[] onClickTime = new long[8];

    /**
     * True after a one-finger move since the last finger-up; a move with two or more pointers
     * clears it, so a pinch is not taken for a swipe.
     */
    boolean move = false;
    /**
     * Raw screen x of the last finger-down and finger-up, compared to detect a horizontal swipe.
     */
    float upX = -1, downX = -1;
    /**
     * 1 while channels 1-4 are shown, 2 while channels 5-8 are shown; each qualifying swipe flips
     * it.
     */
    int page = 1;
    /**
     * Recorded file names for channels 1-8 from the liveurl extras. They are handed to
     * getPBMP4URLThread to look up the matching MP4 URLs.
     */
    String[] fileName_h264 = new String[8];

    /**
     * Which of slots 1-4 drives the shared controller, GPS progress and seeking. It stays 1 unless
     * message 3 selects another slot.
     */
    int MainVideoView = 1;
    /**
     * Set by the first onResume. Any later onResume finishes the activity, so leaving and
     * returning closes this screen.
     */
    boolean isResumeAgain =false;
    /**
     * From the isSTAY extra. In tracking mode it makes runnableTrack draw Util's stay data instead
     * of following live positions.
     */
    boolean isStay = false;
    /**
     * True when both screen dimensions are at least 1070 px; it selects the larger stay labels.
     */
    boolean isOver1080P = false;

    /**
     * Receives results from background work. 1 shows an address, 2 means a download finished, 3
     * carries GPS data and MP4 URLs, and 4 means a download failed or was refused.
     */
    @SuppressLint("HandlerLeak")
    private Handler Msg01Handler= new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Any message ends the download spinner. A single-channel download and an all-channel
            // download each send exactly one result message, so each closes it once.
            if(progdialog !=null) {
                progdialog.dismiss();
                progdialog = null;
            }

            switch (msg.what)
            {
                case 1:
                    // Message 1 carries address text for tvAddress, which playback mode collapses
                    // to zero size.
                    String devAddr = (String)msg.obj;
                    tvAddress.setText(devAddr);
                    break;

                case 2://download ok
                    Toast.makeText(PlayerActivityPB.this,
                            PlayerActivityPB.this.getResources().getString(R.string.alert_msg11),
                            Toast.LENGTH_LONG).show();
                    break;

                case 3://getGPS
                    HashMap<String, Object> dataMap = (HashMap<String, Object>)msg.obj;

                    // Precondition: GPS_DATA is non-null. Every [" and "] is removed, leaving only
                    // the quote-comma-quote separators. For example, ["5:x","10:y"] becomes
                    // 5:x","10:y, which later splits into 5:x and 10:y.
                    strGPS = (String) dataMap.get("GPS_DATA");
                    strGPS = strGPS.replace("[\"", "");
                    strGPS = strGPS.replace("\"]", "");

                    // MP4_URL must hold at least eight entries, one per channel in order; a
                    // shorter array throws here.
                    String[] pburlArray = (String[]) dataMap.get("MP4_URL");

                    pburl = pburlArray[0];
                    pburl2 = pburlArray[1];
                    pburl3 = pburlArray[2];
                    pburl4 = pburlArray[3];
                    pburl5 = pburlArray[4];
                    pburl6 = pburlArray[5];
                    pburl7 = pburlArray[6];
                    pburl8 = pburlArray[7];
                    Log.i("TAG","pburl:"+pburl);
                    Log.i("TAG","pburl2:"+pburl2);
                    Log.i("TAG","pburl3:"+pburl3);
                    Log.i("TAG","pburl4:"+pburl4);
                    Log.i("TAG","pburl5:"+pburl5);
                    Log.i("TAG","pburl6:"+pburl6);
                    Log.i("TAG","pburl7:"+pburl7);
                    Log.i("TAG","pburl8:"+pburl8);

                    // Fills the download list and starts every non-empty channel. The listeners
                    // below are attached afterwards, within the handling of this same message.
                    getMP4Process();

                    //initMediaPlayer
                    if (pburl!=null && !pburl.equals(""))
                    {
                        setVV01isMainController();
                        setVideoViewListener(1);
                        MainVideoView = 1;
                    }else
                    if (pburl2!=null && !pburl2.equals(""))
                    {
                        setVV02isMainController();
                        setVideoViewListener(2);
                        MainVideoView = 2;
                    }else
                    if (pburl3!=null && !pburl3.equals(""))
                    {
                        setVV03isMainController();
                        setVideoViewListener(3);
                        MainVideoView = 3;
                    }else
                    if (pburl4!=null && !pburl4.equals(""))
                    {
                        setVV04isMainController();
                        setVideoViewListener(4);
                        MainVideoView = 4;
                    }
                    break;

                case 4://download fail
                    Toast.makeText(PlayerActivityPB.this,
                            PlayerActivityPB.this.getResources().getString(R.string.alert_msg12),
                            Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Playback poller. onResume posts it after 1 s, it repeats every 3 s, and onPause removes it;
     * each run moves the drawn track forward to match the main slot.
     */
    private Runnable runnablePB = new Runnable() {
        @Override
        public void run() {

            // Before message 3 arrives strGPS is null, so a tick only reschedules itself.
            if (strGPS != null && strGPS.equals("") == false)//回放
            {
                getPlaybackGPS();
            }
            // Reposted after every run, whether or not GPS data has arrived yet.
            handler.postDelayed(this, 3*1000);
        }

        // Uses at most one GPS entry per tick: the entry at Gindex is taken once the main slot's
        // progress percent reaches its prefix. The map is redrawn whenever that entry has a
        // non-empty prefix, even if it was not taken.
        private void getPlaybackGPS() {

            String[] gpsDataArray = strGPS.split("\",\"");
            int nowPosition=0;
            int nowDuration=0;
            // Reads position and duration in ms from the main slot; any value of MainVideoView
            // other than 1-3 reads slot 4.
            if(MainVideoView == 1)
            {
                nowPosition = vv01.getCurrentPosition();
                nowDuration = vv01.getDuration();
            }
            else
            if(MainVideoView == 2)
            {
                nowPosition = vv02.getCurrentPosition();
                nowDuration = vv02.getDuration();
            }
            else
            if(MainVideoView == 3)
            {
                nowPosition = vv03.getCurrentPosition();
                nowDuration = vv03.getDuration();
            }
            else
            {
                nowPosition = vv04.getCurrentPosition();
                nowDuration = vv04.getDuration();
            }

            // Integer percent of playback: 45,000 ms of a 180,000 ms recording gives 25.
            int curPosPercent = nowPosition*100/nowDuration;

            // The text before the first colon is the percent from which this entry applies. An
            // entry without a colon is skipped without a redraw.
            String[] gpsIndexPair = gpsDataArray[Gindex].split(":");
            if (gpsIndexPair != null && gpsIndexPair.length >= 2) {

                if (gpsIndexPair[0] != null && gpsIndexPair[0].equals("") == false) {
                    // Example with prefixes 0, 5 and 10 and Gindex at 1: at 7 percent the 5 entry
                    // is used and Gindex becomes 2. On the next tick 7 is below 10, so nothing is
                    // used and the same position is drawn again.
                    if (curPosPercent >= Double.parseDouble(gpsIndexPair[0])) {
                        // Splitting the whole entry on commas keeps the percent prefix inside
                        // field 0. Status is then field 2, latitude field 3 with hemisphere in
                        // field 4, longitude field 5 with hemisphere in field 6, and heading field
                        // 8.
                        String[] gpsArray = gpsDataArray[Gindex].split(",");

                        // Entries with 10 or fewer fields, or with a status other than A, still
                        // advance Gindex but leave mX, mY and vAngle unchanged.
                        if (gpsArray.length > 10) {

                            if (gpsArray[2].equals("A")) {
                                // Latitude is two degree digits followed by minutes; longitude is
                                // three degree digits followed by minutes.
                                String latX1 = gpsArray[3].substring(0, 2);
                                String lonY1 = gpsArray[5].substring(0, 3);
                                String latX2 = gpsArray[3].substring(2, gpsArray[3].length());
                                String lonY2 = gpsArray[5].substring(3, gpsArray[5].length());

                                String latType = gpsArray[4];
                                String lonType = gpsArray[6];

                                float latX1_Value = Float.parseFloat(latX1);
                                float lonY1_Value = Float.parseFloat(lonY1);
                                float latX2_Value = Float.parseFloat(latX2);
                                float lonY2_Value = Float.parseFloat(lonY2);

                                // Degrees plus minutes/60, negated for S or W. For example,
                                // 2503.1234,N gives 25 + 3.1234/60 = 25.05206, and 12130.0000,W
                                // gives -(121 + 30/60) = -121.5.
                                latX1_Value = latX1_Value + latX2_Value/60;
                                if(latType.equals("S")){
                                    latX1_Value=latX1_Value*(-1);
                                }
                                lonY1_Value = lonY1_Value + lonY2_Value/60;
                                if(lonType.equals("W")){
                                    lonY1_Value=lonY1_Value*(-1);
                                }

                                mX = latX1_Value;
                                mY = lonY1_Value;

                                vAngle =  Float.parseFloat(gpsArray[8]);
                            }
                        }

                        // Once the last entry is reached Gindex stays on it, so that entry is used
                        // again on every later tick.
                        Gindex++;
                        if (Gindex >= gpsDataArray.length)
                            Gindex--;
                    }

                    // In playback the marker is titled with MainActivity's static device ID.
                    vName = MainActivity.deviceID;
                    getTrackGPS();
                }
            }
        }
    };

    /**
     * Tracking poller, posted by onResume after 1 s and removed by onPause.
     */
    private Runnable runnableTrack = new Runnable() {
        @Override
        public void run() {

            // Stay mode draws Util's lists once and does not repost itself.
            if (isStay)
                mark_Stay_Data();
            else {
                // A zero coordinate returns without reposting, so polling stops until the next
                // onResume posts the runnable again.
                if (MainActivity.mLon == 0 || MainActivity.mLat == 0)
                    return;

                // Copies MainActivity's shared live fix into the fields that getTrackGPS reads.
                mX = MainActivity.mLon;
                mY = MainActivity.mLat;
                vName = deviceID;
                vAngle = MainActivity.vAngle;
                addr = MainActivity.addr;

                getTrackGPS();
                handler.postDelayed(this, 3*1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, which is why it comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //隱藏標題
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);//鍵盤開啟時平移畫面

        setContentView(R.layout.activity_player_pb);
        //set layout
        vv01 = findViewById(R.id.vv01);
        vv02 = findViewById(R.id.vv02);
        vv03 = findViewById(R.id.vv03);
        vv04 = findViewById(R.id.vv04);

        vv05 = findViewById(R.id.vv05);
        vv06 = findViewById(R.id.vv06);
        vv07 = findViewById(R.id.vv07);
        vv08 = findViewById(R.id.vv08);

        flmedia = findViewById(R.id.flmedia);
        llA01 = findViewById(R.id.llA01);
        llA02 = findViewById(R.id.llA02);
        llA03 = findViewById(R.id.llA03);
        llP01 = findViewById(R.id.llP01);
        llP02 = findViewById(R.id.llP02);
        llP03 = findViewById(R.id.llP03);
        llP04 = findViewById(R.id.llP04);

        llP101 = findViewById(R.id.llP101);
        llP201 = findViewById(R.id.llP201);
        llP301 = findViewById(R.id.llP301);
        llP401 = findViewById(R.id.llP401);

        llP501 = findViewById(R.id.llP501);
        llP601 = findViewById(R.id.llP601);
        llP701 = findViewById(R.id.llP701);
        llP801 = findViewById(R.id.llP801);

        RR01 = findViewById(R.id.RR01);
        RR02 = findViewById(R.id.RR02);
        RR03 = findViewById(R.id.RR03);
        RR04 = findViewById(R.id.RR04);

        RR05 = findViewById(R.id.RR05);
        RR06 = findViewById(R.id.RR06);
        RR07 = findViewById(R.id.RR07);
        RR08 = findViewById(R.id.RR08);

        tvPlayTitle = findViewById(R.id.tvPlayTitle);
        tvAddress = findViewById(R.id.tvAddress);
        tvConnect01 = findViewById(R.id.tvConnect01);
        tvConnect02 = findViewById(R.id.tvConnect02);
        tvConnect03 = findViewById(R.id.tvConnect03);
        tvConnect04 = findViewById(R.id.tvConnect04);

        btnBack = findViewById(R.id.btnBack);
        btnDownload = findViewById(R.id.btnDownload);

        // Clears per-slot state so that the equals calls on PBisPlaying do not meet null and no
        // double-tap timing is carried over.
        for (int i=0; i<8; i++) {
            url[i] = "";
            PBisPlaying[i] ="";
            onClickTime[i] = 0;

            fileName_h264[i]
                    = "";
        }
        //set listener
        buttonSetting();

        //get info
        Bundle bundle = this.getIntent().getExtras();
        // When extras exist, istrack, isPB and isSTAY must all be present, since equalsIgnoreCase
        // is called on each value. Without extras, neither the map nor the videos are set up, and
        // points stays null.
        if (bundle != null) {//有傳入資訊才處理
            isTrack = bundle.getString("istrack").equalsIgnoreCase("Y");
            deviceID = bundle.getString("deviceid");
            isPB = bundle.getString("isPB").equalsIgnoreCase("Y");
            //stay?
            if (bundle.getString("isSTAY").equalsIgnoreCase("Y")) {
                isStay = true;
            }
            else {
                isStay = false;
            }

            // Tracking mode hides the video pages, controller frame, address and download button,
            // and gives llA02 the whole height.
            if (isTrack)//追蹤
            {
                tvPlayTitle.setText(deviceID);
                llA01.setVisibility(View.GONE);
                llA03.setVisibility(View.GONE);
                flmedia.setVisibility(View.GONE);
                tvAddress.setVisibility(View.GONE);

                btnDownload.setVisibility(View.INVISIBLE);

                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                param.weight = 12;
                llA02.setLayoutParams(param);
            }
            else
            {
                // Playback mode: the channel file names go to a worker thread, whose result
                // arrives as message 3.
                tvPlayTitle.setText(getResources().getText(R.string.pbmonitor).toString());
                //playback
                fileName_h264[0] = bundle.getString("liveurl");
                fileName_h264[1] = bundle.getString("liveurl2");
                fileName_h264[2] = bundle.getString("liveurl3");
                fileName_h264[3] = bundle.getString("liveurl4");
                fileName_h264[4] = bundle.getString("liveurl5");
                fileName_h264[5] = bundle.getString("liveurl6");
                fileName_h264[6] = bundle.getString("liveurl7");
                fileName_h264[7] = bundle.getString("liveurl8");

                try{
                    ch = bundle.getString("ch");
                }
                catch (Exception  ex)
                {
                }

                // A missing or empty ch is treated as one channel.
                if (ch==null || ch.equals(""))
                    ch ="1";

                // Collapses the address label to zero size in playback.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
                tvAddress.setLayoutParams(params);

                // Shows the connecting text on the first ch labels, at most four. With ch of 3,
                // labels 1-3 get it.
                if (Integer.valueOf(ch) >= 4) {
                    tvConnect01.setText(getResources().getText(R.string.alert_msg07).toString());
                    tvConnect02.setText(getResources().getText(R.string.alert_msg07).toString());
                    tvConnect03.setText(getResources().getText(R.string.alert_msg07).toString());
                    tvConnect04.setText(getResources().getText(R.string.alert_msg07).toString());
                } else if (Integer.valueOf(ch) >= 3) {
                    tvConnect01.setText(getResources().getText(R.string.alert_msg07).toString());
                    tvConnect02.setText(getResources().getText(R.string.alert_msg07).toString());
                    tvConnect03.setText(getResources().getText(R.string.alert_msg07).toString());
                }
                else if (Integer.valueOf(ch) >= 2)
                {
                    tvConnect01.setText(getResources().getText(R.string.alert_msg07).toString());
                    tvConnect02.setText(getResources().getText(R.string.alert_msg07).toString());
                }
                else if (Integer.valueOf(ch) >= 1)
                {
                    tvConnect01.setText(getResources().getText(R.string.alert_msg07).toString());
                }

                // The account and password saved in the ACCDATA preferences are passed to the
                // lookup thread; each is empty when absent.
                SharedPreferences settings = getSharedPreferences("ACCDATA", MODE_PRIVATE);
                String ACC = settings.getString("ACC", "");
                String PWD = settings.getString("PWD", "");
                //Get MP4 URLs and GPS data
                new getPBMP4URLThread(fileName_h264, Msg01Handler, ACC, PWD).start();
            }

            // The track lists exist only once extras have been read; getTrackGPS and the seek
            // listeners add to them and clear them.
            points = new ArrayList<LatLng>();
            points.clear();
            path = new ArrayList<LatLng>();
            path.clear();

            // The map loads asynchronously and is delivered to onMapReady.
            SupportMapFragment supportMapFragment = (SupportMapFragment)
                        getSupportFragmentManager().findFragmentById(R.id.mapview);
                supportMapFragment.getMapAsync(this);

            // Only records the result here; onResume shows the prompt.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this
            ) != ConnectionResult.SUCCESS)
                isPlayServiceNotMatch = true;

                // Playback mode gets a MediaController docked in flmedia, which is later attached
                // to the main slot.
                if (isTrack==false) {
                    // An empty hide() keeps the controller on screen after it is shown.
                    mController = new MediaController(this) {
                        @Override
                        public void hide() {

                        }
                    };

                    FrameLayout.LayoutParams mMediaControllerLP = new FrameLayout
                            .LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    mController.setLayoutParams(mMediaControllerLP);

                    ((ViewGroup) mController.getParent()).removeView(mController);

                    flmedia.addView(mController);
                }
        }

        //螢幕解析度寬高
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        Log.i("TAG","手機銀幕大小為 "+dm.widthPixels+" X "+dm.heightPixels);
        // Both dimensions must reach 1070 px: a 1920x1080 screen qualifies, a 1280x720 screen does
        // not.
        if (dm.widthPixels>=1070 && dm.heightPixels>=1070)//2560x1440 , 2560x1600
        {
            isOver1080P = true;
        }
    }

    @Override
    protected void onPause() {
        // Stops whichever poller this mode posted, so it does not keep running while the activity
        // is hidden.
        if (isTrack)
            handler.removeCallbacks(runnableTrack);
        else
            handler.removeCallbacks(runnablePB);

        super.onPause();
    }

    @Override
    protected void onResume() {
        // The mode's poller is posted with a 1 s delay on each resume; onPause removes it again.
        super.onResume();

        //回放或是stay
        if (isTrack)
            handler.postDelayed(runnableTrack, 1000);
        else
            handler.postDelayed(runnablePB, 1000);


        // The Play services check recorded in onCreate triggers the resolution prompt on every
        // resume.
        if (isPlayServiceNotMatch) {
            GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
        }

        // The first resume only sets the flag; a later one finishes the activity, after its poller
        // has already been posted.
        if (isResumeAgain)
            finish();
        isResumeAgain = true;

    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        // Keeps the map for drawing and zooms to level 16; later camera moves in getTrackGPS keep
        // this zoom.
        this.gMap = googleMap;

        if (gMap != null)
        {
            CameraUpdate update2 = CameraUpdateFactory.zoomTo(16);
            gMap.animateCamera(update2);
        }
    }


    /**
     * Shows channel_list as a dialog. The chosen index starts a download on a new thread, because
     * network reads are not allowed on the main thread. A spinner stays up until Msg01Handler
     * receives a result.
     */
    private void listDialogEvent() {

        DialogInterface.OnClickListener chListAct=new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Taps are ignored until getMP4Process has built a list of at least all, one
                // channel and cancel.
                if (channel_list == null||channel_list.size()<3)
                    return;
                if(dialog !=null){
                    dialog.dismiss();
                    dialog = null;
                }

                if (progdialog!=null) {
                    progdialog.dismiss();
                    progdialog = null;
                }
                progdialog = new ProgressDialog(PlayerActivityPB.this);
                progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progdialog.setMessage(getResources().getText(R.string.alert_msg10).toString());
                progdialog.setCanceledOnTouchOutside(false);
                progdialog.show();

                // Index 0 downloads every non-empty channel and reports once at the end.
                if (which == 0) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {

                            // DownloadAllFiles skips each empty slot itself and always reports.
                            DownloadAllFiles();
                        }
                    }).start();
                }
                else if (which ==1) {

                    // Index 1 is channel 1, offered whenever ch is at least 1.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {

                            if (pburl !=null && !pburl.equals("")) {
                                DownloadFiles(pburl, true);
                            }
                        }
                    }).start();

                }
                else if (which == 2 && Integer.valueOf(ch) >=2) {
                    // Index n for channels 2-8 downloads only when ch is at least n; any other
                    // index falls through to the final branch.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {

                            if ( pburl2 !=null && !pburl2.equals("")) {
                                DownloadFiles(pburl2, true);
                            }
                        }
                    }).start();

                } else if (which == 3 && Integer.valueOf(ch) >=3) {

                    new Thread(new Runnable() {

                        @Override
                        public void run() {

                            if ( pburl3 !=null && !pburl3.equals("")) {
                                DownloadFiles(pburl3, true);
                            }
                        }
                    }).start();
                } else if (which == 4 && Integer.valueOf(ch) >=4) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {

                            if ( pburl4 !=null && !pburl4.equals("")) {
                                DownloadFiles(pburl4, true);
                            }
                        }
                    }).start();
                }
                else if (which == 5 && Integer.valueOf(ch) >=5) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {

                            if ( pburl5 !=null && !pburl5.equals("")) {
                                DownloadFiles(pburl5, true);
                            }
                        }
                    }).start();
                }
                else if (which == 6 && Integer.valueOf(ch) >=6) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {

                            if ( pburl6 !=null && !pburl6.equals("")) {
                                DownloadFiles(pburl6, true);
                            }
                        }
                    }).start();
                }
                else if (which == 7 && Integer.valueOf(ch) >=7) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {

                            if ( pburl7 !=null && !pburl7.equals("")) {
                                DownloadFiles(pburl7, true);
                            }
                        }
                    }).start();
                }
                else if (which == 8 && Integer.valueOf(ch) >=8) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {

                            if ( pburl8 !=null && !pburl8.equals("")) {
                                DownloadFiles(pburl8, true);
                            }
                        }
                    }).start();
                } else {
                    // Catches cancel, which is index ch + 1, and any index beyond ch. With ch of
                    // 2, cancel is index 3 and only closes the spinner.
                    progdialog.dismiss();
                }
            }

        };

        new AlertDialog.Builder(this)
                .setItems(channel_list.toArray(new String[channel_list.size()]),chListAct)
                .show();
    }

    /**
     * Runs on a worker thread. It downloads each non-empty channel in turn with per-file messages
     * off, then sends one message: 4 if any file failed, else 2. With no URLs at all it reports 2.
     */
    private void DownloadAllFiles() {

        // Reset first, so a failure from an earlier download does not carry over into this report.
        downloadFailed = false;
        if (pburl !=null && pburl.equals("") == false) {
            DownloadFiles(pburl, false);
        }
        if (pburl2 !=null && pburl2.equals("") == false) {
            DownloadFiles(pburl2, false);
        }
        if (pburl3 !=null && pburl3.equals("") == false) {
            DownloadFiles(pburl3, false);
        }
        if (pburl4 !=null && pburl4.equals("") == false) {
            DownloadFiles(pburl4, false);
        }
        if (pburl5 !=null && pburl5.equals("") == false) {
            DownloadFiles(pburl5, false);
        }
        if (pburl6 !=null && pburl6.equals("") == false) {
            DownloadFiles(pburl6, false);
        }
        if (pburl7 !=null && pburl7.equals("") == false) {
            DownloadFiles(pburl7, false);
        }
        if (pburl8 !=null && pburl8.equals("") == false) {
            DownloadFiles(pburl8, false);
        }

        // Sent from the worker thread; the handler runs it on the main thread, where it was
        // created.
        Message msg = new Message();
        msg.what = downloadFailed ? 4 : 2;
        Msg01Handler.sendMessage(msg);
    }

    /** Set by DownloadFiles when a file could not be saved; DownloadAllFiles reports it. */
    private volatile boolean downloadFailed = false;

    /**
     * Runs on a worker thread. The file name is taken from the last URL path segment, and only
     * names containing "mp4" are fetched. When isNotifyDone is set, the handler receives 2 after
     * an mp4 file is saved, or 4 when it fails or the name is not mp4. A partly saved file is
     * deleted.
     */
    private void DownloadFiles(String dlurl, boolean isNotifyDone) {

        FileOutputStream fos=null;
        File outputFile = null;
        InputStream inputStream = null;
        DataInputStream  ins  = null;

        // The file name is the last path segment, so .../rec/x.mp4 gives x.mp4; any query string
        // stays attached.
        String[] listex=dlurl.split("/");
        String filename=listex[listex.length-1];

        //判斷是否為MP4檔，否則不更新
        if (filename != null && filename.indexOf("mp4") >= 0) {

            //修改檔名
            String[] filex = filename.split("__!!@@__");
            // The saved name joins parts 0, 4 and 3 with underscores:
            // A__!!@@__B__!!@@__C__!!@@__D__!!@@__E__!!@@__F.mp4 is saved as A_E_D.mp4. Names with
            // fewer than six parts are not downloaded and count as failures.
            if (filex.length >= 6) {
                String reFilename = filex[0] + "_" + filex[4] + "_" + filex[3]
                        + ".mp4";

                try {
                    //URL
                    URL urlCon = new URL(dlurl);
                    // openStream connects and returns the response body; the finally block closes
                    // it.
                    inputStream = urlCon.openStream();//不disconnect

                    ins = new DataInputStream(inputStream);


                    byte[] b = new byte[1024];

                    // mkdir creates only the last level, so the Camera folder is made only when
                    // DCIM already exists.
                    File sddir = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
                    if (!sddir.exists())
                        sddir.mkdir();

                    // An existing file with the same name is overwritten.
                    outputFile = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera/"+ reFilename);
                    fos = new FileOutputStream(outputFile);

                    int count2;
                    // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                    while ((count2 = ins.read(b)) > 0)
                    {
                        fos.write(b, 0, count2);
                    }
                    fos.flush();
                    fos.close();
                } catch (Exception ex) {
                    // Deleting the partial file and clearing outputFile marks this download as
                    // failed for the reporting below.
                    if (outputFile != null)
                        outputFile.delete();
                    outputFile = null;
                    Log.e("TAG", "DownloadFiles exception:" + ex.getMessage());
                    ex.printStackTrace();
                } finally {
                    // Closes each stream and ignores close errors; fos may already be closed, and
                    // closing a FileOutputStream again has no effect.
                    try {
                        if (fos != null)
                            fos.close();
                        if (inputStream != null)
                            inputStream.close();
                        if (ins != null)
                            ins.close();
                    }catch (Exception ex)
                    {

                    }
                }

            }

            // A null outputFile here means either the copy failed or the name had fewer than six
            // parts.
            if (outputFile == null)
                downloadFailed = true;
            if(isNotifyDone) {
                Message msg = new Message();
                msg.what = outputFile != null ? 2 : 4;
                Msg01Handler.sendMessage(msg);
            }
        }
        else
        {
            // Names without mp4 are not downloaded and count as failures.
            downloadFailed = true;
            if(isNotifyDone) {
                Message msg = new Message();
                msg.what = 4;
                Msg01Handler.sendMessage(msg);
            }
        }

        // Asks the media scanner to index the saved file so that gallery apps list it.
        if (outputFile != null) {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + outputFile.getAbsolutePath())));
        }

    }

    @Override
    protected void onDestroy() {
        if(this.pDialogGetGPS !=null ){
            this.pDialogGetGPS.dismiss();
        }
        // Drops the shared route and stop lists that mark_Stay_Data reads.
        Util.stop_Data = null;
        Util.GPS_Data = null;
        stopGetGPS();
        super.onDestroy();
    }

    /**
     * Cancels the reconnect task and timer and clears both, so a second call does nothing more.
     */
    private void stopGetGPS() {
        if (mGetGPSReconnectTask != null) {
            mGetGPSReconnectTask.cancel();
            mGetGPSReconnectTask = null;
        }

        if (mGetGPSReconnectTimer != null) {
            mGetGPSReconnectTimer.cancel();
            mGetGPSReconnectTimer = null;
        }
    }

    //設定點選功能
    private void buttonSetting() {

        // The download button opens the channel dialog built from channel_list.
        btnDownload.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                //取得live或是playback的url,並下載
                listDialogEvent();

            }
        });

        btnBack.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each slot passes its number 1-8, so swipes and double taps are tracked per slot.
        vv01.setOnTouchListener(new  View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return TouchProcessForVideoView(event, 1);
            };

        });

        vv02.setOnTouchListener(new  View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return TouchProcessForVideoView(event, 2);
            };

        });

        vv03.setOnTouchListener(new  View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return TouchProcessForVideoView(event, 3);
            };

        });
        vv04.setOnTouchListener(new  View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return TouchProcessForVideoView(event, 4);
            };

        });
          vv05.setOnTouchListener(new  View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return TouchProcessForVideoView(event, 5);
            };

        });

        vv06.setOnTouchListener(new  View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return TouchProcessForVideoView(event, 6);
            };

        });

        vv07.setOnTouchListener(new  View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return TouchProcessForVideoView(event, 7);
            };

        });

        vv08.setOnTouchListener(new  View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return TouchProcessForVideoView(event, 8);
            };

        });
    }


    /**
     * Handles swipes and double taps on a slot. It returns true for every event, so the view's own
     * onTouchEvent does not run.
     */
    private boolean TouchProcessForVideoView(MotionEvent event, int videoViewNo) {
        switch (event.getAction())
        {
            //當手指按下的時候
            case MotionEvent.ACTION_DOWN:
                // Only the raw x is kept; vertical motion plays no part.
                downX = event.getRawX();
                break;
            case MotionEvent.ACTION_UP:
                upX = event.getRawX();

                // In the grid, a one-finger swipe of at least a sixth of the screen width flips
                // the page; otherwise a second tap within 300 ms maximises this slot. On a 1080 px
                // wide screen the swipe needs 180 px.
                if (singleCH == 0) {
                    // Right swipe. The left swipe below performs the same flip, so the direction
                    // does not matter.
                    if (move == true && upX >= downX + getScreenWidth() / 6) {
                        if (page == 1) {
                            page = 2;
                            // Page 2: collapse the 1-4 page, expand the 5-8 page, restore all
                            // wrappers, then shrink slots 1-4 to 2 px.
                            LayoutParams params = new LinearLayout.LayoutParams(0, 0);
                            params.weight = 0;
                            llA01.setLayoutParams(params);

                            LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                            params2.weight = 1;
                            llA03.setLayoutParams(params2);

                            setRelativeLayoutToDefault();

                            setRelativeLayoutToMin(RR01);
                            setRelativeLayoutToMin(RR02);
                            setRelativeLayoutToMin(RR03);
                            setRelativeLayoutToMin(RR04);

                            Toast.makeText(this, "視窗 5~8", Toast.LENGTH_SHORT).show();
                        } else {
                            // Back to page 1: the mirror of the step above, shrinking slots 5-8
                            // instead.
                            page = 1;

                            LayoutParams params = new LinearLayout.LayoutParams(0, 0);
                            params.weight = 0;
                            llA03.setLayoutParams(params);

                            LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                            params2.weight = 1;
                            llA01.setLayoutParams(params2);

                            setRelativeLayoutToDefault();

                            setRelativeLayoutToMin(RR05);
                            setRelativeLayoutToMin(RR06);
                            setRelativeLayoutToMin(RR07);
                            setRelativeLayoutToMin(RR08);

                            Toast.makeText(this, "視窗 1~4", Toast.LENGTH_SHORT).show();
                        }

                    } else if (move == true && upX <= downX - getScreenWidth() / 6) {
                        if (page == 1) {
                            page = 2;

                            LayoutParams params = new LinearLayout.LayoutParams(0, 0);
                            params.weight = 0;
                            llA01.setLayoutParams(params);

                            LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                            params2.weight = 1;
                            llA03.setLayoutParams(params2);

                            setRelativeLayoutToDefault();

                            setRelativeLayoutToMin(RR01);
                            setRelativeLayoutToMin(RR02);
                            setRelativeLayoutToMin(RR03);
                            setRelativeLayoutToMin(RR04);

                            Toast.makeText(this, "視窗 5~8", Toast.LENGTH_SHORT).show();
                        } else {
                            page = 1;

                            LayoutParams params = new LinearLayout.LayoutParams(0, 0);
                            params.weight = 0;
                            llA03.setLayoutParams(params);

                            LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                            params2.weight = 1;
                            llA01.setLayoutParams(params2);

                            setRelativeLayoutToDefault();

                            setRelativeLayoutToMin(RR05);
                            setRelativeLayoutToMin(RR06);
                            setRelativeLayoutToMin(RR07);
                            setRelativeLayoutToMin(RR08);

                            Toast.makeText(this, "視窗 1~4", Toast.LENGTH_SHORT).show();
                        }

                    } else if ((new Date().getTime()) - onClickTime[videoViewNo - 1] < 300) {
                        setVideoViewUIMax(videoViewNo);
                    }
                }
                else {
                    // While a slot is maximised only a double tap is recognised, and it restores
                    // the grid; swipes do not change pages.
                    if ((new Date().getTime()) - onClickTime[videoViewNo - 1] < 300) {
                        setVideoViewUIMin(videoViewNo);
                    }

                }

                // The time is recorded after every finger-up, swipes included, so a tap within 300
                // ms after a swipe on the same slot counts as a double tap.
                move = false;
                onClickTime[videoViewNo - 1] = new Date().getTime();
                break;
            case MotionEvent.ACTION_MOVE:

                // Two or more pointers clear move, so a pinch never counts as a swipe.
                if (event.getPointerCount() >= 2)
                    move = false;
                else
                    move = true;
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Adds mX, mY to the track and redraws the whole map: heading marker, red start marker and red
     * line through every point. Both callers already run on the main thread, so runOnUiThread runs
     * the body at once. Exceptions in the body are caught.
     */
    private void getTrackGPS() {

        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    if(pDialogGetGPS !=null ){
                        pDialogGetGPS.dismiss();
                    }

                    mPos = new LatLng(mX, mY);

                    // points grows by one on every call, even when the position repeats, until a
                    // seek clears it.
                    points.add(mPos);
                    path.add(mPos);

                    // Centres on the new point without changing the zoom.
                    gMap.moveCamera(CameraUpdateFactory.newLatLng(mPos));

                    marker = new MarkerOptions();
                    marker.position(mPos);
                    marker.title(addr);
                    marker.anchor(0.5f, 0.5f);
                    marker.draggable(false);
                    marker.visible(true);
                    // Sixteen heading sectors of about 22.5 degrees choose the arrows a1-a16; a1
                    // covers 348.78 through 11.27. Example: 90 degrees lies in 78.78-101.28 and
                    // uses a5. Headings below 0 match no sector and keep the default marker icon.
                    if (vAngle >= 348.78 || (0  <= vAngle && vAngle < 11.27)) {
                        marker.icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.a1));
                    } else if (11.27 <= vAngle && vAngle < 33.78) {
                        marker.icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.a2));
                    } else if (33.78 <= vAngle && vAngle < 56.28) {
                        marker.icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.a3));
                    } else if (56.28 <= vAngle && vAngle < 78.78) {
                        marker.icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.a4));
                    } else if (78.78 <= vAngle && vAngle < 101.28) {
                        marker.icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.a5));

                    } else if (101.28 <= vAngle && vAngle < 123.78) {
                        marker.icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.a6));
                    } else if (123.78 <= vAngle && vAngle < 146.28) {

                        marker.icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.a7));
                    } else if (146.28 <= vAngle && vAngle < 168.78) {

                        marker.icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.a8));
                    } else if (168.78 <= vAngle && vAngle < 191.28) {

                        marker.icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.a9));
                    } else if (191.28 <= vAngle && vAngle < 213.78) {
                        marker.icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.a10));
                    } else if (213.78 <= vAngle && vAngle < 236.28) {
                        marker.icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.a11));
                    } else if (236.28 <= vAngle && vAngle < 258.78) {
                        marker.icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.a12));
                    } else if (258.78 <= vAngle && vAngle < 281.28) {
                        marker.icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.a13));
                    } else if (281.28 <= vAngle && vAngle < 303.78) {
                        marker.icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.a14));
                    } else if (303.78 <= vAngle && vAngle < 326.28) {
                        marker.icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.a15));
                    } else if (326.28 <= vAngle && vAngle < 348.78) {
                        marker.icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.a16));
                    }

                    // Clearing first removes the previous marker and lines, so each call draws the
                    // full state once.
                    if (points.size() > 0)
                        gMap.clear();
                    // vName, when set, replaces addr as the title.
                    if (vName != null && !vName.equals(""))
                        marker.title(vName);

                    gMap.addMarker(marker);

                    MarkerOptions startPoint = new MarkerOptions();
                    // The start marker sits on the oldest point since the last clear.
                    start = points.get(0);
                    startPoint.position(start);
                    startPoint.title("Start");
                    startPoint.visible(true);
                    startPoint.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                    gMap.addMarker(startPoint);

                    // Adds one red 8 px line through all points for each entry in path.
                    for (int i = 0; i < path.size(); i++) {
                        PolylineOptions line2 = new PolylineOptions();
                        line2.addAll(points);
                        line2.color(Color.RED);
                        gMap.addPolyline(line2).setWidth(8.0f);
                    }
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                    Log.i("MAP Error",ex.getMessage());
                }
            }
        });
    }

    /**
     * Draws Util's data once. The route in GPS_Data becomes a 12 px red line, with the camera on
     * its first point at zoom 12. Each stop in stop_Data becomes a coloured marker plus a drawn
     * label. Values are strings in maps keyed LAT, LNG, TYPE, NUM, GPS_DATE_TIME, GPS_ADDRESS and
     * STAY_TIME.
     */
    private void mark_Stay_Data(){

        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                String offline = getResources().getText(R.string.offline).toString();
                String stay = getResources().getText(R.string.stay).toString();
                String idle = getResources().getText(R.string.idle).toString();
                String stay_unit = getResources().getText(R.string.min).toString();
                String address = getResources().getText(R.string.address).toString();

                try{
                    if(pDialogGetGPS !=null ){
                        pDialogGetGPS.dismiss();
                    }
                    // Starts from an empty map, because this runs once per resume rather than on
                    // every tick.
                    gMap.clear();

                    //畫路徑
                    if(Util.GPS_Data.size() > 0){
                        PolylineOptions line = new PolylineOptions();
                        line.color(Color.RED);
                        for (int i=0;i<Util.GPS_Data.size();i++){
                            HashMap<String, String> map = Util.GPS_Data.get(i);
                            // LAT and LNG must parse as decimal numbers; a parse failure ends
                            // drawing through the catch.
                            LatLng ll = new LatLng(Double.valueOf(map.get("LAT")),Double.valueOf(map.get("LNG")));
                            line.add(ll);
                        }
                        gMap.addPolyline(line).setWidth(12.0f);

                        HashMap<String, String> map = Util.GPS_Data.get(0);
                        LatLng ll = new LatLng(Double.valueOf(map.get("LAT")),Double.valueOf(map.get("LNG")));
                        gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 12));
                    }

                    //畫標有停留時間的點
                    if(Util.stop_Data.size() > 0){
                        for (int i=0;i<Util.stop_Data.size();i++){
                            HashMap<String, String> map = Util.stop_Data.get(i);
                            String type = map.get("TYPE");
                            String gps_date_time = map.get("GPS_DATE_TIME");
                            String num = map.get("NUM");
                            String gpsAddress = map.get("GPS_ADDRESS");
                            // Stay time is in ms and is converted to whole minutes below.
                            long mis = Long.valueOf(map.get("STAY_TIME"));

                            // Whole minutes, rounded down: 754,000 ms gives 12.57 minutes, shown
                            // as 12.
                            long stay_time = Math.round((Math.floor(mis / 1000.0F / 60.0F)));
                            // Characters 8-13 of the timestamp are read as hours, minutes and
                            // seconds, so the value needs at least 14 characters; a 14-character
                            // value ending in 083015 shows 08:30:15.
                            String show_time = gps_date_time.substring(8,10)+":"+gps_date_time.substring(10,12)+":"+gps_date_time.substring(12,14);
                            LatLng latlng = new LatLng(Double.valueOf(map.get("LAT")),Double.valueOf(map.get("LNG")));

                            MarkerOptions opt = new MarkerOptions();
                            opt.position(latlng);
                            // Type 1 is offline and type 2 idle, both with a stay-time snippet;
                            // types 0 and 9 are titled Start and End; any other type gets no
                            // title.
                            if(type.equals("1")){
                                opt.title("Point "+num+"-"+offline+" "+show_time);
                                opt.snippet(stay+" "+stay_time+" "+stay_unit+" / "+address+":"+gpsAddress);
                            }else if(type.equals("2")){
                                opt.title("Point "+num+"-"+idle+" "+show_time);
                                opt.snippet(stay+" "+stay_time+" "+stay_unit+" / "+address+":"+gpsAddress);
                            }else if(type.equals("0")){
                                opt.title("Point "+num+"-Start "+show_time);
                            }else if(type.equals("9")){
                                opt.title("Point "+num+"-End "+show_time);
                            }

                            // Violet for offline, green for idle, and red for every other type.
                            if (type.equals("1"))
                                opt.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));
                            else if (type.equals("2"))
                                opt.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                            else
                                opt.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));

                            // The plain marker is added first; a second marker at the same spot
                            // then carries the drawn label.
                            gMap.addMarker(opt);

                            //改變標題
                            LatLng latLng = new LatLng(Double.valueOf(map.get("LAT")), Double.valueOf(map.get("LNG")));
                            Bitmap labelBitmap;
                            Canvas canvas;
                            Paint paint = new Paint();
                            // Large screens get a 380 x 90 label with 34 or 32 px text, others a
                            // 300 x 70 label with 28 or 26 px text. Stays of 60 minutes or more
                            // use the larger size and red.
                            if (isOver1080P) {
                                labelBitmap = Bitmap.createBitmap(
                                        20+20+340
                                        , 90
                                        , Bitmap.Config.ARGB_8888);
                                canvas = new Canvas(labelBitmap);

                                //長度大於 60,變紅
                                if (stay_time >= 60) {
                                    paint.setTextSize(34);
                                    paint.setColor(Color.RED);
                                }
                                else {
                                    paint.setTextSize(32);
                                    paint.setColor(Color.BLACK);
                                }

                                // White background so the text stands out over the map. Two-line
                                // labels put their lines at y 30 and 80 here; one-line labels sit
                                // at y 50.
                                canvas.drawColor(Resources.getSystem().getColor(android.R.color.white));

                                if (type.equals("1")) {
                                    canvas.drawText("Point " + num + "-" + offline + " " + show_time, 20, 30, paint);
                                    canvas.drawText(stay + " " + stay_time + " " + stay_unit, 20, 80, paint);
                                }
                                else if (type.equals("2")) {
                                    canvas.drawText("Point " + num + "-" + idle + " " + show_time, 20, 30, paint);
                                    canvas.drawText(stay + " " + stay_time + " " + stay_unit, 20, 80, paint);
                                }
                                else if (type.equals("0")) {
                                    canvas.drawText("Point " + num + "-Start " + show_time, 20, 50, paint);
                                }
                                else if (type.equals("9")) {
                                    canvas.drawText("Point " + num + "-End " + show_time, 20, 50, paint);
                                }

                            }else
                            {

                                labelBitmap = Bitmap.createBitmap(
                                        20+20+260
                                        , 70
                                        , Bitmap.Config.ARGB_8888);
                                canvas = new Canvas(labelBitmap);

                                //長度大於 60,變紅
                                if (stay_time >= 60) {
                                    paint.setTextSize(28);
                                    paint.setColor(Color.RED);
                                }
                                else {
                                    paint.setTextSize(26);
                                    paint.setColor(Color.BLACK);
                                }

                                // Same layout for the smaller bitmap, with lines at y 30 and 60,
                                // or a single line at y 40.
                                canvas.drawColor(Resources.getSystem().getColor(android.R.color.white));

                                if (type.equals("1")) {
                                    canvas.drawText("Point " + num + "-" + offline + " " + show_time, 20, 30, paint);
                                    canvas.drawText(stay + " " + stay_time + " " + stay_unit, 20, 60, paint);
                                }
                                else if (type.equals("2")) {
                                    canvas.drawText("Point " + num + "-" + idle + " " + show_time, 20, 30, paint);
                                    canvas.drawText(stay + " " + stay_time + " " + stay_unit, 20, 60, paint);
                                }
                                else if (type.equals("0")) {
                                    canvas.drawText("Point " + num + "-Start " + show_time, 20, 40, paint);
                                }
                                else if (type.equals("9")) {
                                    canvas.drawText("Point " + num + "-End " + show_time, 20, 40, paint);
                                }
                            }

                            // Label marker at 80 percent opacity, anchored near its top and just
                            // left of centre, so it hangs below the stop marker.
                            gMap.addMarker(new MarkerOptions()
                                    .position(latLng)
                                    .icon(BitmapDescriptorFactory.fromBitmap(labelBitmap)).alpha(0.8f) // 設置透明度
                                    .anchor(0.46f, 0.1f)// 設置錨點
                            );
                        }
                    }
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                    Log.i("MAP Error",ex.getMessage());
                }
            }
        });
    }


    /**
     * Width in pixels of the default display, used for the swipe threshold.
     */
    private int getScreenWidth() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        return wm.getDefaultDisplay().getWidth();
    }

    /**
     * Shows one slot full size. It records the slot in singleCH, gives weight 0 to the other row
     * and to the neighbouring cell, and shrinks the other six wrappers to 2 px. The page container
     * is left alone, since the slot's own page is already on screen. Example: slot 3 collapses
     * llP01 and llP401.
     */
    private void setVideoViewUIMax(int videoViewNo) {
        singleCH = videoViewNo;
        if (videoViewNo == 1)
        {
            // One zero-size params object is set on both collapsed layouts.
            LayoutParams params = new LinearLayout.LayoutParams(0, 0);
            params.weight = 0;
            llP02.setLayoutParams(params);
            llP201.setLayoutParams(params);

            setRelativeLayoutToMin(RR02);
            setRelativeLayoutToMin(RR03);
            setRelativeLayoutToMin(RR04);

            setRelativeLayoutToMin(RR05);
            setRelativeLayoutToMin(RR06);
            setRelativeLayoutToMin(RR07);
            setRelativeLayoutToMin(RR08);
        }

        if (videoViewNo == 2) {
            LayoutParams params = new LinearLayout.LayoutParams(0, 0);
            params.weight = 0;
            llP02.setLayoutParams(params);
            llP101.setLayoutParams(params);

            setRelativeLayoutToMin(RR01);
            setRelativeLayoutToMin(RR03);
            setRelativeLayoutToMin(RR04);

            setRelativeLayoutToMin(RR05);
            setRelativeLayoutToMin(RR06);
            setRelativeLayoutToMin(RR07);
            setRelativeLayoutToMin(RR08);
        }
        if (videoViewNo == 3) {
            LayoutParams params = new LinearLayout.LayoutParams(0, 0);
            params.weight = 0;
            llP01.setLayoutParams(params);
            llP401.setLayoutParams(params);

            setRelativeLayoutToMin(RR01);
            setRelativeLayoutToMin(RR02);
            setRelativeLayoutToMin(RR04);

            setRelativeLayoutToMin(RR05);
            setRelativeLayoutToMin(RR06);
            setRelativeLayoutToMin(RR07);
            setRelativeLayoutToMin(RR08);
        }
        if (videoViewNo == 4) {
            LayoutParams params = new LinearLayout.LayoutParams(0, 0);
            params.weight = 0;
            llP01.setLayoutParams(params);
            llP301.setLayoutParams(params);

            setRelativeLayoutToMin(RR01);
            setRelativeLayoutToMin(RR02);
            setRelativeLayoutToMin(RR03);

            setRelativeLayoutToMin(RR05);
            setRelativeLayoutToMin(RR06);
            setRelativeLayoutToMin(RR07);
            setRelativeLayoutToMin(RR08);
        }
        // Slots 5-8 do the same within the second page's rows, llP03 and llP04.
        if (videoViewNo == 5)
        {
            LayoutParams params = new LinearLayout.LayoutParams(0, 0);
            params.weight = 0;
            llP04.setLayoutParams(params);
            llP601.setLayoutParams(params);

            setRelativeLayoutToMin(RR01);
            setRelativeLayoutToMin(RR02);
            setRelativeLayoutToMin(RR03);
            setRelativeLayoutToMin(RR04);

            setRelativeLayoutToMin(RR06);
            setRelativeLayoutToMin(RR07);
            setRelativeLayoutToMin(RR08);
        }

        if (videoViewNo == 6)
        {
            LayoutParams params = new LinearLayout.LayoutParams(0, 0);
            params.weight = 0;
            llP04.setLayoutParams(params);
            llP501.setLayoutParams(params);

            setRelativeLayoutToMin(RR01);
            setRelativeLayoutToMin(RR02);
            setRelativeLayoutToMin(RR03);
            setRelativeLayoutToMin(RR04);

            setRelativeLayoutToMin(RR05);
            setRelativeLayoutToMin(RR07);
            setRelativeLayoutToMin(RR08);
        }

        if (videoViewNo == 7)
        {
            LayoutParams params = new LinearLayout.LayoutParams(0, 0);
            params.weight = 0;
            llP03.setLayoutParams(params);
            llP801.setLayoutParams(params);

            setRelativeLayoutToMin(RR01);
            setRelativeLayoutToMin(RR02);
            setRelativeLayoutToMin(RR03);
            setRelativeLayoutToMin(RR04);

            setRelativeLayoutToMin(RR05);
            setRelativeLayoutToMin(RR06);
            setRelativeLayoutToMin(RR08);
        }

        if (videoViewNo == 8)
        {
            LayoutParams params = new LinearLayout.LayoutParams(0, 0);
            params.weight = 0;
            llP03.setLayoutParams(params);
            llP701.setLayoutParams(params);
            setRelativeLayoutToMin(RR01);
            setRelativeLayoutToMin(RR02);
            setRelativeLayoutToMin(RR03);
            setRelativeLayoutToMin(RR04);

            setRelativeLayoutToMin(RR05);
            setRelativeLayoutToMin(RR06);
            setRelativeLayoutToMin(RR07);
        }
    }

    /**
     * Undoes setVideoViewUIMax for the same slot. It clears singleCH, gives the collapsed row and
     * cell weight 1 again, and resets all eight wrappers; the other page stays hidden through its
     * container's weight.
     */
    private void setVideoViewUIMin(int videoViewNo) {
        singleCH = 0;
        if (videoViewNo == 1) {
            LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.weight = 1;
            llP02.setLayoutParams(params);
            llP201.setLayoutParams(params);
            setRelativeLayoutToDefault();
        }
        if (videoViewNo == 2) {

            LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.weight = 1;
            llP02.setLayoutParams(params);
            llP101.setLayoutParams(params);
            setRelativeLayoutToDefault();
        }

        if (videoViewNo == 3) {
            LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.weight = 1;
            llP01.setLayoutParams(params);
            llP401.setLayoutParams(params);
            setRelativeLayoutToDefault();
        }
        if (videoViewNo == 4) {
            LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.weight = 1;
            llP01.setLayoutParams(params);
            llP301.setLayoutParams(params);
            setRelativeLayoutToDefault();
        }

        if (videoViewNo == 5) {
            LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.weight = 1;
            llP04.setLayoutParams(params);
            llP601.setLayoutParams(params);
            setRelativeLayoutToDefault();
        }

        if (videoViewNo == 6) {
            LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.weight = 1;
            llP04.setLayoutParams(params);
            llP501.setLayoutParams(params);
            setRelativeLayoutToDefault();
        }

        if (videoViewNo == 7) {
            LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.weight = 1;
            llP03.setLayoutParams(params);
            llP801.setLayoutParams(params);
            setRelativeLayoutToDefault();
        }
        if (videoViewNo == 8) {
            LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.weight = 1;
            llP03.setLayoutParams(params);
            llP701.setLayoutParams(params);
            setRelativeLayoutToDefault();
        }
    }

    /**
     * Edits each wrapper's existing params in place to fill its parent; it makes no
     * setLayoutParams call itself.
     */
    private void setRelativeLayoutToDefault() {
        RR01.getLayoutParams().height = LayoutParams.MATCH_PARENT;
        RR01.getLayoutParams().width = LayoutParams.MATCH_PARENT;

        RR02.getLayoutParams().height = LayoutParams.MATCH_PARENT;
        RR02.getLayoutParams().width = LayoutParams.MATCH_PARENT;

        RR03.getLayoutParams().height = LayoutParams.MATCH_PARENT;
        RR03.getLayoutParams().width = LayoutParams.MATCH_PARENT;

        RR04.getLayoutParams().height = LayoutParams.MATCH_PARENT;
        RR04.getLayoutParams().width = LayoutParams.MATCH_PARENT;

        RR05.getLayoutParams().height = LayoutParams.MATCH_PARENT;
        RR05.getLayoutParams().width = LayoutParams.MATCH_PARENT;

        RR06.getLayoutParams().height = LayoutParams.MATCH_PARENT;
        RR06.getLayoutParams().width = LayoutParams.MATCH_PARENT;

        RR07.getLayoutParams().height = LayoutParams.MATCH_PARENT;
        RR07.getLayoutParams().width = LayoutParams.MATCH_PARENT;

        RR08.getLayoutParams().height = LayoutParams.MATCH_PARENT;
        RR08.getLayoutParams().width = LayoutParams.MATCH_PARENT;
    }

    /**
     * Hides a slot by shrinking its wrapper to 2 x 2 px rather than removing it, so the view stays
     * in the hierarchy.
     */
    private void setRelativeLayoutToMin(RelativeLayout rl) {
        ViewGroup.LayoutParams linearParams = rl.getLayoutParams();

        linearParams.height = 2;
        linearParams.width = 2;

        rl.setLayoutParams(linearParams);
    }



    //取得影音檔，並顯示通道項目
    private void getMP4Process() {

        // With a positive ch the list becomes all, then channel 1 to channel ch; cancel is
        // appended in every case. With ch of 3 the list is all, channel 1, channel 2, channel 3,
        // cancel.
        if (ch!=null&&ch.equals("")==false&& Integer.valueOf(ch)  > 0) {

            // Cleared first, so a repeated message 3 does not duplicate the channel items.
            channel_list.clear();
            channel_list.add(getString(R.string.all));

            for (int i = 0; i < Integer.valueOf(ch) ; i++)
                channel_list.add(getString(R.string.channel) + " " + (i + 1));
        }
        channel_list.add(getString(R.string.cancel));

        // Starts each non-empty channel, marks it Y in PBisPlaying, and shows the connecting text
        // for slots 1-4; slots 5-8 have no connecting label.
        if (pburl!=null&&!pburl.equals("")) {
            vv01.setVideoURI(Uri.parse(pburl));
            vv01.start();
            PBisPlaying[0] = "Y";
            tvConnect01.setText(getResources().getText(R.string.alert_msg07).toString());

        }

        if (pburl2!=null&&pburl2.equals("")==false) {
            vv02.setVideoURI(Uri.parse(pburl2));
            vv02.start();
            PBisPlaying[1] = "Y";
            tvConnect02.setText(getResources().getText(R.string.alert_msg07).toString());
        }

        if (pburl3!=null&&pburl3.equals("")==false) {
            vv03.setVideoURI(Uri.parse(pburl3));
            vv03.start();
            PBisPlaying[2] = "Y";
            tvConnect03.setText(getResources().getText(R.string.alert_msg07).toString());

        }

        if (pburl4!=null&&pburl4.equals("")==false) {
            vv04.setVideoURI(Uri.parse(pburl4));
            vv04.start();
            PBisPlaying[3] = "Y";
            tvConnect04.setText(getResources().getText(R.string.alert_msg07).toString());
        }

        if (pburl5!=null&&pburl5.equals("")==false) {
            vv05.setVideoURI(Uri.parse(pburl5));
            vv05.start();
            PBisPlaying[4] = "Y";
        }

        if (pburl6!=null&&pburl6.equals("")==false) {
            vv06.setVideoURI(Uri.parse(pburl6));
            vv06.start();
            PBisPlaying[5] = "Y";
        }

        if (pburl7!=null&&pburl7.equals("")==false) {
            vv07.setVideoURI(Uri.parse(pburl7));
            vv07.start();
            PBisPlaying[6] = "Y";
        }

        if (pburl8!=null&&pburl8.equals("")==false) {
            vv08.setVideoURI(Uri.parse(pburl8));
            vv08.start();
            PBisPlaying[7] = "Y";
        }

    }

    //初始化, 以及群組播放問題
    private void setVV01isMainController() {

        // Mirrors play and pause from vv01 onto every other slot marked Y, so all channels run
        // together.
        vv01.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {
            @Override
            public void onPlay() {

                Log.i("TAG","setPlayPauseListener Play");
                if (PBisPlaying[1].equals("Y"))
                    vv02.start();

                if (PBisPlaying[2].equals("Y"))
                    vv03.start();

                if (PBisPlaying[3].equals("Y"))
                    vv04.start();

                if (PBisPlaying[4].equals("Y"))
                    vv05.start();

                if (PBisPlaying[5].equals("Y"))
                    vv06.start();

                if (PBisPlaying[6].equals("Y"))
                    vv07.start();

                if (PBisPlaying[7].equals("Y"))
                    vv08.start();

            }

            @Override
            public void onPause() {

                Log.i("TAG","setPlayPauseListener Pause");
                if (PBisPlaying[1].equals("Y"))
                    vv02.pause();

                if (PBisPlaying[2].equals("Y"))
                    vv03.pause();

                if (PBisPlaying[3].equals("Y"))
                    vv04.pause();

                if (PBisPlaying[4].equals("Y"))
                    vv05.pause();

                if (PBisPlaying[5].equals("Y"))
                    vv06.pause();

                if (PBisPlaying[6].equals("Y"))
                    vv07.pause();

                if (PBisPlaying[7].equals("Y"))
                    vv08.pause();

            }
        });

        // Only the main slot gets the shared controller; the other slots are driven through these
        // listeners.
        vv01.setMediaController(mController);

        vv01.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Starts the main player once it is prepared and pins the controller on screen;
                // show(0) keeps it up until hide, which does nothing here.
                mp.start();
                mController.show(0);
                tvConnect01.setText("");
                tvConnect01.setVisibility(View.GONE);

                // Only this main player gets the seek listener, so the follower seeks it issues do
                // not call back into it.
                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {//重要, 同步移動
                    @Override
                    public void onSeekComplete(MediaPlayer videoplayer) {

                        int nowPosition = vv01.getCurrentPosition();
                        int nowDuration = vv01.getDuration();
                        // Percent of the main recording at the seek target, compared with the GPS
                        // prefixes below.
                        int curPosPercent = nowPosition * 100 / nowDuration;

                        String[] gpsDataArray = strGPS.split("\",\"");
                        // Points the track at the first GPS entry whose percent prefix is at or
                        // after the new position. Entries without a prefix are skipped, as in the
                        // poller. If no entry qualifies, Gindex keeps its old value.
                        for (int i = 0; i < gpsDataArray.length; i++) {
                            String[] gpsIndexPair = gpsDataArray[i].split(":");
                            // Example: with prefixes 0, 20 and 30, a seek to 25 percent makes the
                            // 30 entry next.
                            if (gpsIndexPair.length >= 2 && !gpsIndexPair[0].equals("") && curPosPercent <= Double.parseDouble(gpsIndexPair[0])) {
                                Gindex = i;
                                break;
                            }
                        }
                        // Clearing the map and both track lists restarts the drawn path from the
                        // seek target.
                        gMap.clear();
                        points.clear();
                        path.clear();

                        // Followers seek to the same fraction of their own length: 30,000 ms of
                        // 120,000 is 0.25, so a 100,000 ms follower goes to 25,000 ms.
                        float  nowPosX = (float)nowPosition/nowDuration;

                        if (PBisPlaying[1].equals("Y")) {
                            int vv02Duration = vv02.getDuration();
                            int vv02nowPosition = Math.round(vv02Duration * nowPosX);
                            vv02.seekTo(vv02nowPosition);
                        }
                        if (PBisPlaying[2].equals("Y")) {
                            int vv03Duration = vv03.getDuration();
                            int vv03nowPosition = Math.round(vv03Duration * nowPosX);
                            vv03.seekTo(vv03nowPosition);
                        }

                        if (PBisPlaying[3].equals("Y")) {
                            int vv04Duration = vv04.getDuration();
                            int vv04nowPosition = Math.round(vv04Duration * nowPosX);
                            vv04.seekTo(vv04nowPosition);
                        }

                        if (PBisPlaying[4].equals("Y")) {
                            int vv05Duration = vv05.getDuration();
                            int vv05nowPosition = Math.round(vv05Duration * nowPosX);
                            vv05.seekTo(vv05nowPosition);
                        }

                        if (PBisPlaying[5].equals("Y")) {
                            int vv06Duration = vv06.getDuration();
                            int vv06nowPosition = Math.round(vv06Duration * nowPosX);
                            vv06.seekTo(vv06nowPosition);
                        }

                        if (PBisPlaying[6].equals("Y")) {
                            int vv07Duration = vv07.getDuration();
                            int vv07nowPosition = Math.round(vv07Duration * nowPosX);
                            vv07.seekTo(vv07nowPosition);
                        }

                        if (PBisPlaying[7].equals("Y")) {
                            int vv08Duration = vv08.getDuration();
                            int vv08nowPosition = Math.round(vv08Duration * nowPosX);
                            vv08.seekTo(vv08nowPosition);
                        }

                    }
                });

            }
        });
    }

    //初始化, 以及群組播放問題
    private void setVV02isMainController() {

        // Same scheme as vv01, but slot 1 is left out; vv02 is main only when channel 1 has no
        // URL.
        vv02.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {
            @Override
            public void onPlay() {

                Log.i("TAG","setPlayPauseListener 2 Play");

                if (PBisPlaying[2].equals("Y"))
                    vv03.start();

                if (PBisPlaying[3].equals("Y"))
                    vv04.start();

                if (PBisPlaying[4].equals("Y"))
                    vv05.start();

                if (PBisPlaying[5].equals("Y"))
                    vv06.start();

                if (PBisPlaying[6].equals("Y"))
                    vv07.start();

                if (PBisPlaying[7].equals("Y"))
                    vv08.start();
            }

            @Override
            public void onPause() {

                Log.i("TAG","setPlayPauseListener 2 Pause");

                if (PBisPlaying[2].equals("Y"))
                    vv03.pause();

                if (PBisPlaying[3].equals("Y"))
                    vv04.pause();

                if (PBisPlaying[4].equals("Y"))
                    vv05.pause();

                if (PBisPlaying[5].equals("Y"))
                    vv06.pause();

                if (PBisPlaying[6].equals("Y"))
                    vv07.pause();

                if (PBisPlaying[7].equals("Y"))
                    vv08.pause();
            }
        });

        vv02.setMediaController(mController);

        // Same prepare and seek handling as vv01, with vv02's own position setting Gindex and
        // driving slots 3-8.
        vv02.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                mController.show(0);
                tvConnect02.setText("");
                tvConnect02.setVisibility(View.GONE);

                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {//重要, 同步移動
                    @Override
                    public void onSeekComplete(MediaPlayer videoplayer) {

                        int nowPosition = vv02.getCurrentPosition();
                        int nowDuration = vv02.getDuration();
                        int curPosPercent = nowPosition * 100 / nowDuration;

                        String[] gpsDataArray = strGPS.split("\",\"");
                        // Moves Gindex to the first prefixed entry at or past the seek percent; if
                        // there is none, Gindex is unchanged.
                        for (int i = 0; i < gpsDataArray.length; i++) {
                            String[] gpsIndexPair = gpsDataArray[i].split(":");
                            if (gpsIndexPair.length >= 2 && !gpsIndexPair[0].equals("") && curPosPercent <= Double.parseDouble(gpsIndexPair[0]))
                            {
                                Gindex = i;
                                break;
                            }
                        }

                        gMap.clear();
                        points.clear();
                        path.clear();

                        // Fraction of vv02's length, applied to each follower's own duration.
                        float  nowPosX = (float)nowPosition/nowDuration;

                        if (PBisPlaying[2].equals("Y")) {
                            int vv03Duration = vv03.getDuration();
                            int vv03nowPosition = Math.round(vv03Duration * nowPosX);
                            vv03.seekTo(vv03nowPosition);
                        }

                        if (PBisPlaying[3].equals("Y")) {
                            int vv04Duration = vv04.getDuration();
                            int vv04nowPosition = Math.round(vv04Duration * nowPosX);
                            vv04.seekTo(vv04nowPosition);
                        }

                        if (PBisPlaying[4].equals("Y")) {
                            int vv05Duration = vv05.getDuration();
                            int vv05nowPosition = Math.round(vv05Duration * nowPosX);
                            vv05.seekTo(vv05nowPosition);
                        }

                        if (PBisPlaying[5].equals("Y")) {
                            int vv06Duration = vv06.getDuration();
                            int vv06nowPosition = Math.round(vv06Duration * nowPosX);
                            vv06.seekTo(vv06nowPosition);
                        }

                        if (PBisPlaying[6].equals("Y")) {
                            int vv07Duration = vv07.getDuration();
                            int vv07nowPosition = Math.round(vv07Duration * nowPosX);
                            vv07.seekTo(vv07nowPosition);
                        }

                        if (PBisPlaying[7].equals("Y")) {
                            int vv08Duration = vv08.getDuration();
                            int vv08nowPosition = Math.round(vv08Duration * nowPosX);
                            vv08.seekTo(vv08nowPosition);
                        }
                    }
                });
            }
        });
    }

    //初始化, 以及群組播放問題
    private void setVV03isMainController() {

        // Main-slot listeners used when channels 1 and 2 have no URL; play and pause reach slots
        // 4-8.
        vv03.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {
            @Override
            public void onPlay() {

                Log.i("TAG","setPlayPauseListener 3 Play");

                if (PBisPlaying[3].equals("Y"))
                    vv04.start();

                if (PBisPlaying[4].equals("Y"))
                    vv05.start();

                if (PBisPlaying[5].equals("Y"))
                    vv06.start();

                if (PBisPlaying[6].equals("Y"))
                    vv07.start();

                if (PBisPlaying[7].equals("Y"))
                    vv08.start();
            }

            @Override
            public void onPause() {

                Log.i("TAG","setPlayPauseListener 3 Pause");

                if (PBisPlaying[3].equals("Y"))
                    vv04.pause();

                if (PBisPlaying[4].equals("Y"))
                    vv05.pause();

                if (PBisPlaying[5].equals("Y"))
                    vv06.pause();

                if (PBisPlaying[6].equals("Y"))
                    vv07.pause();

                if (PBisPlaying[7].equals("Y"))
                    vv08.pause();
            }
        });

        vv03.setMediaController(mController);

        // vv03 drives the controller, Gindex and slots 4-8 exactly as vv01 does for its followers.
        vv03.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                mController.show(0);
                tvConnect03.setText("");
                tvConnect03.setVisibility(View.GONE);

                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {//重要, 同步移動
                    @Override
                    public void onSeekComplete(MediaPlayer videoplayer) {

                        int nowPosition = vv03.getCurrentPosition();
                        int nowDuration = vv03.getDuration();
                        int curPosPercent = nowPosition * 100 / nowDuration;

                        // Gindex moves to the first prefixed entry at or past vv03's percent, or
                        // is left unchanged if there is none.
                        String[] gpsDataArray = strGPS.split("\",\"");
                        for (int i = 0; i < gpsDataArray.length; i++) {
                            String[] gpsIndexPair = gpsDataArray[i].split(":");
                            if (gpsIndexPair.length >= 2 && !gpsIndexPair[0].equals("") && curPosPercent <= Double.parseDouble(gpsIndexPair[0])) {

                                Gindex = i;
                                break;
                            }
                        }
                        gMap.clear();
                        points.clear();
                        path.clear();

                        float  nowPosX = (float)nowPosition/nowDuration;

                        if (PBisPlaying[3].equals("Y")) {
                            int vv04Duration = vv04.getDuration();
                            int vv04nowPosition = Math.round(vv04Duration * nowPosX);
                            vv04.seekTo(vv04nowPosition);
                        }

                        if (PBisPlaying[4].equals("Y")) {
                            int vv05Duration = vv05.getDuration();
                            int vv05nowPosition = Math.round(vv05Duration * nowPosX);
                            vv05.seekTo(vv05nowPosition);
                        }

                        if (PBisPlaying[5].equals("Y")) {
                            int vv06Duration = vv06.getDuration();
                            int vv06nowPosition = Math.round(vv06Duration * nowPosX);
                            vv06.seekTo(vv06nowPosition);
                        }

                        if (PBisPlaying[6].equals("Y")) {
                            int vv07Duration = vv07.getDuration();
                            int vv07nowPosition = Math.round(vv07Duration * nowPosX);
                            vv07.seekTo(vv07nowPosition);
                        }

                        if (PBisPlaying[7].equals("Y")) {
                            int vv08Duration = vv08.getDuration();
                            int vv08nowPosition = Math.round(vv08Duration * nowPosX);
                            vv08.seekTo(vv08nowPosition);
                        }

                    }
                });

            }
        });
    }

    /**
     * Main-slot setup used when channel 4 is the only one of 1-4 with a URL: play, pause and seeks
     * pass on to slots 5-8, and vv04's position drives Gindex.
     */
    private void setVV04isMainController() {

        vv04.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {
            @Override
            public void onPlay() {

                Log.i("TAG","setPlayPauseListener 4 Play");

                if (PBisPlaying[4].equals("Y"))
                    vv05.start();

                if (PBisPlaying[5].equals("Y"))
                    vv06.start();

                if (PBisPlaying[6].equals("Y"))
                    vv07.start();

                if (PBisPlaying[7].equals("Y"))
                    vv08.start();
            }

            @Override
            public void onPause() {

                Log.i("TAG","setPlayPauseListener 4 Pause");

                if (PBisPlaying[4].equals("Y"))
                    vv05.pause();

                if (PBisPlaying[5].equals("Y"))
                    vv06.pause();

                if (PBisPlaying[6].equals("Y"))
                    vv07.pause();

                if (PBisPlaying[7].equals("Y"))
                    vv08.pause();
            }
        });

        vv04.setMediaController(mController);

        // Prepare handling matching the other main slots, with vv04's label cleared and hidden.
        vv04.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                mController.show(0);
                tvConnect04.setText("");
                tvConnect04.setVisibility(View.GONE);

                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {//重要, 同步移動
                    @Override
                    public void onSeekComplete(MediaPlayer videoplayer) {
                        int nowPosition = vv04.getCurrentPosition();
                        int nowDuration = vv04.getDuration();
                        int curPosPercent = nowPosition * 100 / nowDuration;

                        // Same Gindex search as the other main slots, using vv04's percent.
                        String[] gpsDataArray = strGPS.split("\",\"");
                        for (int i = 0; i < gpsDataArray.length; i++) {
                            String[] gpsIndexPair = gpsDataArray[i].split(":");
                            if (gpsIndexPair.length >= 2 && !gpsIndexPair[0].equals("") && curPosPercent <= Double.parseDouble(gpsIndexPair[0])) {
                                Gindex = i;
                                break;
                            }
                        }
                        gMap.clear();
                        points.clear();
                        path.clear();

                        float  nowPosX = (float)nowPosition/nowDuration;

                        if (PBisPlaying[4].equals("Y")) {
                            int vv05Duration = vv05.getDuration();
                            int vv05nowPosition = Math.round(vv05Duration * nowPosX);
                            vv05.seekTo(vv05nowPosition);
                        }

                        if (PBisPlaying[5].equals("Y")) {
                            int vv06Duration = vv06.getDuration();
                            int vv06nowPosition = Math.round(vv06Duration * nowPosX);
                            vv06.seekTo(vv06nowPosition);
                        }

                        if (PBisPlaying[6].equals("Y")) {
                            int vv07Duration = vv07.getDuration();
                            int vv07nowPosition = Math.round(vv07Duration * nowPosX);
                            vv07.seekTo(vv07nowPosition);
                        }

                        if (PBisPlaying[7].equals("Y")) {
                            int vv08Duration = vv08.getDuration();
                            int vv08nowPosition = Math.round(vv08Duration * nowPosX);
                            vv08.seekTo(vv08nowPosition);
                        }
                    }
                });
            }
        });
    }

    //重點: 同步問題
    private void setVideoViewListener(final int MainVideoView) {
        // Slots 1-4 other than the main one only clear their connecting label when prepared; slots
        // 5-8 get no prepared listener here. The parameter shadows the field of the same name and
        // receives the same value.
        if (MainVideoView != 1) {
            vv01.setOnPreparedListener(new OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    tvConnect01.setText("");
                    tvConnect01.setVisibility(View.GONE);
                }
            });
        }

        if (MainVideoView != 2) {
            vv02.setOnPreparedListener(new OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    tvConnect02.setText("");
                    tvConnect02.setVisibility(View.GONE);
                }
            });
        }

        if (MainVideoView != 3) {
            vv03.setOnPreparedListener(new OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    tvConnect03.setText("");
                    tvConnect03.setVisibility(View.GONE);
                }
            });
        }

        if (MainVideoView != 4) {
            vv04.setOnPreparedListener(new OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    tvConnect04.setText("");
                    tvConnect04.setVisibility(View.GONE);
                }
            });
        }

        // Every slot resets its player and shows a toast on error. Returning true marks the error
        // as handled, so VideoView shows no error dialog of its own.
        vv01.setOnErrorListener(new OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // After reset the player is idle and needs a new data source before it can play
                // again.
                mp.reset();
                Toast.makeText(getApplicationContext(), "video player error", Toast.LENGTH_LONG).show();
                return true;
            }
        });

        vv02.setOnErrorListener(new OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                Toast.makeText(getApplicationContext(), "video player error", Toast.LENGTH_LONG).show();
                return true;
            }
        });

        vv03.setOnErrorListener(new OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                Toast.makeText(getApplicationContext(), "video player error", Toast.LENGTH_LONG).show();
                return true;
            }
        });

        vv04.setOnErrorListener(new OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                Toast.makeText(getApplicationContext(), "video player error", Toast.LENGTH_LONG).show();
                return true;
            }
        });

        vv05.setOnErrorListener(new OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                Toast.makeText(getApplicationContext(), "video player error", Toast.LENGTH_LONG).show();
                return true;
            }
        });

        vv06.setOnErrorListener(new OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                Toast.makeText(getApplicationContext(), "video player error", Toast.LENGTH_LONG).show();
                return true;
            }
        });

        vv07.setOnErrorListener(new OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                Toast.makeText(getApplicationContext(), "video player error", Toast.LENGTH_LONG).show();
                return true;
            }
        });

        vv08.setOnErrorListener(new OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                Toast.makeText(getApplicationContext(), "video player error", Toast.LENGTH_LONG).show();
                return true;
            }
        });
    }

}
