/*
 * Hosts the fleet web client in a WebView and links it to native player screens. onCreate loads
 * the live page and shows a spinner. Each finished load of a live, playback or track page then
 * sets its title and back counters and makes the startup JavaScript calls. The page calls back
 * through JsObject on a bridge thread; those methods parse '&'-joined key=value strings, update
 * the class-wide device, position and address fields, start player activities, and post numbered
 * messages to Msg01Handler so dialog changes run on the UI thread. ProcessGPSData turns a JSON
 * track into GPS points plus start, stop, stay and end markers, which reach the playback screen
 * through Util.
 */
package com.gartalix.FidelFleet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
	
	//region Class Variable
	//WebView
	WebView myWebView = null;
	
	/**
	 * Spinner shown from onCreate until a JS_ call or handler message 3 dismisses it. Every
	 * dismisser nulls it, so a later dismiss is skipped, and message 2 replaces it with a new one.
	 */
	ProgressDialog progdialog = null;
	
	Button btnLogout = null;
	TextView tvTitle = null;
	
	
	/**
	 * Class-wide state reset in onCreate, since static fields outlive the activity instance.
	 * deviceID is the device whose fleetGPS and fleetLiveGPS reports are accepted; it is set by
	 * fleetPlayback, fleetLive and LocatingGPS.
	 */
	static String vehicleID = "";
	static boolean isTimeout = false;// 是否發生Timeout
	/**
	 * Stays false until the first fleetGPS report for deviceID. The device name is read only from
	 * matching reports after that one.
	 */
	boolean isGetVehicleID = false; 
	static String deviceID;
	
	/**
	 * Credentials from the launching intent's extras, sent to the page's getDeviceDatas after each
	 * recognized page load. Either one is null when the extras lack its key.
	 */
	String acc ="";
	String pwd ="";
	
	/**
	 * Last position and heading of deviceID, where 0/0 means none. LocatingGPS checks these values
	 * to decide whether to open the track view.
	 */
	static double mLon = 0, mLat = 0, vAngle = 0;
	static String addr;
	
	//各頁面的返回計數，計數用完時顯示結束APP
	int appLiveCount=0;
	/**
	 * Back counters per page. onPageFinished sets the loaded page's counter to 0 and the others to
	 * -1. The list callbacks and fleetLive raise a counter, and the matching back callback lowers
	 * it while it is above 0; otherwise that callback asks to exit.
	 */
	int appPlaybackCount =0;
	int appTrackCount =0;
	/**
	 * Set when the live player is launched, so that onResume sends exactly one webBack when the
	 * user comes back.
	 */
	boolean isLivePage=false;
	
	/**
	 * Rebuilt by ProcessGPSData for each track. GPS_Data holds each kept point and stop_Data the
	 * markers. Stay_deviceID takes the vehicle number of the last record that has GPS text.
	 */
	ArrayList<HashMap<String, String>> stop_Data = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> GPS_Data = new ArrayList<HashMap<String, String>>();
	String Stay_deviceID ="";
	
	//endregion
	
	/**
	 * Call After onCreate
	 * */
	@Override
	protected void onResume() {
		// onResume also runs right after onCreate, while isLivePage is still false. So webBack is
		// sent only on return from the live player that fleetLive launched.
		super.onResume();
		
		if(isLivePage) {
			isLivePage=false;
			//Java call JavaScript
        	myWebView.loadUrl("javascript:webBack();"); 
		}
	}
	
	/**
	 * 返回鍵事件
	 * */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is always consumed and handed to the page's webBack. The native back counters
		// change only through the JsObject callbacks, and all other keys keep their default
		// handling.
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK: {
			Log.i("TAG","playbackBack");
			myWebView.loadUrl("javascript:webBack();"); 
			return true;

		}
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	
	/**
	 * Life Cycle Event
	 * */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //Hide Title
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        //鍵盤彈出時平移畫面
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        
        // Content is set only after the window feature request above, because the platform
        // requires that order.
        setContentView(R.layout.activity_main);
        
        myWebView = this.findViewById(R.id.mobiView);
        btnLogout = this.findViewById(R.id.btnLogout);
        tvTitle = this.findViewById(R.id.tvTitle);
        
        Bundle bundle = this.getIntent().getExtras(); 
		if(bundle != null) {
			acc = bundle.getString("acc");
			pwd = bundle.getString("pwd");
		}
		
		// Clears class-wide values so that nothing left over from an earlier activity instance
		// carries into this one.
		vehicleID = "";
		isGetVehicleID = false;  
		deviceID = null;
		mLon = 0; mLat = 0; vAngle = 0;
		
		initView();
		buttonSetting();
		
		// The spinner stays up until the first recognized page triggers a JS_ call, because each
		// of those calls dismisses it.
		progdialog = new ProgressDialog(MainActivity.this);
		progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progdialog.setMessage(getResources().getText(R.string.alert_msg04).toString());
		progdialog.setCanceledOnTouchOutside(false);
		progdialog.show();
		
		
    }
	
	
	/**
	 * 初始化顯示
	 * */
	@SuppressLint("SetJavaScriptEnabled")
	private void initView()
	{
		//java支援JavaScript
		myWebView.setWebChromeClient(new WebChromeClient());
		// JavaScript and DOM storage are needed by the web client and by the javascript: URLs that
		// this class sends.
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.getSettings().setDomStorageEnabled(true);
		
		
		myWebView.setWebViewClient(new WebViewClient(){
			
			public void onPageFinished(WebView view, String url) {
		        super.onPageFinished(view, url);
		        
		        Log.i("TAG","URL-1:"+url);
		        
		        // Pages are recognized by substring, and live is checked first. A URL containing
		        // several of the names therefore counts as the live page.
		        int appLive = url.indexOf("appFleetLive");
		        int appPlayback = url.indexOf("appFleetPlayback");
		        int appTrack = url.indexOf("appFleetTrack");
		        
		        Log.i("TAG","appLive:"+appLive);
		        Log.i("TAG","appPlayback:"+appPlayback);
		        Log.i("TAG","appTrack:"+appTrack);
		        
		        //安卓實體按鍵返回功能
		        if(appLive>=0) {
		        	tvTitle.setText(getResources().getText(R.string.vehicle_list).toString()); 
		        	appLiveCount =0;
	        		appPlaybackCount = -1;
	        		appTrackCount = -1;
		        }else if(appPlayback>=0) {
		        	tvTitle.setText(getResources().getText(R.string.pb_query).toString());
		        	appLiveCount =-1;
	        		appPlaybackCount = 0;
	        		appTrackCount = -1;
		        }else if(appTrack>=0) {
		        	tvTitle.setText(getResources().getText(R.string.gps_rec_query).toString());
		        	appLiveCount =-1;
	        		appPlaybackCount = -1;
	        		appTrackCount = 0;
		        } 
		        
		        // Only recognized pages get the startup calls, in this order: playback type
		        // (playback page only), account data, then app version.
		        if(appLive!=-1||appPlayback!=-1||appTrack!=-1) {
		        	//取得回放撥放模式
		        	if(appPlayback>=0){
		        		JS_setPlaybackType();
		        	} 
		        	
		        	//取得登入帳號資料
		        	JS_getDeviceDatas(acc,pwd);
		        	
		        	JS_setAppVersion();
		        }
		    }
		});  
		 
		// The first page loaded is the live page, so its onPageFinished sets appLiveCount to 0.
		myWebView.loadUrl(Util.USE_DOMAIN+"/cloud/appFleetLive.action");
		
		
		// Exposes JsObject to the page as myjsobject. Its annotated methods run on a WebView
		// background thread, not on the UI thread.
		myWebView.addJavascriptInterface(new JsObject(), "myjsobject");
		 
	}
	
	/**
	 * 跳脫字串以放入JavaScript單引號字串
	 * */
	private static String escapeJs(String str) {
		// Returns the bare word null, which callers wrap in quotes, so the page receives the text
		// 'null'.
		if (str == null) {
			return "null";
		}
		// Backslashes are doubled first, so the backslashes added later for quotes and line breaks
		// are not doubled again. For example, it's becomes it\'s and a\b becomes a\\b.
		return str.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	/**
	 * 傳送App版本資訊至JavaScript
	 * */
	private void JS_setAppVersion() {
		Log.i("TAG","JS_setAppVersion~~");
		// Loading a javascript: URL runs the script in the current page. Every JS_ call also
		// dismisses the startup spinner if it is still showing.
		myWebView.loadUrl("javascript:getAppVer('16');");   
		
		if(progdialog != null) {
			progdialog.dismiss();
			progdialog = null;
		}
	}   
	
	/**
	 * 顯示經緯度對應地址至JavaScript
	 * */
	private void JS_setWebAddress(String deviceID,String address,String lat,String lon) {
		Log.i("TAG","JS_setWebAddress~~"); 
		// Latitude and longitude are joined by a comma into one argument, so the page gets three
		// arguments, e.g. setWebAddress('D1','A','25.03,121.56').
		String strWeb = "javascript:setWebAddress('"+escapeJs(deviceID)+"','"+escapeJs(address)+"','"+escapeJs(lat)+","+escapeJs(lon)+"');";
		myWebView.loadUrl(strWeb);    
	}
	
	/**
	 * 取得登入帳號資料
	 * */
	private void JS_getDeviceDatas(String acc,String pwd) {
		Log.i("TAG","JS_getDeviceDatas~~");
		// Both values are escaped because they are placed inside single-quoted literals in the
		// script.
		String strWeb = "javascript:getDeviceDatas('"+escapeJs(acc)+"','"+escapeJs(pwd)+"');";
		myWebView.loadUrl(strWeb);
		
		if(progdialog != null) {
			progdialog.dismiss();
			progdialog = null;
		}
	}
	
	/**
	 * 取得回放撥放模式
	 * */
	private void JS_setPlaybackType() {
		Log.i("TAG","JS_setPlaybackType~~");
		myWebView.loadUrl("javascript:setPlaybackType('H');");
		
		if(progdialog != null) {
			progdialog.dismiss();
			progdialog = null;
		}
	}
	
	/**
	 * 監聽按鈕事件
	 * */
	private void buttonSetting() {
		btnLogout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The positive button carries the cancel label and does nothing. The negative
				// button carries the confirm label and finishes the activity.
				new AlertDialog.Builder(MainActivity.this)
	     		.setTitle(R.string.alert_title01)
	     		.setMessage(R.string.alert_msg05)
	     		.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener(){		
	     			public void onClick(DialogInterface dialog, int which) { 
	     			}					
	     		})
	     		.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener(){		
	     			public void onClick(DialogInterface dialog, int which) {			
	     				MainActivity.this.finish();
	     			}					
	     		})
	     		.show();
			}
        	
        });
		
	}
	
	
	/**
	 * JavaScript呼叫Java的方法(內部類別)
	 * */
	//JavaScript call Java 
	class JsObject {
		
		/**
		 * These methods run on the bridge thread, so UI work goes through Msg01Handler or
		 * runOnUiThread. Most of them first post message 3 to drop any open spinner.
		 */
		@JavascriptInterface
        public void fleetPlaybackQuery() {
			Log.i("TAG","fleetPlaybackQuery ~~");
			
			Message msg = new Message();
			msg.what = 3;
			Msg01Handler.sendMessage(msg);
			
			// At 0 or -1 (playback page not loaded), back asks to exit through message 1. Above 0,
			// it only undoes one raise from fleetPlaybackList.
			if(appPlaybackCount>0) {
        		appPlaybackCount--;
        	}else {
        		//顯示結束APP
        		Message msg1 = new Message();
        		msg1.what = 1;
        		Msg01Handler.sendMessage(msg1);
        	}
		}
		
		@JavascriptInterface
        public void fleetPlaybackList() {
			Log.i("TAG","fleetPlaybackList ~~");
			// Raises the playback counter, so the next fleetPlaybackQuery counts down instead of
			// asking to exit.
			appPlaybackCount++;
			
			Message msg = new Message();
			msg.what = 3;
			Msg01Handler.sendMessage(msg);
		}
		
		@JavascriptInterface
        public void fleetPlayback(String str) {
			Log.i("TAG","fleetPlayback ~~");
			
			Message msg = new Message();
			msg.what = 3;
			Msg01Handler.sendMessage(msg);
			
			// Input with fewer than three parts is ignored without notice. Keys are matched by
			// prefix, a repeated key keeps its last value, and missing keys stay empty. For
			// example, d=7&u=x&ch=1 gives deviceid 7, liveurl x and ch 1.
			String strArray1[] = str.split("&");
			
			if (strArray1.length >= 3 ) {
				isTimeout = false;
				
				String u ="";        String d ="";        String ch =""; String u2 ="";
				String u3 ="";       String u4 ="";       String u5 =""; String u6 ="";
				String u7 ="";       String u8 ="";       String g ="";
				
				for(int a = 0; a < strArray1.length; a++){
					if (strArray1[a].startsWith("g=")) 	{	g	= strArray1[a].replaceFirst("g=", "");	}
					if (strArray1[a].startsWith("d=")) 	{ 	d 	= strArray1[a].replaceFirst("d=", "");	}
					if (strArray1[a].startsWith("u=")) 	{	u 	= strArray1[a].replaceFirst("u=", "");	}
					if (strArray1[a].startsWith("u2=")) {	u2 	= strArray1[a].replaceFirst("u2=", "");	}
					if (strArray1[a].startsWith("u3=")) {	u3 	= strArray1[a].replaceFirst("u3=", "");	}
					if (strArray1[a].startsWith("u4=")) {	u4 	= strArray1[a].replaceFirst("u4=", "");	}
					if (strArray1[a].startsWith("u5=")) {	u5 	= strArray1[a].replaceFirst("u5=", "");	}
					if (strArray1[a].startsWith("u6=")) {	u6 	= strArray1[a].replaceFirst("u6=", "");	}
					if (strArray1[a].startsWith("u7=")) {	u7 	= strArray1[a].replaceFirst("u7=", "");	}
					if (strArray1[a].startsWith("u8=")) {	u8 	= strArray1[a].replaceFirst("u8=", "");	}
					if (strArray1[a].startsWith("ch=")) {	ch 	= strArray1[a].replaceFirst("ch=", "");	}
				}

				Log.i("TAG","Playback-Info:"+str);  
				// Setting deviceID here means later GPS reports for this device are accepted.
				MainActivity.deviceID = d;
				Intent intent = new Intent();	   
				
				//顯示回放頁面
				intent.setClass(MainActivity.this, PlayerActivityPB.class);
				
				intent.putExtra("deviceid", d); 
	    		intent.putExtra("liveurl", u);
	    		intent.putExtra("liveurl2", u2);
	    		intent.putExtra("liveurl3", u3);
	    		intent.putExtra("liveurl4", u4);
	    		intent.putExtra("liveurl5", u5);
	    		intent.putExtra("liveurl6", u6);
	    		intent.putExtra("liveurl7", u7);
	    		intent.putExtra("liveurl8", u8);
	    		intent.putExtra("ch", ch);
	    		intent.putExtra("gps", g); 
	    		// Mode flags are Y/N strings, and only isPB is Y on this path.
	    		intent.putExtra("islive", "N"); 
	    		intent.putExtra("istrack", "N"); 
	    		intent.putExtra("isPB", "Y"); 
	    		intent.putExtra("isSTAY", "N");
	    		startActivity(intent);
	    		
			}
			
		}

		@JavascriptInterface
        public void fleetLiveList() {
			Log.i("TAG","fleetLiveList~~");
			
			Message msg = new Message();
			msg.what = 3;
			Msg01Handler.sendMessage(msg);
			
        	// Follows the same rule as fleetPlaybackQuery, but for the live page; fleetLive raises
        	// this counter.
        	if(appLiveCount>0) {
        		appLiveCount--;
        	}else {
        		//顯示結束APP
        		Message msg1 = new Message();
        		msg1.what = 1;
        		Msg01Handler.sendMessage(msg1);
        	}
        	
		} 
		
		@JavascriptInterface
        public void fleetTrackQuery() {
			Log.i("TAG","fleetTrackQuery~~");
			
			Message msg = new Message();
			msg.what = 3;
			Msg01Handler.sendMessage(msg);
			
        	if(appTrackCount>0) {
        		appTrackCount--;
        	}else {
        		//顯示結束APP
        		Message msg1 = new Message();
        		msg1.what = 1;
        		Msg01Handler.sendMessage(msg1);
        	}
		}
		
		@JavascriptInterface
        public void fleetTrackList() {
			// Raises appTrackCount, so the next fleetTrackQuery counts down instead of asking to
			// exit.
			appTrackCount++;
			Log.i("TAG","fleetTrackList~");
			
			Message msg = new Message();
			msg.what = 3;
			Msg01Handler.sendMessage(msg);
		}
		
		@JavascriptInterface
        public void fleetLive(String str) {
			Log.i("TAG","fleetLive:"+str);
			
			int ch = 1; //1~8CH
			//0~7 共8CH
			String strURL[] = {"","","","","","","",""};
			
			Message msg = new Message();
			msg.what = 3;
			Msg01Handler.sendMessage(msg);
			
			// Needs at least two parts. Each part is split on '=' and kept only when that gives
			// exactly two pieces, so a URL that itself contains '=' is dropped and its channel
			// stays empty.
			String strArray1[] = str.split("&");
			Log.i("TAG","array length:"+strArray1.length);
			
			if (strArray1.length >= 2 ) {
				
				//將URL丟到array裡
				for(int a = 0; a < strArray1.length; a++){
					// chcount is tested first because its key ends in t= and would otherwise land
					// in the t= branch.
					if (strArray1[a].indexOf("chcount=") >= 0) {
						String strCH[] = strArray1[a].split("=");
						if (strCH.length==2 ) {
							// Channel count, 1 when absent. The loop below reads strURL[0] to
							// strURL[ch-1], so the count has to stay within 1 to 8.
							ch = Integer.valueOf(strCH[1].trim());
							Log.i("TAG","CH:"+ch);
						} 
					}else if (strArray1[a].indexOf("u8=") >= 0) {
						String strCH[] = strArray1[a].split("=");
						if (strCH.length==2 && !strCH[1].trim().equals("")) { 
							strURL[7] = strCH[1].trim(); 
						} 
					}else if (strArray1[a].indexOf("u7=") >= 0) {
						String strCH[] = strArray1[a].split("=");
						if (strCH.length==2 && !strCH[1].trim().equals("")) {
							strURL[6] = strCH[1].trim();
						} 
					}else if (strArray1[a].indexOf("u6=") >= 0) {
						String strCH[] = strArray1[a].split("=");
						if (strCH.length==2 && !strCH[1].trim().equals("")) {
							strURL[5] = strCH[1].trim();
						} 
					}else if (strArray1[a].indexOf("u5=") >= 0) {
						String strCH[] = strArray1[a].split("=");
						if (strCH.length==2 && !strCH[1].trim().equals("")) {
							strURL[4] = strCH[1].trim();
						}
					}else if (strArray1[a].indexOf("u4=") >= 0) {
						String strCH[] = strArray1[a].split("=");
						if (strCH.length==2 && !strCH[1].trim().equals("")) {
							strURL[3] = strCH[1].trim();
						}
					}else if (strArray1[a].indexOf("u3=") >= 0) {
						String strCH[] = strArray1[a].split("=");
						if (strCH.length==2 && !strCH[1].trim().equals("")) {
							strURL[2] = strCH[1].trim();
						}
					}else if (strArray1[a].indexOf("u2=") >= 0) {
						String strCH[] = strArray1[a].split("=");
						if (strCH.length==2 && !strCH[1].trim().equals("")) {
							strURL[1] = strCH[1].trim();
						}
					}else if (strArray1[a].indexOf("u=") >= 0) {
						String strCH[] = strArray1[a].split("=");
						if (strCH.length==2 && !strCH[1].trim().equals("")) {
							strURL[0] = strCH[1].trim();
						}
					}else if (strArray1[a].indexOf("t=") >= 0) {
						String strCH[] = strArray1[a].split("=");
						MainActivity.deviceID = strCH[1].trim();
					}

				}
				
				//清除GPS timeout
				isTimeout = false;
				
				//清除車牌號碼顯示
				vehicleID = "";
				// Clears the previous vehicle's name and position before the live player starts.
				// The name comes back from the second matching fleetGPS report.
				isGetVehicleID = false; 
				
				//清除定位經緯度
				mLon = 0; mLat = 0; vAngle = 0; addr = "";
				
				// isLivePage makes onResume send webBack when the player returns. The raised
				// appLiveCount makes the next fleetLiveList count down instead of asking to exit.
				isLivePage= true;
				appLiveCount++;
				
				//顯示直播頁面
				Intent intent = new Intent();	    
				
				intent.setClass(MainActivity.this, PlayerActivityLive.class);
				intent.putExtra("deviceid", MainActivity.deviceID); 
				
				boolean isHls =false;
				
				// Channels go out as liveurl1 to liveurlch, and any sent URL containing m3u8 in
				// either case sets isHLS. For example, chcount=2&u=a.m3u8&u2=b gives liveurl1
				// a.m3u8, liveurl2 b and isHLS Y.
				for(int bb = 0;bb<ch;bb++){
					int cc = bb+1;
					intent.putExtra("liveurl"+cc, strURL[bb]); 
					if (strURL[bb].indexOf("m3u8") >= 0||strURL[bb].indexOf("M3U8") >= 0) {
						isHls = true;
					}
					Log.i("TAG","001 liveurl"+cc+","+strURL[bb]);
				} 
				// islive and istrack are booleans here, unlike the Y/N strings sent to
				// PlayerActivityPB, and ch is sent as a string.
				intent.putExtra("islive", true);
	    		intent.putExtra("istrack", false);
	    		intent.putExtra("ch", String.valueOf(ch));
	    		if (isHls) {
		    		intent.putExtra("isHLS", "Y");
				}else{
					intent.putExtra("isHLS", "N");
				}
	    		startActivity(intent);
				
			}//end strArray1
		}
		
		@JavascriptInterface
        public void LocatingGPS(String str) {
			Log.i("TAG","LocatingGPS:"+str);
			
			Message msg = new Message();
			msg.what = 3;
			Msg01Handler.sendMessage(msg);
			
			// Fields are read by position, not by key: lon, lat, angle, a= address, then d=
			// device, so at least five parts are needed. A malformed number makes
			// Double.parseDouble throw.
			String strArray1[] = str.split("&"); 
			if (strArray1.length >= 5 ) {
				String g = strArray1[4].replaceFirst("d=", "");
				// fleetGPS updates are taken only for MainActivity.deviceID, so the tracked
				// vehicle becomes the shown one.
				MainActivity.deviceID = g;
				MainActivity.mLon = Double.parseDouble(strArray1[0].replaceFirst("lon=", ""));
				MainActivity.mLat = Double.parseDouble(strArray1[1].replaceFirst("lat=", ""));
				MainActivity.vAngle = Double.parseDouble(strArray1[2].replaceFirst("angle=", ""));
				MainActivity.addr = strArray1[3].replaceFirst("a=", "");
					
				//have vehicle lat/lon
				if (mLon != 0 && mLat != 0){
					// The track view opens only when both coordinates are non-zero. A report with
					// 0 longitude or 0 latitude updates the fields but opens nothing.
					Intent intent = new Intent();	    
					
					intent.setClass(MainActivity.this, PlayerActivityPB.class);
					intent.putExtra("deviceid", g); 
		    		intent.putExtra("islive", "N"); 
		    		intent.putExtra("istrack", "Y"); 
		    		intent.putExtra("isPB", "N"); 
		    		intent.putExtra("isSTAY", "N");
		    		startActivity(intent);
				}
			}
		}
		
		
		@JavascriptInterface
		 public void fleetGPS(String str) {
			Log.i("TAG20230308","001 fleetGPS:fleetGPS:"+str);
			String strArray1[] = str.split("&");
			// Fields are read by position from at least seven parts: deviceid, lon, lat, angle, an
			// unread fifth part, addr and devicename. Reports for any device other than deviceID
			// are ignored.
			if (strArray1.length >= 7 && MainActivity.deviceID != null) {
				String g = strArray1[0].replaceFirst("deviceid=", "");
				if(MainActivity.deviceID.equals(g)){
					MainActivity.mLon = Double.parseDouble(strArray1[1].replaceFirst("lon=", ""));
					MainActivity.mLat = Double.parseDouble(strArray1[2].replaceFirst("lat=", ""));
					MainActivity.vAngle = Double.parseDouble(strArray1[3].replaceFirst("angle=", ""));
					MainActivity.addr = strArray1[5].replaceFirst("addr=", "");
					// The name is taken only when a matching report came earlier since the last
					// reset; the first one only sets the flag. For example, after fleetLive it is
					// the second matching report that fills vehicleID.
					if(isGetVehicleID){ 
						vehicleID = strArray1[6].replaceFirst("devicename=", "");
						Log.i("TAG20230308","Show vehicleID = "+vehicleID);
					} 
					isGetVehicleID = true;
				}
			}
	     }
		
		
		@JavascriptInterface
		 public void fleetLiveGPS(String str) {
			String strArray1[] = str.split("&");
			// Needs four parts and updates only position and heading for the current deviceID.
			// Address and name keep their earlier values.
			if (strArray1.length >= 4 && deviceID != null) {
				String g = strArray1[0].replaceFirst("deviceid=", "");
				if(MainActivity.deviceID.equals(g)){
					MainActivity.mLon = Double.parseDouble(strArray1[1].replaceFirst("lon=", ""));
					MainActivity.mLat = Double.parseDouble(strArray1[2].replaceFirst("lat=", ""));
					MainActivity.vAngle = Double.parseDouble(strArray1[3].replaceFirst("angle=", ""));
				} 
			} 
		}
		
		@JavascriptInterface
		public void fleetLoading(String str) {
			Log.i("TAG","fleetLoading:"+str);
			
			String strMessage = "";
			// Letters are checked in the order L, P, G, and P and G share one message. A string
			// with none of them still shows a spinner, with an empty message.
			if(str.indexOf("L") >= 0){
				strMessage = getResources().getText(R.string.alert_msg07).toString();
			}else if(str.indexOf("P") >= 0){
				strMessage = getResources().getText(R.string.alert_msg09).toString();
			}else if(str.indexOf("G") >= 0){
				strMessage = getResources().getText(R.string.alert_msg09).toString();
			}
			
			Message msg = new Message();
			msg.what = 2;
			msg.obj = strMessage;
			// Message 2 replaces any open spinner, so loading messages do not stack.
			Msg01Handler.sendMessage(msg);
		}
		
		@JavascriptInterface
        public void fleetTimeout() {
			Log.i("TAG","fleetTimeout~~");
			
			// Message 3 is queued before the dialog post, so on the UI thread the spinner is
			// dismissed before the timeout notice appears.
			Message msg = new Message();
			msg.what = 3;
			Msg01Handler.sendMessage(msg);
			
			// The page calls in on the WebView's bridge thread; the dialog is shown on the UI thread.
			runOnUiThread(new Runnable() { public void run() {
        	new AlertDialog.Builder(MainActivity.this)
   	 		.setTitle(R.string.alert_title01)
   	 		.setMessage(R.string.alert_msg06)
   	 		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){		
   	 			public void onClick(DialogInterface dialog, int which) { 
   	 			}					
   	 		})
   	 		.show();    
			}});
		}
		
		@JavascriptInterface
		public void fleetGetAddress(String str) {
			Log.i("TAG","fleetGetAddress :"+str);
			
			// Keys are matched by prefix in any order, and each missing key stays empty.
			String strArray1[] = str.split("&");
			if (strArray1.length >= 0) {
				String deviceID ="";        
				String lon ="";        
				String lat ="";          
				
				for(int a = 0; a < strArray1.length; a++){
					if (strArray1[a].startsWith("deviceid=")) 	{	deviceID = strArray1[a].replaceFirst("deviceid=", "");	} 
					if (strArray1[a].startsWith("lon=")) 		{	lon = strArray1[a].replaceFirst("lon=", "");			}
					if (strArray1[a].startsWith("lat=")) 		{	lat = strArray1[a].replaceFirst("lat=", "");			}
				}
				
				// The geocoder lookup runs here on the bridge thread, off the UI thread. The
				// result returns through message 4 because WebView calls must be made on the UI
				// thread.
				if (deviceID != null && !deviceID.equals("")&& lat != null && !lat.equals("") && lon != null && !lon.equals("")) {
					
					//進行經緯度轉換地址資料
					String strAddress = Util.convertLatLngToAddressForGeoCoder(lat, lon, MainActivity.this);
		    	   	Log.i("TAG","fleetGetAddress 001:"+strAddress);
		    	   	
		    	   	// A null or empty address sends nothing, so the page keeps whatever address it
		    	   	// showed before.
		    	   	if (strAddress != null && !strAddress.equals("")) {
		    	   		String[] array = {deviceID,strAddress,lat,lon};
		    	   		
		    	   		Message msg = new Message();
		    			msg.what = 4;
		    			msg.obj = array;
		    			Msg01Handler.sendMessage(msg);
					}
		    	}
			}
		}
		
		@JavascriptInterface
        public void toast(String message) {
			Log.i("TAG","toast:"+message);
			
			Message msg = new Message();
			msg.what = 3;
			Msg01Handler.sendMessage(msg);
			
			runOnUiThread(new Runnable() { public void run() {
        	new AlertDialog.Builder(MainActivity.this)
   	 		.setTitle(R.string.alert_title01)
   	 		.setMessage(message)
   	 		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){		
   	 			public void onClick(DialogInterface dialog, int which) { 
   	 			}					
   	 		})
   	 		.show();    
			}});
			
		}
		
		@JavascriptInterface
		public void TraeckList(String str) {
			// ProcessGPSData replaces stop_Data and GPS_Data on each call, so the lists hold only
			// the latest track.
			ProcessGPSData(str);
			
			Log.i("TAG","stop_Data:"+stop_Data.size()+",GPS_Data:"+GPS_Data.size());

			Message msg = new Message();
			msg.what = 3;
			Msg01Handler.sendMessage(msg);
			
			// stop_Data is non-empty once any point was kept, because the first kept point always
			// produces a start marker. A track with no valid point opens nothing.
			if (stop_Data != null && stop_Data.size() > 0) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, PlayerActivityPB.class);
				//Global data
				Util.stop_Data = null;
				Util.GPS_Data = null;
				Util.stop_Data = stop_Data;
				Util.GPS_Data = GPS_Data;

				Bundle bundle = new Bundle();
				bundle.putString("deviceid", Stay_deviceID);
				bundle.putString("islive", "N");
				bundle.putString("istrack", "Y");
				bundle.putString("isPB", "N");
				// isSTAY is put on the intent directly, and putExtras then merges in the bundle's
				// strings.
				intent.putExtra("isSTAY", "Y");
				intent.putExtras(bundle);
				MainActivity.this.startActivity(intent);
			}
			
		}
		
	}
	
	 @SuppressLint("SimpleDateFormat")
	 private void ProcessGPSData(String str) {
		// Reads the text between the first psinfo= and any later one as a JSON array. Without the
		// marker, index 1 throws, the catch logs it, and both lists stay empty.
		String strArray1[] = str.split("psinfo="); 
		
		stop_Data = new ArrayList<HashMap<String, String>>();
		GPS_Data = new ArrayList<HashMap<String, String>>();
		
		SimpleDateFormat sdf = new SimpleDateFormat();
    	final String FORMAT = "yyyyMMddHHmmss";
    	
    	sdf.applyPattern(FORMAT);
    	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));//讓取的日期是都是零區的時間不會因為手機時區不同而跑掉
    	
    	try {   	  		
    		JSONArray jsonArray = new JSONArray(strArray1[1]);
    		Log.i("TAG","jsonArray:"+jsonArray.length());
    		for (int x = 0; x < jsonArray.length(); x++) {  
    			JSONObject oj = jsonArray.getJSONObject(x);
    			
    			// get throws on a missing key, and the String casts throw on other value types.
    			// Either ends the whole parse in the catch, leaving the lists as far as they were
    			// filled.
    			String vs = (String) oj.get("GPS");
    			if (vs != null && !vs.equals("")) {
    				HashMap<String, String> map = new HashMap<String, String>();
    				map.put("VEHICLE_NUMBER", (String) oj.get("VEHICLE_NUMBER"));  
    				map.put("GPS_DATE_TIME", (String) oj.get("GPS_DATE_TIME")); 
    				map.put("LNG", (String) oj.get("LNG")); 
    				map.put("LAT", (String) oj.get("LAT")); 
    				map.put("GPS_ADDRESS", (String) oj.get("GPS_ADDRESS"));
    				map.put("DEVICE_ID", (String) oj.get("DEVICE_ID")); 
    				map.put("GPS", (String) oj.get("GPS")); 
    				map.put("SPEED", (String) oj.get("SPEED"));  
    				Stay_deviceID = (String) oj.get("VEHICLE_NUMBER");
    				String gps[] =vs.split(",");
    				// Only GPS texts with exactly thirteen comma-separated fields are kept; all
    				// others are dropped entirely.
    				if (gps.length == 13) {
    					//第7項為速度
    					String speed = gps[7];
        				int spp =0;
        				try {   	  		
        					// The JSON SPEED is replaced by field 7 times 1.85, rounded. For
        					// example, 10 gives 18.5, which rounds to 19, and an unparsable value
        					// gives 0.
        					spp = Math.round(Float.valueOf(speed)*1.85f);
    		        	
    		        	} catch (Exception e2) {
    		        		spp =0;
    		        	}
        			
        				map.put("SPEED", String.valueOf(spp));  
        				
        				// GPS_DATE_TIME is read as UTC yyyyMMddHHmmss and stored as epoch
        				// milliseconds, e.g. 19700101000100 gives 60000. A parse failure throws
        				// and ends the whole parse.
        				long fileDate = sdf.parse((String) oj.get("GPS_DATE_TIME")).getTime();
	    			    map.put("GMT_TIME", String.valueOf(fileDate));
	    			    GPS_Data.add(map);
    					
    				}
    			}
    			
    		}
		
    		
    		
    		//--------------------------------------------------------------------------
    		long stop_Sec =180 * 1000;
	    	// Thresholds: a gap of over 180 s between points is a stop. Speed below 10 opens a
	    	// low-speed spell, which becomes a stay if it lasts over 600 s before speed reaches
	    	// 20.
	    	int STAY = 10;
	    	long m_StayTIME =600 * 1000;
	    	
	        if (GPS_Data.size()>0) {
	        	
	        	long prevTime =0;	//上一筆時間
	        	long lowSpeedTime =0;	//低速開始時間
	        	long lowSpeedIndex =0;	//低速開始的資料索引
	        	
				// NUM numbers the markers from 1 in the order they are added.
				int stopNum =1;
	        	
	        	for (int a=0; a < GPS_Data.size(); a++){
	     		 	HashMap<String, String> gpsD = GPS_Data.get(a);
	     		 	long tT = Long.valueOf(gpsD.get("GMT_TIME"));
	     		 	int spp = Integer.valueOf(gpsD.get("SPEED"));
	     		 	if (a == 0) {
	     		 		//起點
	     		 		HashMap<String, String> newData = new HashMap<String, String>();
	     		 		newData.put("TYPE", "0");
	     		 		newData.put("NUM", String.valueOf(stopNum));
	     		 		stopNum++;
	     		 		newData.put("VEHICLE_NUMBER", gpsD.get("VEHICLE_NUMBER"));
	     		 		newData.put("GPS_DATE_TIME", gpsD.get("GPS_DATE_TIME"));
	     		 		newData.put("LNG", gpsD.get("LNG"));
	     		 		newData.put("LAT", gpsD.get("LAT"));
	     		 		newData.put("GPS_ADDRESS", gpsD.get("GPS_ADDRESS"));
	     		 		newData.put("DEVICE_ID", gpsD.get("DEVICE_ID"));
	     		 		newData.put("GPS", gpsD.get("GPS"));
	     		 		newData.put("SPEED", gpsD.get("SPEED"));
	     		 		newData.put("GMT_TIME", gpsD.get("GMT_TIME"));
	     		 		newData.put("STAY_TIME", "0");
	     		 		stop_Data.add(newData);
	     		 		Log.i("TAG","stop_Data 01");
	     		 	}else{
	     		 		//與上一筆間隔過久，視為停留
	     		 		long diffTime =tT-prevTime;
	     		 		// A gap marker, TYPE 1, copies the earlier point of the pair and stores
	     		 		// the gap. For example, points at 100 s and 400 s give STAY_TIME 300000.
	     		 		// It also drops any open low-speed spell.
	     		 		if (diffTime > stop_Sec) {
	     		 			HashMap<String, String> V = GPS_Data.get(a-1);
	     		 			HashMap<String, String> newData = new HashMap<String, String>();
	     		 			newData.put("TYPE", "1");
	     		 			newData.put("NUM", String.valueOf(stopNum));
	     		 			stopNum++;
	     		 			newData.put("VEHICLE_NUMBER", V.get("VEHICLE_NUMBER"));
	     		 			newData.put("GPS_DATE_TIME", V.get("GPS_DATE_TIME"));
	     		 			newData.put("LNG", V.get("LNG"));
	     		 			newData.put("LAT", V.get("LAT"));
	     		 			newData.put("GPS_ADDRESS", V.get("GPS_ADDRESS"));
	     		 			newData.put("DEVICE_ID", V.get("DEVICE_ID"));
	     		 			newData.put("GPS", V.get("GPS"));
	     		 			newData.put("SPEED", V.get("SPEED"));
	     		 			newData.put("GMT_TIME", V.get("GMT_TIME"));
	     		 			newData.put("STAY_TIME", String.valueOf(diffTime));
	     		 			stop_Data.add(newData);
	     		 			Log.i("TAG","stop_Data 02");
	     		 			lowSpeedTime =0;
	     		 			lowSpeedIndex =0;
	     		 		}
	     		 	}
	     		 	
	     		 	// A low-speed spell opens at the first point below 10 while none is open,
	     		 	// where lowSpeedTime 0 means "no spell". Speeds from 10 to 19 neither open nor
	     		 	// close a spell. Only a speed of 20 or more closes it, even when the spell was
	     		 	// too short to record.
	     		 	if (spp < STAY && lowSpeedTime==0) {
	     		 		lowSpeedTime =tT;
	     		 		lowSpeedIndex =a;
	     		 	}else{
	     		 		//恢復行駛時，低速時間過久視為停留
	     		 		if (spp >= 20) {
		     		 		if (lowSpeedTime > 0) {
		     		 			long sT = tT - lowSpeedTime;
		     		 			// A stay marker, TYPE 2, copies the point that opened the spell.
		     		 			// For example, speeds 5 at 1000 s, 12 at 1300 s and 25 at 1700 s
		     		 			// give STAY_TIME 700000.
		     		 			if (sT > m_StayTIME) {
		     		 				HashMap<String, String> V = GPS_Data.get((int) lowSpeedIndex);
		     		 				HashMap<String, String> newData = new HashMap<String, String>();
		     		 				newData.put("TYPE", "2");
		     		 				newData.put("NUM", String.valueOf(stopNum));
		     		 				stopNum++;
		     		 				newData.put("VEHICLE_NUMBER", V.get("VEHICLE_NUMBER"));
		     		 				newData.put("GPS_DATE_TIME", V.get("GPS_DATE_TIME"));
		     		 				newData.put("LNG", V.get("LNG"));
		     		 				newData.put("LAT", V.get("LAT"));
		     		 				newData.put("GPS_ADDRESS", V.get("GPS_ADDRESS"));
		     		 				newData.put("DEVICE_ID", V.get("DEVICE_ID"));
		     		 				newData.put("GPS", V.get("GPS"));
		     		 				newData.put("SPEED", V.get("SPEED"));
		     		 				newData.put("GMT_TIME", V.get("GMT_TIME"));
		     		 				newData.put("STAY_TIME", String.valueOf(sT));
		     		 				Log.i("TAG","stop_Data 03");
		     		 				stop_Data.add(newData);
		     		 			}
		     		 		}
		     		 		
		     		 		lowSpeedTime =0;
		     		 		lowSpeedIndex =0;
		     		 	}
	     		 	}
	     		 	
	     		 	// prevTime is updated after both checks, so the gap test always compares
	     		 	// consecutive points.
	     		 	prevTime =tT;
	     	}
	     		 		
	     	//終點
	     	if (GPS_Data.size()>1) {
		     	// The end marker, TYPE 9, copies the last point and is added only when there are
		     	// two or more points. It takes the next NUM without raising stopNum.
		     	HashMap<String, String> GX = GPS_Data.get(GPS_Data.size()-1);
 			    	
  			    HashMap<String, String> newData = new HashMap<String, String>();
  			    newData.put("TYPE", "9");
  			    newData.put("NUM", String.valueOf(stopNum));
 			    	
  			    newData.put("VEHICLE_NUMBER", GX.get("VEHICLE_NUMBER"));
  			    newData.put("GPS_DATE_TIME", GX.get("GPS_DATE_TIME"));
  			    newData.put("LNG", GX.get("LNG"));
  			    newData.put("LAT", GX.get("LAT"));
  			    newData.put("GPS_ADDRESS", GX.get("GPS_ADDRESS"));
  			    newData.put("DEVICE_ID", GX.get("DEVICE_ID"));
  			    newData.put("GPS", GX.get("GPS"));
  			    newData.put("SPEED", GX.get("SPEED"));
  			    newData.put("GMT_TIME", GX.get("GMT_TIME"));
  			    newData.put("STAY_TIME", "0");
  			    Log.i("TAG","stop_Data 04");
  			    stop_Data.add(newData);
		     	 		
		    }
	     	
	     }
	     	
		       	
	     //--------------------------------------------------------------------------
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    		Log.e("TAG",e.getMessage());
    	}
    	
	} 
	
	/**
	 * Built on the main thread along with the activity, so handleMessage runs on the UI thread.
	 * Codes: 1 exit prompt, 2 replace the spinner with the msg.obj text, 3 dismiss the spinner, 4
	 * send a geocoded address to the page, 5 dismiss the spinner and show a notice.
	 */
	private Handler Msg01Handler = new Handler(){
    	public void handleMessage(Message msg){
    		super.handleMessage(msg);
    		
    		switch(msg.what){
    			case 1:{
    				//顯示結束APP
    				new AlertDialog.Builder(MainActivity.this)
   	     			.setTitle(R.string.alert_title01)
   	     			.setMessage(R.string.alert_msg05)
   	     			.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener(){		
   	     				public void onClick(DialogInterface dialog, int which) { 
   	     				}					
   	     			})
   	     			.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener(){		
   	     				public void onClick(DialogInterface dialog, int which) {			
   	     					MainActivity.this.finish();
   	     				}					
   	     			})
   	     			.show();
    			}
    			break;	
    			
    			case 2:{
    				String strMessage =(String)msg.obj;
					if(progdialog != null) {
						progdialog.dismiss();
						progdialog = null;
					}
					
					progdialog = new ProgressDialog(MainActivity.this);
					progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progdialog.setMessage(strMessage);
					progdialog.setCanceledOnTouchOutside(false);
					progdialog.show();
					
					
    			}
    			break;	
    			
    			case 3:{
					if(progdialog != null) {
						progdialog.dismiss();
						progdialog = null;
					}
    			}
    			break;	
    			
    			case 4:{
    				String[] strArray = (String[]) msg.obj;
					// Expects the four-element array built by fleetGetAddress; anything else is
					// ignored.
					if (strArray != null && strArray.length == 4) {
						
						//strArray[0] =deviceID
			    		//strArray[1] =Address
			    		//strArray[2] =lat
			    		//strArray[3] =lon
						
						JS_setWebAddress(strArray[0],strArray[1],strArray[2],strArray[3]);
						Log.i("TAG","Handler 4:"+strArray[0]+","+strArray[1]+","+strArray[2]+",'"+strArray[3]);
					}
    			}
    			break;	
    			
    			// The spinner is dismissed before the notice is shown, so the two never stay up
    			// together.
    			case 5:{
    				if(progdialog != null) {
						progdialog.dismiss();
						progdialog = null;
					}
					new AlertDialog.Builder(MainActivity.this)
   	     			.setTitle(R.string.alert_title01)
   	     			.setMessage(R.string.alert_msg13)
   	     			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){		
   	     				public void onClick(DialogInterface dialog, int which) { 
   	     				}					
   	     			})
   	     			.show();
    			}
    			break;	
    			
    			default:break;
    		}
        	
    		
    	}
     };
     
}
