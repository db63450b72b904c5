/*
 * Login screen that restores saved credentials and the server choice from shared preferences,
 * checks the app version against a server on each start, and posts the credentials on a worker
 * thread. The worker thread and the version check both report to Msg01Handler on the main thread.
 * Message what 1 carries the login response string, and what 2 carries the version result array or
 * null. A STATUS of "000" opens MainActivity for a result, and an outdated version shows a
 * blocking dialog that closes the screen. The process field links the version-check thread, its
 * 4.5-second timeout runnable and the handler, which clears it once a result arrives.
 */
package com.gartalix.FidelFleet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    /**
     * Request code passed to startActivityForResult when MainActivity opens; onActivityResult
     * matches it to decide whether to clear the credential fields.
     */
    final int MAIN_REQUEST=1;

    /**
     * Name of the private preferences file; onCreate reads and saveRemData writes the keys ACC,
     * PWD, CUSTIP, POS and ISSAVE in it.
     */
    final String ACC_DATA = "ACCDATA";

    Button btnLogin=null;
    Spinner spnAddress=null;
    EditText etAddress=null;
    EditText etAccount=null;
    EditText etPassword=null;
    CheckBox chkRemAcc_Pwd=null;
    /**
     * Row toggled by the spinner listener: hidden at position 0 and shown at any other position.
     */
    LinearLayout ll01=null;
    ArrayList<String> listAddress=null;
    ArrayAdapter<String> araAddressChoice=null;
    SharedPreferences settings=null;
    /**
     * Running version-check thread, or null; versionCheckToServer sets it, the what 2 branch of
     * Msg01Handler clears it, and the timeout runnable acts only while it is non-null.
     */
    versionCheckThread process=null;
    /**
     * Created on the thread that builds the activity and used only to post the version-check
     * timeout.
     */
    Handler mhandler01=new Handler();
    /**
     * Spinner dialog shown while a login request is in flight; Msg01Handler dismisses and nulls it
     * on any message.
     */
    ProgressDialog progdialog=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //標題列去除
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The next call replaces this mode, so the flags in effect are adjust-pan plus the hidden
        // keyboard state.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        //輸入框預設不顯示軟鍵盤
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Must come after requestWindowFeature, which the platform accepts only before content is
        // set.
        setContentView(R.layout.login);
        btnLogin=findViewById(R.id.btnLogin);
        spnAddress=findViewById(R.id.spnServerAddress);
        etAccount=findViewById(R.id.etAccount);
        etAddress=findViewById(R.id.etServerAddress);
        etPassword=findViewById(R.id.etPassword);
        chkRemAcc_Pwd=findViewById(R.id.chk01);
        ll01=findViewById(R.id.ll01);

        listAddress= new ArrayList<String>();
        // Only two entries are added, so the positions are 0, which selects the fixed domain at
        // login, and 1, which selects the typed address.
        listAddress.add(getResources().getString(R.string.spn_fleet01));
        listAddress.add(getResources().getString(R.string.spn_fleet02));

        //控制陣列
        araAddressChoice = new ArrayAdapter<String>(LoginActivity.this,	R.layout.small_spin_text_size, listAddress);
        araAddressChoice	.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnAddress.setAdapter(araAddressChoice);
        // Default selection, replaced below when saved preferences have ISSAVE set to Y.
        spnAddress.setSelection(0);

        //按鈕事件
        buttonSetting();

        // Defaults used if reading preferences throws; ISSAVE then stays N, so no fields are
        // filled.
        String ACC = "";
        String PWD = "";
        String CUSTIP = "";
        String POS = "0";
        String ISSAVE = "N";
        try{
            settings = getSharedPreferences(ACC_DATA, MODE_PRIVATE);
            //登入帳號
            ACC = settings.getString("ACC", "");
            //登入密碼
            PWD = settings.getString("PWD", "");
            //登入IP
            CUSTIP = settings.getString("CUSTIP", "");
            //選了哪個IP
            POS = settings.getString("POS", "0");
            //Y:有設定帳號、密碼、IP，N:沒設定帳號、密碼、IP
            ISSAVE = settings.getString("ISSAVE", "N");
        }catch(Exception e){
        }
        // Fields are restored only when the last login had the remember box checked; otherwise
        // saveRemData stored empty values with N.
        if(ISSAVE.equals("Y")){
            etAccount.setText(ACC);
            etPassword.setText(PWD);
            etAddress.setText(CUSTIP);
            if(POS.equals("2")){
                spnAddress.setSelection(2);
                Log.i("TAG","pos:2");
            }else if(POS.equals("1")){
                spnAddress.setSelection(1);
                Log.i("TAG","pos:1");
            }else{
                spnAddress.setSelection(0);
                Log.i("TAG","pos:0");
            }

            // Ticking the box again means the next login saves the credentials as well.
            chkRemAcc_Pwd.setChecked(true);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so returning from MainActivity also starts a fresh version check
        // and timeout.
        versionCheckToServer(Msg01Handler);
        // After 4.5 seconds, the timeout runnable falls back to the stored version comparison if
        // the check thread has not connected.
        mhandler01.postDelayed(checkVersionIsTimeout,4500L);

        //動態申請權限
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){

            if ((checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED )
                    && (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                // Path is Util.Local_Folder under the external storage root; mkdir creates only
                // the last segment, so its parent must already exist.
                File folder = new File(Environment.getExternalStorageDirectory() + "/" + Util.Local_Folder);
                Log.i("TAG", "new folder 002:"+Environment.getExternalStorageDirectory() + "/" + Util.Local_Folder);
                if (!folder.exists()) {
                    folder.mkdir();
                }
            }else{
                // Must equal the case handled in onRequestPermissionsResult.
                final int REQUEST_PERMISSION_CODE = 1;
                // 請求應用程式儲存空間權限
                Log.d("TAG", "ActivityCompat.requestPermissions~~~");
                ActivityCompat.requestPermissions(LoginActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CODE);
            }
        } else {
            // Before API 23, permissions are granted at install time, so the folder is created
            // directly.
            File folder = new File(Environment.getExternalStorageDirectory() + "/" + Util.Local_Folder);
            Log.i("TAG", "new folder 001:"+Environment.getExternalStorageDirectory() + "/" + Util.Local_Folder);
            if (!folder.exists()) {
                folder.mkdir();
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, as when the request is interrupted, leaves the activity
                // as it is.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                            && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                        //有允許權限
                        //已經有儲存空間，就寫入資料夾

                        File folder = new File(Environment.getExternalStorageDirectory() + "/" + Util.Local_Folder);
                        Log.i("TAG", "new folder:"+Environment.getExternalStorageDirectory() + "/" + Util.Local_Folder);
                        if (!folder.exists()) {
                            folder.mkdir();
                        }
                    } else {
                        finish(); //沒有允許就結束APP
                    }
                }
                return;

            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==MAIN_REQUEST){
            // With remember off, returning from MainActivity blanks the account and password,
            // while the address field keeps its text.
            if(!chkRemAcc_Pwd.isChecked()){
                etAccount.setText("");
                etPassword.setText("");
            }
        }
    }


    private void buttonSetting(){
        spnAddress.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Position 0 uses the fixed domain, so the custom address row is hidden.
                if( position == 0 ){
                    ll01.setVisibility(View.GONE); //隱藏自訂login IP
                }else{
                    ll01.setVisibility(View.VISIBLE); //顯示自訂login IP
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });


        btnLogin.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // An account or password made only of whitespace counts as empty and stops here
                // with an alert.
                if(etAccount.getText().toString().trim().equals("")||etPassword.getText().toString().trim().equals("")){
                    new AlertDialog.Builder(LoginActivity.this)
                            .setTitle(R.string.alert_title01)
                            .setMessage(R.string.alert_msg01)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }})
                            .show();
                }else{
                    // Clears any typed address so that it is neither saved nor used when the fixed
                    // domain is chosen.
                    if(spnAddress.getSelectedItemPosition()==0){
                        etAddress.setText("");
                    }

                    // Preferences are written before the request is sent, so they reflect this
                    // attempt even if the login fails.
                    if(chkRemAcc_Pwd.isChecked()){//要存帳號
                        saveRemData(etAccount.getText().toString().trim(), etPassword.getText().toString().trim(),etAddress.getText().toString().trim(),spnAddress.getSelectedItemPosition(),"Y");
                    }else{
                        // Saving blanks with position 0 and N means the next onCreate restores
                        // nothing.
                        saveRemData("", "","",0,"N");
                    }

                    // Position 1 needs a non-empty address; otherwise an alert is shown instead of
                    // sending a request.
                    if( spnAddress.getSelectedItemPosition() ==0 || ( spnAddress.getSelectedItemPosition() ==1 && !etAddress.getText().toString().trim().equals("") )){
                        progdialog=new ProgressDialog(LoginActivity.this);
                        progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progdialog.setMessage(getResources().getText(R.string.alert_msg04).toString());
                        progdialog.setCanceledOnTouchOutside(false);
                        progdialog.show();

                        new Thread( new Runnable(){
                            @Override
                            public void run() {
                                try{
                                    // Short pause before networking; an interruption is ignored
                                    // and the request still goes ahead.
                                    Thread.sleep(400L);
                                }catch(Exception e){

                                }
                                webConnect webc=new webConnect();
                                if( spnAddress.getSelectedItemPosition() ==0 ){
                                    // Static field, rewritten on every attempt so it always
                                    // matches the current spinner choice.
                                    Util.USE_DOMAIN="https://tracking.example";
                                }else{
                                    String address= etAddress.getText().toString().trim().toLowerCase();
                                    // Util.isMeetChar picks the scheme from the lowercased
                                    // address, so "Fleet.Host:8080" is tested as
                                    // "fleet.host:8080": true gives https, false gives http.
                                    if(Util.isMeetChar(address)){//走https
                                        Util.USE_DOMAIN="https://"+address;
                                    }else{
                                        Util.USE_DOMAIN="http://"+address;
                                    }
                                }
                                String post_url = Util.USE_DOMAIN + Util.FLEET_DOMAIN01;
                                // Both values are URL-encoded into a form body; for example, the
                                // password a&b becomes a%26b, so it cannot split the parameters.
                                String post_param ="acc=" + URLEncoder.encode(etAccount.getText().toString().trim()) +"&pwd="+URLEncoder.encode(etPassword.getText().toString().trim());

                                String ret=webc.doPost(post_url, post_param, null, null);
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = ret;
                                // The handler runs on the main thread, where the dialog and the
                                // views can be touched.
                                Msg01Handler.sendMessage(msg);

                            }
                        }).start();
                    }else{
                        new AlertDialog.Builder(LoginActivity.this)
                                .setTitle(R.string.alert_title01)
                                .setMessage(R.string.alert_msg02)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }})
                                .show();
                    }
                }
            }
        });

    }


    private Handler Msg01Handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Dismissed on any message, including version results; progdialog is non-null only
            // while a login is pending.
            if(progdialog!=null){
                progdialog.dismiss();
                progdialog=null;
            }
            boolean show_error=false;
            switch(msg.what){
                case 1:

                    String ret=(String)msg.obj;
                    // A null or empty response, such as one from a failed connection, counts as a
                    // login error.
                    if(ret!=null&&!ret.equals("")){
                        try{
                            JSONObject jobj01= new JSONObject(ret);
                            // Only STATUS 000 opens MainActivity; a missing STATUS key or invalid
                            // JSON throws and is shown as an error.
                            if(jobj01.getString("STATUS").equals("000")){//登入成功
                                Log.i("TAG", "Login Success~~");
                                Intent intent= new Intent();
                                intent.setClass(LoginActivity.this, MainActivity.class);
                                intent.putExtra("acc",etAccount.getText().toString().trim());
                                intent.putExtra("pwd",etPassword.getText().toString().trim());
                                // Credentials travel as extras; on return, onActivityResult
                                // applies the remember rule.
                                startActivityForResult(intent , MAIN_REQUEST);
                            }else{//錯誤
                                show_error=true;
                            }
                        }catch(Exception e){
                            show_error=true;
                        }
                    }else{
                        Log.i("TAG", "datas is empty~~");
                        show_error=true;
                    }


                    break;
                case 2://檢查runtime是否有更新版本

                    // Holds either three strings from the check thread or the fallback, or null
                    // from the timeout runnable, which the cast allows.
                    final String[] resultData = (String[]) msg.obj;
                    boolean bShowAlert=false;
                    String current_version="";
                    try{//取出版本號
                        current_version=getPackageManager().getPackageInfo(LoginActivity.this.getPackageName(), 0).versionName;
                    }catch (Exception e) {

                    }
                    // Clearing process stops a later timeout run from sending a second what 2
                    // message.
                    process=null;

                    // Index 0 equal to N forces the alert; otherwise index 2 equal to N compares
                    // the installed version with the one stored in Util.ServerVersionFileName.
                    if( resultData!=null && resultData.length == 3 ){
                        if( resultData[0].equals("N") ){
                            bShowAlert=true;
                        }else if( resultData[2].equals("N") ){
                            if( !( current_version==null || current_version.equals("") ) ){
                                String needVersion=Util.ReadStringFromFile(Util.ServerVersionFileName, LoginActivity.this);
                                if( needVersion!=null && !needVersion.equals("") && Util.versionCompare(current_version, needVersion).equals("N") ){
                                    bShowAlert=true;
                                }
                            }
                        }
                    }else{
                        // Null or differently sized results, such as the one from the timeout, use
                        // only the stored version comparison.
                        String needVersion=Util.ReadStringFromFile(Util.ServerVersionFileName, LoginActivity.this);
                        if( !( needVersion==null || needVersion.equals("") ) ){
                            if( !(current_version==null || current_version.equals("") ) ){
                                if( Util.versionCompare(current_version, needVersion).equals("N") ){
                                    bShowAlert=true;
                                }
                            }
                        }
                    }

                    if(bShowAlert){
                        // The dialog is not cancelable, so its confirm button, which finishes the
                        // screen, is the only way out; any exception from showing it is ignored.
                        try{
                            new AlertDialog.Builder(LoginActivity.this)
                                    .setCancelable(false)
                                    .setTitle(getResources().getString(R.string.alert_title01))
                                    .setMessage(getResources().getString(R.string.alert_msg08))
                                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            LoginActivity.this.finish();
                                        }
                                    })
                                    .show();
                        }catch(Exception e){

                        }
                    }


                    break;
            }
            // Only the login branch sets show_error, so version results never raise this toast.
            if(show_error){
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.alert_msg03), Toast.LENGTH_LONG).show();
            }
        }
    };


    /**
     * commit writes synchronously on the calling thread; an exception is ignored and leaves the
     * earlier values.
     */
    public void saveRemData(String acc, String pwd,String custIp,int pos,String isSave){

        try{
            settings = getSharedPreferences(ACC_DATA, MODE_PRIVATE);
            //登入帳號
            settings.edit().putString("ACC", acc)
                    .putString("PWD", pwd)
                    .putString("CUSTIP", custIp)
                    .putString("POS", String.valueOf(pos))
                    .putString("ISSAVE", isSave).commit();
        }catch(Exception e){

        }

    }

    private void versionCheckToServer(Handler handler){
        boolean bCheck=false;
        String myIp= Util.getMyIp();


        if( !( myIp.equals("")||myIp.equals("127.0.0.1")) ){

            String current_version="";
            try{//取出版本號
                current_version=getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            if( !( current_version==null || current_version.equals("") ) ){
                //比對版本
                process=new versionCheckThread(Util.SERVER_URL, handler, current_version, this);
                process.start();
                bCheck=true;
            }else{
                bCheck=false;
            }
        }else{
            bCheck=false;
        }
        if( !bCheck ){
            // Index 0 set to Y avoids the forced alert, and index 2 set to N sends the handler to
            // the stored version file.
            String [] resultData = {"Y","","N"};
            Message msg = new Message();
            msg.what = 2;
            msg.obj = resultData;
            handler.sendMessage(msg);
        }
    }

    /**
     * Posted by onStart with a 4.5-second delay; it sends what 2 with null only if the thread
     * exists and isConnect is false, so a finished or never-started check sends nothing.
     */
    private Runnable checkVersionIsTimeout=new Runnable(){
        public void run() {
            try{
                if(process!=null){
                    if(!process.isConnect()){
                        Message msg = new Message();
                        msg.what= 2;
                        msg.obj = null;
                        Msg01Handler.sendMessage(msg);
                    }
                }
            }catch(Exception e){
            }
        }
    };

    //https 連接
    private String httpsAUTH01(String url) {
        // Posts an empty request through a client whose registry maps https to port 443 with the
        // default socket factory, and returns the body text, or "" on any failure.
        String result = "";
        DefaultHttpClient httpClient = new DefaultHttpClient();
        SchemeRegistry registry = new SchemeRegistry();
        //使用系統預設的 SSL 驗證
        SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
        registry.register(new Scheme("https", socketFactory, 443));
        // 使用Single方式在HTTPS剛好只能使用一次
        SingleClientConnManager mgr = new SingleClientConnManager(
                httpClient.getParams(), registry);
        // This second client shares the first client's parameters but uses the single-connection
        // manager and the registry above.
        DefaultHttpClient httpClient2 = new DefaultHttpClient(mgr,
                httpClient.getParams());
        try {

            HttpPost request = new HttpPost(url);

            HttpResponse response = httpClient2.execute(request);
            result = EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            e.printStackTrace();

        }
        return result;
    }

    //設定http連接
    private String readJsonFromURL(String url) {
        // Reads the whole response at url as UTF-8 text and returns "" when anything fails.
        URL jsonURL;
        String json="";
        boolean isHTTPS=url.substring(0,5).equalsIgnoreCase("https");
        if(!isHTTPS){
            InputStream input =null;
            BufferedReader reader=null;
            try {
                jsonURL = new URL(url);
                //open a url stream
                input = jsonURL.openStream();
                reader = new BufferedReader(new InputStreamReader(input, Charset.forName("UTF-8")));
                json = readAll(reader);
            } catch (Exception e) {
                e.printStackTrace();
            }finally{
                try{
                    input.close();
                    reader.close();
                }catch(Exception e){
                }
            }
        }else{//https
            InputStreamReader ips=null;
            try {
                URL lURL = new URL(url);
                //Open a URL Connection
                HttpsURLConnection conn = (HttpsURLConnection) lURL.openConnection();
                //Set the SSL Socket Factory

                try {
                    // The socket factory comes from a new context that MyTrustManager builds on
                    // each call.
                    conn.setSSLSocketFactory(MyTrustManager.getSSLContext().getSocketFactory());

                    //Open an stream to read the content
                    ips = new InputStreamReader(conn.getInputStream(), Charset.forName("UTF-8"));
                    //Convert the content to a String
                    json = readAll(ips);
                } catch (Exception e) {

                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }finally{
                if(ips!=null){
                    try{
                        ips.close();
                    }catch(Exception e){
                    }
                }
            }

        }
        return json;
    }
    /**
     * Appends each char until read returns -1; an IOException passes to the callers, which catch
     * it and keep "".
     */
    private String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }


}
