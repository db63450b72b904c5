/*
 * Shows up to eight live camera channels four at a time in a two-by-two grid, either as HLS
 * streams in VideoViews or as bitmaps drawn into ImageViews. onResume starts a keepAliveThread
 * that is given Msg01Handler, and a what-1 message carrying an address array fills URL, picks the
 * HLS or H264 mode, lays the views out once through setUI and starts the current page with
 * StartVideo. Page 1 covers URL indices 0–3 (channels 1–4) and page 2 covers indices 4–7 (channels
 * 5–8). A horizontal swipe runs StopVideo and then StartVideo for the other page, and taps enlarge
 * a single window or restore the grid. The public methods refreshImage, setTextViewGONE and
 * setTextViewVisible post their work through runOnUiThread, so they can be called from other
 * threads, such as the GetVideoThread workers that are handed this fragment.
 */
package com.gartalix.FidelFleet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.util.Date;

public class LiveFragment4 extends Fragment {
	
	/**
	 * Image views for windows 1 to 4 in order; in H264 mode they fill their cells and show the
	 * bitmaps passed to refreshImage.
	 */
	private ImageView iv01 = null;
	private ImageView iv02 = null;
	private ImageView iv03 = null;
	private ImageView iv04 = null;
	
	/**
	 * Video views for windows 1 to 4; in HLS mode they fill their cells and play the stream URIs.
	 */
	private VideoView vv01 = null;
	private VideoView vv02 = null;
	private VideoView vv03 = null;
	private VideoView vv04 = null;
	
	/**
	 * Judging by which containers each enlarge step collapses, llP01 holds windows 1 and 2 and
	 * llP02 holds windows 3 and 4.
	 */
	private LinearLayout llP01 = null;
	private LinearLayout llP02 = null;
	
	/**
	 * Cell containers for windows 1 to 4; an enlarged window collapses its row neighbour's cell
	 * and the other row.
	 */
	private LinearLayout llP101 = null;
	private LinearLayout llP201 = null;
	private LinearLayout llP301 = null;
	private LinearLayout llP401 = null;
	
	private LinearLayout llA01 = null;
	private LinearLayout llA02 = null;
	
	/**
	 * Overlay text for each window, set to alert_msg07 while connecting and cleared once the
	 * stream is prepared or stopped.
	 */
	private TextView tvConnect01 = null;
	private TextView tvConnect02 = null;
	private TextView tvConnect03 = null;
	private TextView tvConnect04 = null;
	
	/**
	 * Channel count taken from the host activity; onResume parses it with Integer.valueOf, so it
	 * must hold a decimal integer.
	 */
	private String CH = "";
	
	/**
	 * Stream address per channel, where index i is channel i+1; an empty string means no stream,
	 * and H264 entries must be "host:port".
	 */
	private String[] URL = new String[8];
	
	/**
	 * 0 while the full grid is shown, otherwise the number (1 to 4) of the enlarged window; swipes
	 * only switch pages when this is 0.
	 */
	int singleCH = 0;
	/**
	 * One worker per window slot; the same slot is reused for channel n and n+4 when the page
	 * changes.
	 */
	private GetVideoThread[] gv = new GetVideoThread[4];
	String deviceID = "";
	
	
	/**
	 * Raw screen X positions of the last ACTION_DOWN and ACTION_UP, compared to detect a swipe.
	 */
	float downX = -1;
	float upX = -1;
	
	/**
	 * Set by a one-finger ACTION_MOVE and cleared by a multi-finger move or after every ACTION_UP,
	 * so only single-finger drags count as swipes.
	 */
	boolean move = false;
	
	/**
	 * Current page: 1 for URL indices 0–3, 2 for indices 4–7.
	 */
	int page = 1;
	
	/**
	 * Window last tapped (1 to 4), reset to -1 in onActivityCreated until the first tap.
	 */
	int playAudioCH = 1;
	
	/**
	 * Stream mode flags. Once set they stay set, and where both are true every branch checks isHLS
	 * first.
	 */
	boolean isHLS = false;
	boolean isH264 = false;
	
	keepAliveThread KAT = null;
	
	/**
	 * Makes setUI run only once per resume, on the first non-empty address.
	 */
	boolean isFirst = true;
	
	/**
	 * Per-window flag that StartVideo checks before starting a window, so repeated address
	 * messages do not restart one that is already playing.
	 */
	boolean[] WIN_IS_Play = new boolean[4];
	/**
	 * Time of the last tap per window, in ms. Example: taps at 1000 and 1250 are 250 apart, which
	 * is below 300, so the second tap toggles enlarge. The initial 0 makes a first tap never
	 * count.
	 */
	long[] onClickTime = new long[4];
	final long onClickTimeDiff = 300;	//ms
	/**
	 * True between onPause and onResume; StartVideo reads it so that no worker thread starts while
	 * paused.
	 */
	boolean isPause = false;
	
	@SuppressLint("HandlerLeak")
	private Handler Msg01Handler = new Handler()
	{
		// Receives messages on the main thread. A what-1 message must carry a String[] in obj, or
		// the cast throws.
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			
			if (msg.what == 1)
			{
				String[] addresses = (String[])msg.obj;
						
				if (addresses != null)
				{
						
					// Addresses are copied by position, so addresses[i] becomes channel i+1. URL
					// holds eight entries, so a longer array would throw, and a shorter one leaves
					// the later entries as they were.
					for (int i = 0; i < addresses.length; i++)
					{
						URL[i] = addresses[i];
						
						if (URL[i] != null && !URL[i].equals(""))
						{
							// The mode is chosen per entry: "m3u8" in lower or upper case sets
							// isHLS, and any other non-empty value sets isH264. A mixed-case
							// spelling falls to the H264 side.
							if (URL[i].indexOf("m3u8") >= 0 || URL[i].indexOf("M3U8") >= 0)
							{
								isHLS = true;
								
								if (isFirst)
								{
									isFirst = false;
									// Only the first non-empty entry triggers setUI, so the layout
									// follows whichever mode that entry set.
									setUI();	
								}	
							}
							else
							{
								isH264 = true;
								
								if (isFirst)
								{
									isFirst = false;
									setUI();	
								}
							}
						}
					}
					
					// Restarts the visible page on every message. Windows already marked in
					// WIN_IS_Play are skipped, so only newly filled windows start.
					if (page == 1)
					{
						StartVideo(0);
					}
					else
					{
						StartVideo(4);
					}
					
				}
			}
		}
		
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The host must be a PlayerActivityLive, or this cast throws ClassCastException.
		PlayerActivityLive liveActivity = (PlayerActivityLive)activity;
		CH = liveActivity.getCH();
		deviceID = liveActivity.getDeviceID();
		
		
		// Clears the play flags and tap times, so a reattached fragment starts with no window
		// playing and no pending double tap.
		for (int i = 0; i < 4; i++)
		{
			WIN_IS_Play[i] = false;
			onClickTime[i] = 0;
		}
		
		for (int i = 0; i < 8; i++)
		{
			// Empty strings, not nulls, mark channels without an address until the handler fills
			// them.
			URL[i] = "";
		}			
		
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_live_4, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // These lookups must come before buttonSetting, which attaches listeners to every view
        // found here.
        iv01 = getView().findViewById(R.id.iv01);
        iv02 = getView().findViewById(R.id.iv02);
        iv03 = getView().findViewById(R.id.iv03);
        iv04 = getView().findViewById(R.id.iv04);
        
        vv01 = getView().findViewById(R.id.vv01);
        vv02 = getView().findViewById(R.id.vv02);
        vv03 = getView().findViewById(R.id.vv03);
        vv04 = getView().findViewById(R.id.vv04);
		
        llA01 = getView().findViewById(R.id.llA01);
        llA02 = getView().findViewById(R.id.llA02);
        
        llP01 = getView().findViewById(R.id.llP01);
        llP02 = getView().findViewById(R.id.llP02);
        
        llP101 = getView().findViewById(R.id.llP101);
        llP201 = getView().findViewById(R.id.llP201);
        llP301 = getView().findViewById(R.id.llP301);
        llP401 = getView().findViewById(R.id.llP401);
        
        tvConnect01 = getView().findViewById(R.id.tvConnect01);
        tvConnect02 = getView().findViewById(R.id.tvConnect02);
        tvConnect03 = getView().findViewById(R.id.tvConnect03);
        tvConnect04 = getView().findViewById(R.id.tvConnect04);
        
        playAudioCH = -1;
        
        buttonSetting();
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		// Set before anything else, so a StartVideo call that reaches the H264 branch after this
		// point leaves its windows unmarked and starts no thread.
		isPause = true;
		
		StopVideo();
		
		// Stops the keep-alive thread through its running flag, waits 10 ms, interrupts it and
		// drops it so onResume creates a fresh one. The catch absorbs a null KAT and an
		// interrupted sleep.
		try
		{
			KAT.setRunning(false);
			Thread.sleep(10);
			KAT.interrupt();
			KAT = null;
		}catch (Exception ex){}
		
		Log.i("TAG", "LiveFragment4 onPause");
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		isPause = false;
		
		Log.i("TAG", "LiveFragment4 onResume");
		
		// Shows the connecting text on the first CH windows; values above 4 only loop further
		// without touching any view. A non-numeric CH throws NumberFormatException here.
		for (int i = 0; i < (Integer.valueOf(CH).intValue()); i++)
		{
			if (i == 0)
			{
				tvConnect01.setVisibility(View.VISIBLE);
				tvConnect01.setText(getResources().getText(R.string.alert_msg07).toString());
			}
			else if (i == 1)
			{
				tvConnect02.setVisibility(View.VISIBLE);
				tvConnect02.setText(getResources().getText(R.string.alert_msg07).toString());
			}
			else if (i == 2)
			{
				tvConnect03.setVisibility(View.VISIBLE);
				tvConnect03.setText(getResources().getText(R.string.alert_msg07).toString());
			}
			else if (i == 3)
			{
				tvConnect04.setVisibility(View.VISIBLE);
				tvConnect04.setText(getResources().getText(R.string.alert_msg07).toString());
			}
		}
		
		// Re-arms setUI for the first address message after this resume.
		isFirst = true;
		
		KAT = new keepAliveThread(deviceID, Msg01Handler);
		KAT.start();
	}
	
	private void buttonSetting()
	{
		// These click listeners act in H264 mode, where the image views fill the cells. A single
		// tap selects the audio window, and a second tap within 300 ms toggles enlarge.
		iv01.setOnClickListener(new View.OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View arg0) {
				
				playAudioCH = 1;
				
				
				//0.3s
				if ((new Date().getTime()) - onClickTime[0] < onClickTimeDiff)
				{
					// Enlarging window 1 collapses the bottom row (llP02) and window 2's cell
					// (llP201) to 0×0, leaving window 1 the whole area. Restoring gives both back
					// FILL_PARENT with weight 1, an equal share.
					if (singleCH == 0)
					{
						singleCH = 1;
						
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
						llP02.setLayoutParams(params);
						llP201.setLayoutParams(params);
					}
					else
					{
						singleCH = 0;
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
						params.weight = 1;
						llP02.setLayoutParams(params);
						llP201.setLayoutParams(params);
					}
				}
				
				// The time is recorded after the check, so the next tap is measured from this one.
				onClickTime[0] = new Date().getTime();
			}
		});

        // TouchProcess returns true only when ACTION_UP completes a swipe, which consumes the
        // event so the page switch is not also read as a tap.
        iv01.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
               return TouchProcess(arg1);
            }
        });
        
        iv02.setOnClickListener(new View.OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View arg0) {
				
				playAudioCH = 2;
				
				//0.3s
				if ((new Date().getTime()) - onClickTime[1] < onClickTimeDiff)
				{
					// Window 2 enlarges by collapsing the bottom row and window 1's cell.
					if (singleCH == 0)
					{
						singleCH = 2;
						
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
						llP02.setLayoutParams(params);
						llP101.setLayoutParams(params);
					}
					else
					{
						singleCH = 0;
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
						params.weight = 1;
						llP02.setLayoutParams(params);
						llP101.setLayoutParams(params);
					}
				}
				
				onClickTime[1] = new Date().getTime();
				
			}
		});

        iv02.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
               return TouchProcess(arg1);
            }
        });

        iv03.setOnClickListener(new View.OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View arg0) {
				
				playAudioCH = 3;
				
				//0.3s
				if ((new Date().getTime()) - onClickTime[2] < onClickTimeDiff)
				{
					// Window 3 enlarges by collapsing the top row (llP01) and window 4's cell
					// (llP401).
					if (singleCH == 0)
					{
						singleCH = 3;
						
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
						llP01.setLayoutParams(params);
						llP401.setLayoutParams(params);
					}
					else
					{
						singleCH = 0;
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
						params.weight = 1;
						llP01.setLayoutParams(params);
						llP401.setLayoutParams(params);
						
						Log.i("TAG", "iv03 setOnClickListener 004");
					}
				}
				
				onClickTime[2] = new Date().getTime();
				
			}
		});

        iv03.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
               return TouchProcess(arg1);
            }
        });
        
        iv04.setOnClickListener(new View.OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View arg0) {
				
				playAudioCH = 4;
				
				//0.3s
				if ((new Date().getTime()) - onClickTime[3] < onClickTimeDiff)
				{
					// Window 4 enlarges by collapsing the top row and window 3's cell.
					if (singleCH == 0)
					{
						singleCH = 4;
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
						llP01.setLayoutParams(params);
						llP301.setLayoutParams(params);
					}
					else
					{
						singleCH = 0;
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
						params.weight = 1;
						llP01.setLayoutParams(params);
						llP301.setLayoutParams(params);
					}
				}
				
				onClickTime[3] = new Date().getTime();
			}
		});

        iv04.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
               return TouchProcess(arg1);
            }
        });
        
        // The video views route every touch to TouchProcessForVideoView, which handles swipe,
        // enlarge and restore itself and passes the window number.
        vv01.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
               return TouchProcessForVideoView(arg1, 1);
            }
        });
        
        vv02.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
               return TouchProcessForVideoView(arg1, 2);
            }
        });
        
        vv03.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
               return TouchProcessForVideoView(arg1, 3);
            }
        });
        
        vv04.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
               return TouchProcessForVideoView(arg1, 4);
            }
        });

	}
	
	
	/**
	 * CH is a channel number from 1 to 8 and shadows the field. Channel n goes to window ((n-1)
	 * mod 4)+1, and the bitmap is drawn only if that channel belongs to the current page;
	 * otherwise the window is cleared.
	 */
	public void refreshImage(final Bitmap bitmap, final String CH)
	{
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				if (Integer.valueOf(CH).intValue() == 1 || Integer.valueOf(CH).intValue() == 5)
				{
					if (iv01 != null)
					{
						// Example: CH "6" on page 2 draws into iv02, while the same call on page 1
						// blanks iv02 so a stale channel-6 frame never shows among channels 1–4.
						if ((page == 1 && Integer.valueOf(CH).intValue() == 1) || (page == 2 && Integer.valueOf(CH).intValue() == 5))
						{
							iv01.setImageBitmap(bitmap);
						}
						else
						{
							iv01.setImageBitmap(null);
						}
					}
				}
				else if (Integer.valueOf(CH).intValue() == 2 || Integer.valueOf(CH).intValue() == 6)
				{
					if (iv02 != null)
					{
						if ((page == 1 && Integer.valueOf(CH).intValue() == 2) || (page == 2 && Integer.valueOf(CH).intValue() == 6))
						{
							iv02.setImageBitmap(bitmap);
						}
						else
						{
							iv02.setImageBitmap(null);
						}
					}
				}
				else if (Integer.valueOf(CH).intValue() == 3 || Integer.valueOf(CH).intValue() == 7)
				{
					if (iv03 != null)
					{
						if ((page == 1 && Integer.valueOf(CH).intValue() == 3) || (page == 2 && Integer.valueOf(CH).intValue() == 7))
						{
							iv03.setImageBitmap(bitmap);
						}
						else
						{
							iv03.setImageBitmap(null);
						}
					}
				}
				else if (Integer.valueOf(CH).intValue() == 4 || Integer.valueOf(CH).intValue() == 8)
				{
					if (iv04 != null)
					{
						if ((page == 1 && Integer.valueOf(CH).intValue() == 4) || (page == 2 && Integer.valueOf(CH).intValue() == 8))
						{
							iv04.setImageBitmap(bitmap);
						}
						else
						{
							iv04.setImageBitmap(null);
						}
					}
				}
			
			}
		});
	}
	
	/**
	 * Despite the name, this clears the overlay text of the window for channel CH and leaves its
	 * visibility alone. It uses the same channel-to-window mapping as refreshImage with no page
	 * check, and the fragment must be attached because getActivity is used.
	 */
	public void setTextViewGONE(final String CH)
	{

		if (Integer.valueOf(CH).intValue() == 1 || Integer.valueOf(CH).intValue() == 5)
		{
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					tvConnect01.setText("");	
				}
			});
		}
		else if (Integer.valueOf(CH).intValue() == 2 || Integer.valueOf(CH).intValue() == 6)
		{
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					tvConnect02.setText("");
				}
			});
		}
		else if (Integer.valueOf(CH).intValue() == 3 || Integer.valueOf(CH).intValue() == 7)
		{
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					tvConnect03.setText("");
				}
			});
		}
		else if (Integer.valueOf(CH).intValue() == 4 || Integer.valueOf(CH).intValue() == 8)
		{
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					tvConnect04.setText("");
				}
			});
		}
	}
	
	/**
	 * Puts the connecting text (alert_msg07) back on the window for channel CH, using the same
	 * mapping as setTextViewGONE.
	 */
	public void setTextViewVisible(final String CH)
	{

		if (Integer.valueOf(CH).intValue() == 1 || Integer.valueOf(CH).intValue() == 5)
		{
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					tvConnect01.setText(getActivity().getResources().getText(R.string.alert_msg07).toString());	
				}
			});
		}
		else if (Integer.valueOf(CH).intValue() == 2 || Integer.valueOf(CH).intValue() == 6)
		{
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					tvConnect02.setText(getActivity().getResources().getText(R.string.alert_msg07).toString());	
				}
			});
		}
		else if (Integer.valueOf(CH).intValue() == 3 || Integer.valueOf(CH).intValue() == 7)
		{
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					tvConnect03.setText(getActivity().getResources().getText(R.string.alert_msg07).toString());	
				}
			});
		}
		else if (Integer.valueOf(CH).intValue() == 4 || Integer.valueOf(CH).intValue() == 8)
		{
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					tvConnect04.setText(getActivity().getResources().getText(R.string.alert_msg07).toString());	
				}
			});
		}
	}
	
	// 取得螢幕的寬度
	@SuppressWarnings("deprecation")
	private int getScreenWidth(){
		
		//螢幕寬度
		int width = ((WindowManager) getActivity()
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getWidth();
		
		// Width of the default display in pixels; a sixth of it, by integer division, is the swipe
		// threshold.
		return width;
				
	}
	
	/**
	 * Clears every play flag and overlay, so the following StartVideo starts each window again. In
	 * HLS mode it stops and hides the video views; in H264 mode it stops the workers and blanks
	 * the image views.
	 */
	private void StopVideo()
	{
		WIN_IS_Play[0] = false;
		WIN_IS_Play[1] = false;
		WIN_IS_Play[2] = false;
		WIN_IS_Play[3] = false;
		
		tvConnect01.setText("");
		tvConnect02.setText("");
		tvConnect03.setText("");
		tvConnect04.setText("");
		
		if (isHLS)
		{
			vv01.stopPlayback();
			vv02.stopPlayback();
			vv03.stopPlayback();
			vv04.stopPlayback();
			
			vv01.setVisibility(View.GONE);
			vv02.setVisibility(View.GONE);
			vv03.setVisibility(View.GONE);
			vv04.setVisibility(View.GONE);
		}
		else if (isH264)
		{
			// Each worker is told to stop through SetRunning(false), interrupted and released from
			// its slot; failures are swallowed so the remaining slots are still handled.
			for (int i = 0; i < gv.length; i++)
			{
				if (gv[i] != null)
				{
					try
					{
						gv[i].SetRunning(false);
						gv[i].interrupt();
						gv[i] = null;
					} catch (Exception e) {}
					
				}
			}
			
			// Resets the frame background and drops the last bitmap, so the next page does not
			// show the previous page's frames.
			iv01.setBackground(getActivity().getResources().getDrawable(R.drawable.imageview_background));
			iv02.setBackground(getActivity().getResources().getDrawable(R.drawable.imageview_background));
			iv03.setBackground(getActivity().getResources().getDrawable(R.drawable.imageview_background));
			iv04.setBackground(getActivity().getResources().getDrawable(R.drawable.imageview_background));
			
			iv01.setImageBitmap(null);
			iv02.setImageBitmap(null);
			iv03.setImageBitmap(null);
			iv04.setImageBitmap(null);
		}
		
	}
	
	/**
	 * index must be 0 (page 1) or 4 (page 2); each i from index to index+3 maps to window i mod 4.
	 */
	private void StartVideo(int index)
	{
		if (isHLS)
		{
			// All four video views become visible even when their URL is empty. The connecting
			// text set below stays until the OnPreparedListener installed by setUI clears it.
			vv01.setVisibility(View.VISIBLE);
			vv02.setVisibility(View.VISIBLE);
			vv03.setVisibility(View.VISIBLE);
			vv04.setVisibility(View.VISIBLE);
			
			for (int i = index; i < (index + 4); i++)
			{
								
				if (URL[i] != null && !URL[i].equals(""))
				{	
					if (i == 0 || i == 4)
					{
						if (!WIN_IS_Play[0])
						{
							tvConnect01.setText(getResources().getText(R.string.alert_msg07).toString());
							vv01.setVideoURI(Uri.parse(URL[i]));
							vv01.start();
							WIN_IS_Play[0] = true;
						}	
					}
					else if (i == 1 || i == 5)
					{
						if (!WIN_IS_Play[1])
						{
							tvConnect02.setText(getResources().getText(R.string.alert_msg07).toString());
							vv02.setVideoURI(Uri.parse(URL[i]));
							vv02.start();
							WIN_IS_Play[1] = true;
						}	
					}
					else if (i == 2 || i == 6)
					{
						if (!WIN_IS_Play[2])
						{
							tvConnect03.setText(getResources().getText(R.string.alert_msg07).toString());
							vv03.setVideoURI(Uri.parse(URL[i]));
							vv03.start();
							WIN_IS_Play[2] = true;
						}	
					}
					else if (i == 3 || i == 7)
					{
						if (!WIN_IS_Play[3])
						{
							tvConnect04.setText(getResources().getText(R.string.alert_msg07).toString());
							vv04.setVideoURI(Uri.parse(URL[i]));
							vv04.start();
							WIN_IS_Play[3] = true;
						}	
					}
				}
			}
		}
		else if (isH264)
		{			
			for (int i = index; i < (index + 4); i++)
			{
				if (URL[i] != null && !URL[i].equals(""))
				{
					// Only a value that splits into exactly two parts is used. Example:
					// "host:8000" gives host and port, while a value with a scheme prefix or a
					// second colon gives more parts and is skipped without changing the overlay.
					String[] hostPort = URL[i].split(":");
					
					if (hostPort.length == 2)
					{
						if (i == 0 || i == 4)
						{
							if (!WIN_IS_Play[0])
							{
								// The window is marked playing before its thread starts, so a
								// repeated message cannot create a second thread for it. While
								// paused it stays unmarked, so the next resume starts it.
								WIN_IS_Play[0] = !isPause;
								
								// Any leftover worker in this slot is stopped before a replacement
								// is created, so a slot never runs two threads.
								if (gv[0] != null)
								{
									try
									{
										gv[0].SetRunning(false);
										gv[0].interrupt();
										gv[0] = null;
									} catch (Exception e) {}
									
								}
								
								if (!isPause)
								{
									// The channel string passed is i+1. Example: i = 5 gives "6",
									// which refreshImage and the overlay methods map back to
									// window 2.
									gv[0] = new GetVideoThread(LiveFragment4.this, hostPort[0].trim(), hostPort[1].trim(), String.valueOf(i + 1), deviceID);
									gv[0].start();
								}
							}
						}
						
						if (i == 1 || i == 5)
						{
							if (!WIN_IS_Play[1])
							{
								WIN_IS_Play[1] = !isPause;
								
								if (gv[1] != null)
								{
									try
									{
										gv[1].SetRunning(false);
										gv[1].interrupt();
										gv[1] = null;
									} catch (Exception e) {}
									
								}
								
								if (!isPause)
								{
									gv[1] = new GetVideoThread(LiveFragment4.this, hostPort[0].trim(), hostPort[1].trim(), String.valueOf(i + 1), deviceID);
									gv[1].start();
								}
							}
						}
						
						if (i == 2 || i == 6)
						{
							if (!WIN_IS_Play[2])
							{
								WIN_IS_Play[2] = !isPause;
								
								if (gv[2] != null)
								{
									try
									{
										gv[2].SetRunning(false);
										gv[2].interrupt();
										gv[2] = null;
									} catch (Exception e) {}
									
								}
								
								if (!isPause)
								{
									gv[2] = new GetVideoThread(LiveFragment4.this, hostPort[0].trim(), hostPort[1].trim(), String.valueOf(i + 1), deviceID);
									gv[2].start();	
								}
							}	
						}
						
						if (i == 3 || i == 7)
						{
							if (!WIN_IS_Play[3])
							{
								WIN_IS_Play[3] = !isPause;
								
								if (gv[3] != null)
								{
									try
									{
										gv[3].SetRunning(false);
										gv[3].interrupt();
										gv[3] = null;
									} catch (Exception e) {}
									
								}
								
								if (!isPause)
								{
									gv[3] = new GetVideoThread(LiveFragment4.this, hostPort[0].trim(), hostPort[1].trim(), String.valueOf(i + 1), deviceID);
									gv[3].start();
								}
								
							}	
						}
					}
				}
				else
				{
					if (i == 0 || i == 4)
					{
						tvConnect01.setText("");
					}
					else if (i == 1 || i == 5)
					{
						tvConnect02.setText("");
					}
					else if (i == 2 || i == 6)
					{
						tvConnect03.setText("");
					}
					else if (i == 3 || i == 7)
					{
						tvConnect04.setText("");
					}
				}
			}
		}
	}


    /**
     * Detects a horizontal swipe on the image views. Example: with a 1080-pixel width the
     * threshold is 180, so a drag from X 500 to 700 (200 pixels) flips the page. Both directions
     * flip it the same way because there are only two pages.
     */
    private boolean TouchProcess(MotionEvent me)
    {       
        // getAction is not masked, so second-pointer down and up events fall through to return
        // false.
        switch(me.getAction()){
        case MotionEvent.ACTION_UP:      
			upX = me.getRawX();
			
			// While a window is enlarged, swipes are ignored, so enlarge and page change never
			// mix.
			if (singleCH == 0)
			{
				if (move && upX >= (downX + (getScreenWidth() / 6)))
				{
					
					StopVideo();
					
					if (page == 1)
					{
						page = 2;
						
						StartVideo(4);
						
						Toast.makeText(getActivity(), "視窗 5~8", Toast.LENGTH_SHORT).show();	
					}
					else
					{
						page = 1;
						
						StartVideo(0);
						
						Toast.makeText(getActivity(), "視窗 1~4", Toast.LENGTH_SHORT).show();
					}
					
					move = false;
					
					    return true;
				}
				else if (move && upX <= (downX - (getScreenWidth() / 6)))
				{	
					
					StopVideo();
					
					if (page == 1)
					{
						page = 2;
						
						StartVideo(4);
						
						Toast.makeText(getActivity(), "視窗 5~8", Toast.LENGTH_SHORT).show();	
					}
					else
					{
						page = 1;
						
						StartVideo(0);
						
						Toast.makeText(getActivity(), "視窗 1~4", Toast.LENGTH_SHORT).show();
					}
					
					move = false;
					
					return true;
				}
				else
				{
					move = false;
					
					return false;
				}
			}
			else
			{
				move = false;
				
				return false;
			}

        case MotionEvent.ACTION_DOWN:        
            // Returning false on ACTION_DOWN lets the view go on to detect a click.
            downX = me.getRawX(); 
            return false;

        case MotionEvent.ACTION_MOVE: 
        	// A second finger on a move cancels the swipe, so pinches do not change the page.
        	if (me.getPointerCount() >= 2)
			{
				move = false;
			}
			else
			{
				move = true;
			}
            return false;
        }
            return false;
    }
    
    /**
     * Returns the last tapped window (1 to 4) or -1. It is a window position, not a channel, so on
     * page 2 a value of 1 refers to channel 5.
     */
    public int getPlayAudioCH()
    {
    	return this.playAudioCH;
    }
    
    /**
     * Always consumes the event. In grid mode, an ACTION_UP without a long enough single-finger
     * drag enlarges window single; while any window is enlarged, every ACTION_UP restores the
     * grid.
     */
    private boolean TouchProcessForVideoView(MotionEvent me, int single)
    {
    	switch(me.getAction())
    	{
		case MotionEvent.ACTION_DOWN:
			downX = me.getRawX(); 
			break;

		case MotionEvent.ACTION_UP:
			upX = me.getRawX();
			
			if (singleCH == 0)
			{
				if (move && upX >= (downX + (getScreenWidth() / 6)))
				{
					StopVideo();
					
					if (page == 1)
					{
						page = 2;
						
						StartVideo(4);
						
						Toast.makeText(getActivity(), "視窗 5~8", Toast.LENGTH_SHORT).show();	
					}
					else
					{
						page = 1;
						
						StartVideo(0);
						
						Toast.makeText(getActivity(), "視窗 1~4", Toast.LENGTH_SHORT).show();
					}
					
					move = false;
				}
				else if (move && upX <= (downX - (getScreenWidth() / 6)))
				{	
					StopVideo();
					
					if (page == 1)
					{
						page = 2;
						
						StartVideo(4);
						
						Toast.makeText(getActivity(), "視窗 5~8", Toast.LENGTH_SHORT).show();	
					}
					else
					{
						page = 1;
						
						StartVideo(0);
						
						Toast.makeText(getActivity(), "視窗 1~4", Toast.LENGTH_SHORT).show();
					}
					
					move = false;
					
				}
				else
				{	
					// A drag shorter than the threshold also lands here, so it enlarges the
					// touched window just as a tap does.
					setVideoViewUIMax(single);
					
					move = false;
					
					return true;
				}
			}
			else
			{
				setVideoViewUIMin(single);
			}
			
			move = false;
			
			break;
		case MotionEvent.ACTION_MOVE:
			if (me.getPointerCount() >= 2)
			{
				move = false;
			}
			else
			{
				move = true;
			}
			
			break;
		default:
			break;
    	}
    	
    	   return true;
    }
    
    private void setVideoViewUIMax(int single)
    {
    	// singleCH is set even if single is outside 1 to 4, in which case no layout changes.
    	singleCH = single;
    	
    	if (single == 1)
    	{
    		// Window 1: the bottom row and window 2's cell collapse, and the other three video
    		// views are paused and hidden. Each pause sits in its own try so one failing view does
    		// not stop the rest.
    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
    		llP02.setLayoutParams(params);
    		llP201.setLayoutParams(params);
    		
    		try {vv02.pause();}catch (Exception ex){}
            vv02.setVisibility(View.GONE);
            
            try {vv03.pause();}catch (Exception ex){}
            vv03.setVisibility(View.GONE);
            
            try {vv04.pause();}catch (Exception ex){}
            vv04.setVisibility(View.GONE);
    	}
    	
    	if (single == 2)
    	{
    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
    		llP02.setLayoutParams(params);
    		llP101.setLayoutParams(params);
    		
    		try {vv01.pause();}catch (Exception ex){}
            vv01.setVisibility(View.GONE);
            
            try {vv03.pause();}catch (Exception ex){}
            vv03.setVisibility(View.GONE);
            
            try {vv04.pause();}catch (Exception ex){}
            vv04.setVisibility(View.GONE);
    	}
    	
    	if (single == 3)
    	{
    		// Window 3: the top row and window 4's cell collapse, and video views 4, 1 and 2 are
    		// paused and hidden.
    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
    		llP01.setLayoutParams(params);
    		llP401.setLayoutParams(params);
    		
    		try {vv04.pause();}catch (Exception ex){}
            vv04.setVisibility(View.GONE);
            
            try {vv01.pause();}catch (Exception ex){}
            vv01.setVisibility(View.GONE);
            
            try {vv02.pause();}catch (Exception ex){}
            vv02.setVisibility(View.GONE);
    	}
    	
    	if (single == 4)
    	{
    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
    		llP01.setLayoutParams(params);
    		llP301.setLayoutParams(params);
    		
    		try {vv03.pause();}catch (Exception ex){}
            vv03.setVisibility(View.GONE);
            
            try {vv01.pause();}catch (Exception ex){}
            vv01.setVisibility(View.GONE);
            
            try {vv02.pause();}catch (Exception ex){}
            vv02.setVisibility(View.GONE);
    	}
    	
    }
    
    @SuppressWarnings("deprecation")
    private void setVideoViewUIMin(int single)
    {
    	// Undoes setVideoViewUIMax for the same window. Weights return to 1 and the three paused
    	// video views are shown, resumed and started again.
    	singleCH = 0;
    	
    	if (single == 1)
    	{
    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			params.weight = 1;
			llP02.setLayoutParams(params);
			llP201.setLayoutParams(params);
			
			vv02.setVisibility(View.VISIBLE);
			try{vv02.resume();
				vv02.start();
			} catch (Exception ex){}
			
			vv03.setVisibility(View.VISIBLE);
			try{vv03.resume();
				vv03.start();
			} catch (Exception ex){}
			
			vv04.setVisibility(View.VISIBLE);
			try{vv04.resume();
				vv04.start();
			}catch (Exception ex){}
    	}
    	
    	if (single == 2)
    	{
    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			params.weight = 1;
			llP02.setLayoutParams(params);
			llP101.setLayoutParams(params);
			
			vv01.setVisibility(View.VISIBLE);
			try{vv01.resume();
				vv01.start();
			}catch (Exception ex){}
			
			vv03.setVisibility(View.VISIBLE);
			try{vv03.resume();
				vv03.start();
			}catch (Exception ex){}
			
			vv04.setVisibility(View.VISIBLE);
			try{vv04.resume();
				vv04.start();
			}catch (Exception ex){}
    	}
    	
    	if (single == 3)
    	{
    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			params.weight = 1;
			llP01.setLayoutParams(params);
			llP401.setLayoutParams(params);
			
			vv04.setVisibility(View.VISIBLE);
			try{vv04.resume();
				vv04.start();
			}catch (Exception ex){}
			
			vv01.setVisibility(View.VISIBLE);
			try{vv01.resume();
				vv01.start();
			}catch (Exception ex){}
			
			vv02.setVisibility(View.VISIBLE);
			try{vv02.resume();
				vv02.start();
			}catch (Exception ex){}
    	}
    	
    	if (single == 4)
    	{
    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			params.weight = 1;
			llP01.setLayoutParams(params);
			llP301.setLayoutParams(params);
			
			vv03.setVisibility(View.VISIBLE);
			try{vv03.resume();
				vv03.start();
			}catch (Exception ex){}
			
			vv01.setVisibility(View.VISIBLE);
			try{vv01.resume();
				vv01.start();
			}catch (Exception ex){}
			
			vv02.setVisibility(View.VISIBLE);
			try{vv02.resume();
				vv02.start();
			}catch (Exception ex){}
    	}
    	
    }
    
    @SuppressWarnings("deprecation")
    private void setUI()
    {
    	// Fill-parent parameters pinned to all four parent edges; the parent of every image and
    	// video view must be a RelativeLayout for these to apply.
    	RelativeLayout.LayoutParams paramsFullscreen = new RelativeLayout.LayoutParams(
	            RelativeLayout.LayoutParams.FILL_PARENT,
	            RelativeLayout.LayoutParams.FILL_PARENT);
		
		paramsFullscreen.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		paramsFullscreen.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		paramsFullscreen.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		paramsFullscreen.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		
		
		// 0×0 parameters, with rules of 0 that remove any alignment, collapse the view that is not
		// used in the current mode.
		RelativeLayout.LayoutParams paramsFullscreenForImageView = new RelativeLayout.LayoutParams(0,0);
		
		paramsFullscreenForImageView.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		paramsFullscreenForImageView.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		paramsFullscreenForImageView.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
		paramsFullscreenForImageView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		
		if (isHLS)
		{
			// HLS mode: the image views collapse and the video views fill their cells. The same
			// parameter object is shared by all four views of each kind.
			iv01.setLayoutParams(paramsFullscreenForImageView);
			iv02.setLayoutParams(paramsFullscreenForImageView);
			iv03.setLayoutParams(paramsFullscreenForImageView);
			iv04.setLayoutParams(paramsFullscreenForImageView);
			
			vv01.setLayoutParams(paramsFullscreen);
			vv02.setLayoutParams(paramsFullscreen);
			vv03.setLayoutParams(paramsFullscreen);
			vv04.setLayoutParams(paramsFullscreen);
			
			vv01.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer arg0) {
					
					// Clears window 1's connecting text once its stream is prepared.
					tvConnect01.setText("");
				}
			});
			
			vv02.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer arg0) {
					
					tvConnect02.setText("");
				}
			});
			
			vv03.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer arg0) {
					
					tvConnect03.setText("");
				}
			});
			
			vv04.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer arg0) {
					
					tvConnect04.setText("");
				}
			});
			
			vv01.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
					
					// Returning true marks the error as handled, so VideoView shows no error
					// dialog and no completion callback follows; the window just keeps its last
					// overlay text.
					return true;
				}
			});
			
			vv02.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
					
					return true;
				}
			});
			
			vv03.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
					
					return true;
				}
			});
			
			vv04.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
					
					return true;
				}
			});
		}
		else if (isH264)
		{
			// H264 mode swaps the roles, so the image views fill the cells and the video views
			// collapse.
			iv01.setLayoutParams(paramsFullscreen);
			iv02.setLayoutParams(paramsFullscreen);
			iv03.setLayoutParams(paramsFullscreen);
			iv04.setLayoutParams(paramsFullscreen);
			
			vv01.setLayoutParams(paramsFullscreenForImageView);
			vv02.setLayoutParams(paramsFullscreenForImageView);
			vv03.setLayoutParams(paramsFullscreenForImageView);
			vv04.setLayoutParams(paramsFullscreenForImageView);
		}
		
    }

}
