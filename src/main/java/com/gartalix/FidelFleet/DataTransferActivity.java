/*
 * Serializable holder for one device's ID, longitude, latitude and angle: setGPS overwrites all
 * four at once and the getters read them back, giving an empty ID and zeros before any call.
 */
package com.gartalix.FidelFleet;

import android.util.Log;

import java.io.Serializable;

public class DataTransferActivity implements Serializable {

    private String deviceID="";
    private double mLon=0;  //經度
    private double mLat=0;  //緯度
    private double vAngle=0;

    public void setGPS(String d,double mLon,double mLat,double vAngle){

        this.deviceID=d;
        this.mLon=mLon;
        this.mLat=mLat;
        this.vAngle=vAngle;
        Log.i("TAG", "DataTransferActivity: "+this.deviceID);
    }

    public String getDeviceID(){ return deviceID;}
    public double getmLon(){return mLon;}
    public double getmLat(){return mLat;}
    public double getAngle(){return vAngle;}
}
