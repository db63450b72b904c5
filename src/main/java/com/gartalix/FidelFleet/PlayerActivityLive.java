/*
 * Shows a live-video tab beside a map that follows one vehicle's reported position. onCreate reads
 * the device id, channel count, HLS flag and up to eight live URLs from the intent extras, and
 * exposes them through public getters. From onResume until onPause, a repeating handler task polls
 * position, heading, name and address from MainActivity's static fields every three seconds. It
 * resolves the address on a worker thread, posts it to Msg01Handler for tvAddress, and then
 * redraws the marker, start point and trail on the UI thread. Points collect across polls, so the
 * trail keeps growing while the activity stays open.
 */
package com.gartalix.FidelFleet;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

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
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerActivityLive extends FragmentActivity implements OnMapReadyCallback {
	Button btnBack = null;
	TextView tvPlayTitle = null,tvAddress=null;
	GoogleMap gMap;
	TimerTask mGetGPSReconnectTask = null;
	Timer mGetGPSReconnectTimer = null;
	String strGPS;
	ProgressDialog pDialogGetGPS;
	int posX, posY;
	double pX, pY,vAngle;
	double mX = 0.0, mY = 0.0;
	LatLng mPos;
	List<LatLng> path;
	ArrayList<LatLng> points;
	MarkerOptions marker, sMarker;
	LatLng start;
	int Gindex = 0,isVehicle;
	Boolean isLive = true, isTrack = false;
	/**
	 * Eight URL slots, all set to "" in onCreate before the extras fill the first ch of them.
	 */
	String[] url = new String[8];
	String ch = "",deviceID="",vName;
	int singleCH = 0;
	String pburl = "",addr="";
	boolean[] isPlaying = new boolean[] { false, false, false, false };
	Handler handler = new Handler();
	GetVideoThread[] gv = new GetVideoThread[9];
	FragmentTabHost tabHost = null;
	boolean isHLS = false;
	boolean isPlayServiceNotMatch = false;
	DataTransferActivity dataTrans;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.activity_player);
		Bundle extra = getIntent().getExtras();
		deviceID = extra.getString("deviceid");
		ch = extra.getString("ch");
		
		Log.i("TAG","ch:"+ch);
		String isGetHLS =extra.getString("isHLS");
		// Only "Y", in any letter case, turns HLS on; any other value turns it off.
		if(isGetHLS.equalsIgnoreCase("Y")){
			isHLS=true;
		}else{
			isHLS=false;
		}
		for(int f=0;f<8;f++){
			url[f]="";
		}
		// Extras liveurl1..liveurlN fill url[0..N-1]; for example, ch "4" fills url[0] to url[3].
		// An index past 7 throws inside the try, and that channel is skipped.
		for(int f=0;f<Integer.valueOf(ch).intValue();f++){
			try{
				url[f]=extra.getString("liveurl"+String.valueOf(f+1));
			}catch(Exception ex){}
		}
		tvPlayTitle = findViewById(R.id.tvPlayTitle);
		tvAddress = findViewById(R.id.tvAddress);
		btnBack = findViewById(R.id.btnBack);
		tabHost = findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        // One tab with an empty tag and indicator hosts LiveFragment4.
        tabHost.addTab(tabHost.newTabSpec("").setIndicator("")
                ,LiveFragment4.class, null);
		buttonSetting();

		tvPlayTitle.setText(this.getResources().getText(R.string.live_monitor).toString());
		points = new ArrayList<LatLng>();
		points.clear();
		path = new ArrayList<LatLng>();
		path.clear();
		// gMap stays null until onMapReady runs, so a redraw before then throws inside getTrackGPS
		// and is only logged.
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview);
		mapFragment.getMapAsync(this);
		int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

		// The result is kept so that onResume can ask the user to install or update Play Services.
		if(code!= ConnectionResult.SUCCESS) {
			isPlayServiceNotMatch=true;
		}
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
		    @Override
		    public void onTabChanged(String s) {
		        // Every tab title is reset to white, then the current tab's title is set to black.
		        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
		            TextView tv = tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
		            tv.setTextColor(Color.WHITE);
		        }
		        TextView tv = tabHost.getCurrentTabView().findViewById(android.R.id.title);
		        tv.setTextColor(Color.BLACK);
		    }
		});
		tabHost.setCurrentTab(0);
		// The same colours are applied directly for the first tab, because it became current
		// before the listener was attached.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            TextView tv = tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(Color.WHITE);
        }
            TextView tv = tabHost.getCurrentTabView().findViewById(android.R.id.title);
            tv.setTextColor(Color.BLACK);
	}
	public boolean getisHLS() {
		return isHLS;
	}
	public String getDeviceID(){
		return deviceID;
	}
	public String getCH(){
		return ch;
	}
	public String[] getURL(){
		return url;
	}
	@Override
	protected void onPause() {
		// This stops further polls, but a checkLive thread that has already started still finishes
		// and can still post to the handler and the UI.
		handler.removeCallbacks(runnable);
		super.onPause();
	}
	@Override
	protected void onResume() {
		
		super.onResume();
		// The first poll runs after one second; after that, runnable reposts itself every three
		// seconds.
		handler.postDelayed(runnable, 1000);	
		
		if(isPlayServiceNotMatch) {
			GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
		}
		
	}
	@Override
	public void onMapReady(GoogleMap map) {
		// Zoom is set to 16 only once; later moveCamera calls keep the current zoom.
		gMap=map;
		if (gMap != null) {
			CameraUpdate zoom = CameraUpdateFactory.zoomTo(16);
			gMap.animateCamera(zoom);
		}
		
	}
	
	// Shows the looked-up address in tvAddress
	@SuppressLint("HandlerLeak")
	private Handler Msg01Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				String data = (String) msg.obj;
				tvAddress.setText(data);
			}
		}
	};

	
	@Override
	protected void onDestroy() {
		
		if (pDialogGetGPS != null)
			pDialogGetGPS.dismiss();
		
		stopGetGPS();
		super.onDestroy();
	}
	
	/**
	 * Each field is cancelled and then nulled, so a second call does nothing.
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
	
	
	private void buttonSetting() {
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	
	}
	/**
	 * Scheduled on the main thread, since handler was built with the activity; the geocoder lookups
	 * and sleeps in checkLive run on a worker thread, and its results go back through
	 * Msg01Handler and runOnUiThread.
	 */
	private Runnable runnable = new Runnable() {
		@Override
        public void run() {
			// A new thread starts on every tick, and the next tick is scheduled without waiting
			// for it. A lookup that needs all its retries takes at least 1.5 s of sleep plus four
			// geocoder calls, so checks can overlap if lookups are slow.
			new Thread(new Runnable() { public void run() { checkLive(); } }).start();
			handler.postDelayed(this, 3000);  
        }  
		private void checkLive() {
			// A zero longitude or latitude counts as no fix: only a log line is written, and
			// neither the address nor the map changes.
			if (MainActivity.mLon != 0 && MainActivity.mLat != 0){
				mX = MainActivity.mLon;
				mY = MainActivity.mLat;
				vName=MainActivity.vehicleID;
				vAngle=MainActivity.vAngle;
				addr=MainActivity.addr;
				 String nowAddress="";
			Log.i("TAG20230308","checkLive 003:"+mX+","+mY+","+MainActivity.addr+"  vName ="+vName);
			if (mX != 0 && mY != 0){
				nowAddress = Util.convertLatLngToAddressForGeoCoder(String.valueOf(mX), String.valueOf(mY),PlayerActivityLive.this);
				// retry the lookup up to three times
				if(nowAddress.equals("")){
					for(int c=0;c<3;c++){
						if(nowAddress.equals(""))	{
							try{
								Thread.sleep(500);
							}catch(Exception ex){}
							
							nowAddress = Util.convertLatLngToAddressForGeoCoder(String.valueOf(mX), String.valueOf(mY),PlayerActivityLive.this);
						}else{
							break;
						}
					}
				}
				
			}
			Log.i("TAG","checkLive 004:"+mX+","+mY+","+nowAddress);
			Message msg = new Message();  
			msg.what = 1;
			// If every lookup came back empty, the address that MainActivity supplied is shown
			// instead.
			if(nowAddress.equals("")) 
				msg.obj = addr; 
			else	
				msg.obj = nowAddress;
			Msg01Handler.sendMessage(msg);
			// The map is redrawn only after a valid fix, and after the address message has been
			// queued.
			getTrackGPS();
		}else
			Log.i("TAG","checkLive 002");
	}
	};
	
	private void getTrackGPS() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (pDialogGetGPS != null)
						pDialogGetGPS.dismiss();
					// The current position is added to both lists on every poll, even when it
					// hasn't moved, so both lists grow by one each time.
					mPos =new LatLng(mX, mY);
					points.add(mPos);
					path.add(mPos);
					
					gMap.moveCamera(CameraUpdateFactory.newLatLng(mPos));
					
					
					
					marker = new MarkerOptions();
					marker.position(mPos);
					marker.title(addr);
					marker.anchor(0.5f, 0.5f);
					marker.draggable(false);
					marker.visible(true);
	
					// pick the arrow icon matching the heading
					if ((348.78 <= vAngle) || (0 <= vAngle && vAngle < 11.27)) {
						marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a1));
					} else if (11.27 <= vAngle && vAngle < 33.78) {
						marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a2));
					} else if (33.78 <= vAngle && vAngle < 56.28) {
						marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a3));
					} else if (56.28 <= vAngle && vAngle < 78.78) {
						marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a4));
					} else if (78.78 <= vAngle && vAngle < 101.28) {
						marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a5));
					} else if (101.28 <= vAngle && vAngle < 123.78) {
						marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a6));
					} else if (123.78 <= vAngle && vAngle < 146.28) {
						marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a7));
					} else if (146.28 <= vAngle && vAngle < 168.78) {
						marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a8));
					} else if (168.78 <= vAngle && vAngle < 191.28) {
						marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a9));
					} else if (191.28 <= vAngle && vAngle < 213.78) {
						marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a10));
					} else if (213.78 <= vAngle && vAngle < 236.28) {
						marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a11));
					} else if (236.28 <= vAngle && vAngle < 258.78) {
						marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a12));
					} else if (258.78 <= vAngle && vAngle < 281.28) {
						marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a13));
					} else if (281.28 <= vAngle && vAngle < 303.78) {
						marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a14));
					} else if (303.78 <= vAngle && vAngle < 326.28) {
						marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a15));
					} else if (326.28 <= vAngle && vAngle < 348.78) {
						marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a16));
					}
				
					// points always holds at least the entry just added, so the whole map is
					// cleared and redrawn on every poll.
					if (points.size() > 0) {
						gMap.clear();
					}
					// A non-empty vehicle name replaces the address as the marker title.
					if(vName!=null && !vName.equals(""))
						marker.title(vName);
					gMap.addMarker(marker);
					

					MarkerOptions options2 = new MarkerOptions();
					// The first position ever recorded stays fixed as the red "Start" marker.
					start = points.get(0);
					options2.position(start);
					options2.title("Start");
					options2.visible(true);
					options2.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
					gMap.addMarker(options2);
					
					// One red polyline through all points is added for each entry in path. Because
					// both lists grow together, after n polls the map holds n identical lines
					// drawn over each other.
					for (int i = 0; i < path.size(); i++) {
						PolylineOptions options = new PolylineOptions();
						options.addAll(points);
						options.color(Color.RED);
						
						Polyline polyline = gMap.addPolyline(options);
						
						polyline.setWidth(8);
					}
				} catch (Exception ex) {
					// Any failure during drawing, such as gMap still being null, is logged, and
					// that poll's redraw is skipped.
					ex.printStackTrace();
					Log.i("MAP Error", ex.getMessage());
				}
			}
		});
	}
}
