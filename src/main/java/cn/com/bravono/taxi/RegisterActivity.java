/*
 * Registration screen for a driver. It collects mobile number, name, plate, permit number,
 * company, car type, city, an avatar photo, a permit photo and an SMS check code, then validates
 * them locally before anything goes to the network. The city comes from a legacy JSON file on
 * external storage (which also prefills the form and skips location), from a one-shot location fix
 * mapped to a city id through the session, or from the city-switch broadcast sent after
 * CitySelectActivity. Submitting runs a chain: compress and upload the avatar, then upload the
 * permit from that success callback, then call utilData.regist on another thread from the permit's
 * success callback. Draft fields are written to the session in onStop and deleted in onDestroy.
 */
package cn.com.bravono.taxi;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.common.CitySelectActivity;
import cn.com.bravono.taxi.common.Config;
import cn.com.bravono.taxi.common.ETException;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.common.Window;
import cn.com.bravono.taxi.custom.AlertDialog;
import cn.com.bravono.taxi.custom.HeadView;
import cn.com.bravono.taxi.datas.UtilData;
import cn.com.bravono.taxi.util.AsyncUtil;
import cn.com.bravono.taxi.util.BehaviorUtil;
import cn.com.bravono.taxi.util.FileUploadUtils;
import cn.com.bravono.taxi.util.ImageUtil;
import cn.com.bravono.taxi.util.MapUtil;
import cn.com.bravono.taxi.util.Util;
import cn.garviria.driver.R;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.inner.GeoPoint;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xc.lib.xutils.exception.HttpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

/**
 * Implements the location listener so that the single fix started by initLocation arrives in
 * onReceiveLocation.
 */
public class RegisterActivity extends BaseActivity implements BDLocationListener{
	private EditText mobileEditText;
	private EditText licenceEditText;
	private EditText companyEditText;
	private EditText nameEditText;
	private EditText permitEditText;
	private EditText codeEditText;
	private EditText mRecommendPhone;
	private Button sendSmsButton;
	private TextView submitButton;
	private TextView cityNameTextView;
	private View cityButton;
	private HeadView headView;
	private ImageView avater;
	private ImageView permitPic;
	/**
	 * Set only in onActivityResult; regist refuses to submit while either photo Uri is null.
	 */
	private Uri avaterUri;
	/**
	 * Remote URLs returned by the two uploads, passed to utilData.regist once both have succeeded.
	 */
	private String avatarUrl;
	private String permitUrl;
	private Uri permitUri;
	/**
	 * "-1" means no usable city yet; regist rejects it together with the two placeholder labels
	 * below.
	 */
	private String cityId;
	private String cityName;
	private SessionAdapter session;
	private CitySwitchReceiver citySwitchReceiver;
	private final String TAG = "RegisterActivity";
	private RegisterActivity self = this;
	/**
	 * Expected check code, generated on the device from the number the SMS went to; regist
	 * compares the typed code against it.
	 */
	private String code ="";
	private String codeMobile;//验证码发往的手机号
	/**
	 * Placeholder texts shown in the city field; regist treats either one as "no city chosen".
	 */
	final String DEFAULT_CITY_LABLE1 = "定位中...";
	final String DEFAULT_CITY_LABLE2 = "定位失败，请选择";
	/**
	 * Set from the radio group (1 to 4) and sent to the server as the car type; stays 1 if no
	 * radio button is changed.
	 */
	private int carType = 1;

	/**
	 * Request codes tell onActivityResult both the target image (avatar or permit) and the source
	 * (camera or gallery).
	 */
	private final int CAMERA_AVATER_RESULT = 1;
	private final int CAMERA_PERMIT_RESULT = 2;
	private final int PICKED_AVATER_RESULT = 3;
	private final int PICKED_PERMIT_RESULT = 4;
	/**
	 * File name of the legacy data file at the root of external storage: read by readFile, deleted
	 * after a successful registration.
	 */
	final String oldDataFile ="system_driver";
	private RadioGroup rgCarType;
	/**
	 * Media-store entry created before the camera launches; the camera writes into it, and
	 * onActivityResult copies it to avaterUri or permitUri. Both targets share it, so only the
	 * most recent camera launch is kept here.
	 */
	private Uri tmpPicUri;
	private LocationClient locationClient = null;
	private boolean avatarUploaded = false;//判断头像有没有上传成功
	private boolean permitUploaded=false;
	Thread registerThread;
	/**
	 * Worker threads post here to touch views. what == 1 comes from registerThread when
	 * registration fails: it re-enables submit and shows the exception message.
	 */
	Handler registerHandler = new Handler() {
		@Override  
        public void handleMessage(Message msg) {
            switch (msg.what) {
	            case 1:
	         	   submitButton.setEnabled(true);
	         	   Toast.makeText(RegisterActivity.this, "注册失败"+msg.obj, Toast.LENGTH_SHORT).show();
	         	   break;
            }      
        }
	 };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session must exist before setCity runs below, because setCity reads the stored
        // licence for the city name.
        session = new SessionAdapter(self);
        utilData = new UtilData();
        
        // Orientation follows an app-wide flag instead of the manifest.
        if(TaxiApp.oritationPort){
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else{
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(R.layout.register);
        initHead();
        rgCarType = (RadioGroup)findViewById(R.id.cartype_radiogroup);
        rgCarType.setOnCheckedChangeListener(new OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Maps each radio button id to a car type; any other id leaves carType unchanged.
				switch(checkedId){
				case R.id.cartype_rb_one:
					carType = 1;
					break;
				case R.id.cartype_rb_two:
					carType = 2;
					break;
				case R.id.cartype_rb_three:
					carType = 3;
					break;
				case R.id.cartype_rb_four:
					carType = 4;
					break;
				}
			}
        	
        });
        mobileEditText = (EditText) findViewById(R.id.register_mobile);
        //自动填充手机号码
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number may return null or a prefixed number. The text is cut at the first '1'
        // and kept only if it then matches REGEX_MOBILE. For example "+8613912345678" has its
        // first '1' at index 3, giving "13912345678".
        String mobile = tm.getLine1Number();
        if (null != mobile){
            int index = mobile.indexOf("1");
            if (index >= 0){
                mobile = mobile.substring(index);
	            if (mobile.matches(Util.REGEX_MOBILE)){
	                mobileEditText.setText(mobile);
	            }
            }
        }

        // Terms link opens a page bundled in the app's assets in WebActivity.
        findViewById(R.id.tiaokuan_lable).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(self,WebActivity.class);
				intent.putExtra("url","file:///android_asset/web/tiaokuan_shanxi.html");
				intent.putExtra("title", "货的服务条款");
				startActivity(intent);
			}
        });
        licenceEditText = (EditText) findViewById(R.id.register_licence);
        companyEditText = (EditText) findViewById(R.id.register_company);
        nameEditText = (EditText) findViewById(R.id.register_name);
        permitEditText = (EditText) findViewById(R.id.register_permit);
        mRecommendPhone = (EditText) findViewById(R.id.register_recommend);
        cityNameTextView = (TextView) findViewById(R.id.register_city_name);
        cityNameTextView.setFocusable(true);
        cityNameTextView.setFocusableInTouchMode(true);
        // Start with the "locating" placeholder and id "-1" until the legacy file, a location fix
        // or a broadcast supplies a real city.
        setCity(DEFAULT_CITY_LABLE1,"-1");
        licenceEditText.setText(session.getCarLicense(cityName));
        cityButton = findViewById(R.id.register_city);
        // The chosen city comes back through the cityswitch broadcast handled by
        // CitySwitchReceiver, not through onActivityResult.
        cityButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BehaviorUtil.putAction(17002);
                Intent intent = new Intent(self, CitySelectActivity.class);
                startActivity(intent);
            }
        });
        sendSmsButton = (Button) findViewById(R.id.register_sendmsg);
        sendSmsButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(final View button) {
                BehaviorUtil.putAction(17003);
                final String mobile = mobileEditText.getText().toString();
                if (!mobile.matches(Util.REGEX_MOBILE)) {
                    Toast.makeText(RegisterActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT)
                            .show();
                } else {
                	 // The code and the number it belongs to are recorded together, so changing
                	 // the number afterwards makes regist reject the old code.
                	 code = Util.generateCheckCode(mobile);
                	 codeMobile = mobile;
                     String content = getString(R.string.app_name) + "注册验证码：" + code+" （此验证码单次有效）";
                     // The send is asynchronous; the callback only reports failure, and the
                     // "sending" toast below appears at once regardless of the outcome.
                     utilData.sendMms(mobile, content, new LoadCallback<Boolean>() {
                         @Override
                         public void onStart() {
                         }

                         @Override
                         public void handle(Boolean t) {
                        	 if (!Boolean.TRUE.equals(t)) {
                        		 Toast.makeText(self, "获取验证码失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        	 }
                         }

                    });  
                    Toast.makeText(self, "正在获取验证码，请注意查收短信", Toast.LENGTH_SHORT).show();
                    //60秒重发
                    sendSmsButton.setEnabled(false);
                	// Resend countdown: publishes 60 down to 0, one step per second (61 ticks),
                	// then re-enables the button. An exception while sleeping breaks the loop
                	// early, and onPostExecute still restores the button.
                	new AsyncTask<Object, Integer, Object>(){
                        protected void onProgressUpdate(Integer... progress) {
                        	sendSmsButton.setText("重发 (" + progress[0] + "s)");
                        }
                        protected void onPostExecute(Object result){
                        	sendSmsButton.setEnabled(true);
                        	sendSmsButton.setText("重新获取");
                        }
                		@Override
                		protected Object doInBackground(Object... params) {
                			for (int timer = 60; timer >= 0; timer --) {
                	        	try {
                	        		publishProgress(timer);
                					Thread.sleep(1000);
                				} catch (Throwable e) {
                					e.printStackTrace();
                					break;
                				}
                	        }
                			return null;
                		}
                	}.execute();
                }
            }
        });
        
        codeEditText = (EditText) findViewById(R.id.register_code);
        // Any editor action on the code field, such as the keyboard's done key, submits the form
        // just like the submit button.
        codeEditText.setOnEditorActionListener(new OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                regist();
                return true;
            }
        });
        submitButton = (TextView) findViewById(R.id.register_submit);
        submitButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                BehaviorUtil.putAction(17004);
                regist();
            }
        });
        
        avater = (ImageView) findViewById(R.id.avater);
        avater.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicChooseDialog(v);
            }
        });
        
        permitPic = (ImageView) findViewById(R.id.driver_permit_pic);
        permitPic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicChooseDialog(v);
            }
        });
        registReceiver();
        //旧数据迁移
        if (!readFile()){
        	initLocation();
        }
    }
    
    /**
     * 显示选择图片途径的对话框
     */
    protected void showPicChooseDialog(final View target) {
        // Item 0 launches the camera and item 1 the gallery; whether the target view is the avatar
        // decides which request code pair is used.
        final CharSequence[] items = {"拍照", "相册"};
        AlertDialog dialog = new AlertDialog.Builder(self).setTitle("选择图片").setItems(items, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item){
                    case 0:
                        BehaviorUtil.putAction(17005);
                        try {
                            // Creates an empty media-store row for the camera to write into:
                            // external storage first, then internal if that throws or returns
                            // null; with neither, the camera is not launched.
                            tmpPicUri = getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        if (tmpPicUri == null){
                            try {
                                tmpPicUri = getContentResolver().insert(Images.Media.INTERNAL_CONTENT_URI, new ContentValues());
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                        if (tmpPicUri != null ){
                            int requestCode;
                            if (target == avater){
                                requestCode = CAMERA_AVATER_RESULT;
                            }else{
                                requestCode = CAMERA_PERMIT_RESULT;
                            }
                            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            i.putExtra( MediaStore.EXTRA_OUTPUT, tmpPicUri);
                            startActivityForResult(i, requestCode);   
                        }else{
                            Toast.makeText(self, "不能获取相册路径", Toast.LENGTH_SHORT).show();
                        }
                    break;
                    case 1 :
                        BehaviorUtil.putAction(17006);
                        int requestCode;
                        if (target == avater){
                            requestCode = PICKED_AVATER_RESULT;
                        }else{
                            requestCode = PICKED_PERMIT_RESULT;
                        }
                        // The gallery picker is pointed at the external images collection.
                        Uri chooseUri = Images.Media.EXTERNAL_CONTENT_URI;
                        if (chooseUri == null){
                            chooseUri = Images.Media.INTERNAL_CONTENT_URI;
                        }
                        if (chooseUri!= null){
                            Intent choosePictureIntent = new Intent(Intent.ACTION_PICK, chooseUri);
                            startActivityForResult(choosePictureIntent, requestCode);    
                        }else{
                            Toast.makeText(self, "找不到相册", Toast.LENGTH_SHORT).show();
                        }
                    break;
                }
            }
        }).create();
        dialog.show();
        // Adjusts the dialog's window after it is shown.
        Window.makeNotFullScreen(dialog);
    }
    
    private void initHead() {
		headView = (HeadView) this.findViewById(R.id.headView);
		headView.setTitle(this.getString(R.string.regist));
		headView.getLeftBut().setVisibility(View.GONE);
		// Only in dev or test configurations, a long press on the header opens ConfigActivity
		// through showIpConfirm.
		if(Config.isDev() || Config.isTest()){
			headView.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showIpConfirm();
					return true;
				}
			});
		}
	}
    
    /**
     * 设置城市的信息
     * 
     * @param cityName
     *            城市名
     * @param cityId
     *            城市id
     */
    private void setCity(String cityName, String cityId) {
        // Every city change also replaces the licence field with the session's stored licence for
        // that city name, discarding what the user had typed.
        this.cityName = cityName;
        this.cityId = cityId;
        cityNameTextView.setText(cityName);
        licenceEditText.setText(session.getCarLicense(cityName));
    }
    
    /**
     * 读取旧版的本地文件获取缓存数据
     */
    private boolean readFile(){
    	// Returns true only when the legacy file exists and every key is read. A missing key makes
    	// get return null, and the resulting exception is caught here and gives false, though
    	// fields set before it keep their new values. onCreate starts location only on false.
    	boolean readOver = false;
        InputStream mInputStream = null;
        try {   
            File bd = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+oldDataFile);
            if (!bd.exists()){
            	readOver = false;
                return readOver;
            }
            mInputStream = new FileInputStream(bd);
            // Reads the file in 512-byte chunks, decoding each chunk as UTF-8 and appending it
            // before the whole text is parsed as one JSON object.
            byte[] buf = new byte[512];
            int readSize = 0;
            StringBuilder sb = new StringBuilder();
            while ((readSize = mInputStream.read(buf)) != -1) {
                sb.append(new String(buf, 0, readSize, "utf-8"));
            }
            JsonObject j = new JsonParser().parse(sb.toString()).getAsJsonObject();
            setCity(j.get("cityName").getAsString(), j.get("cityId").getAsString());
            mobileEditText.setText(j.get("mobile").getAsString());
            licenceEditText.setText(j.get("licence").getAsString());
            permitEditText.setText(j.get("permit").getAsString());
            companyEditText.setText(j.get("company").getAsString());
            nameEditText.setText(j.get("name").getAsString());
            // Regenerating the code from the stored mobile and filling it in lets a migrated user
            // pass the check-code step without a new SMS.
            code = Util.generateCheckCode(j.get("mobile").getAsString());
            codeMobile = j.get("mobile").getAsString();
            codeEditText.setText(code);    
            readOver = true;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (mInputStream != null) {
                try {
                	mInputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return readOver;
    }
    
    /**
     * 城市切换时通知本界面
     */
    private void registReceiver() {
        citySwitchReceiver = new CitySwitchReceiver();
        // Registered with a permission, so only senders holding it are delivered; it is
        // unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter("cn.com.bravono.taxi.cityswitch");
        registerReceiver(citySwitchReceiver, intentFilter, "cn.com.bravono.taxi.permission.book", null);
    }
    
    private class CitySwitchReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extras "_CITY_NAME" and "_CITY_ID" carry the new city.
            setCity(intent.getStringExtra("_CITY_NAME"), intent.getStringExtra("_CITY_ID"));
        }
    }
    private void initLocation(){
    	//百度定位方法mark
    	locationClient = new LocationClient(self);
    	locationClient.registerLocationListener(self);
    	// GPS on and coordinate type "bd09ll". A scan span of 0, together with the stop in
    	// onReceiveLocation, gives a single fix.
    	LocationClientOption option = new LocationClientOption();
    	option.setOpenGps(true);
    	option.setCoorType("bd09ll");
    	option.setScanSpan(0);
    	locationClient.setLocOption(option);
    	locationClient.start();	
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Draft values kept under "reg_*" keys while the activity is stopped, for example behind
        // the camera or gallery; onDestroy deletes them.
        session.set("reg_code", code+"");
        session.set("reg_mobile", mobileEditText.getText().toString());
        session.set("reg_name", nameEditText.getText().toString());
        session.set("reg_licence", licenceEditText.getText().toString());
        session.set("reg_company", companyEditText.getText().toString());
    }
    
    
    @Override
    protected void onStart() {
        super.onStart();
        // Each field is refilled from the session only when its getText() returns null.
        if (mobileEditText.getText() == null){
            mobileEditText.setText(session.get("reg_mobile"));
        }
        if (nameEditText.getText() == null){
            nameEditText.setText(session.get("reg_name"));
        }
        if (licenceEditText.getText() == null){
            licenceEditText.setText(session.get("reg_licence"));
        }
        if (companyEditText.getText() == null){
            companyEditText.setText(session.get("reg_company"));
        }
    }
    
    /**
     * 注册
     */
    protected void regist(){
        final String phone = mobileEditText.getText().toString();
        final String name = nameEditText.getText().toString();
        final String drivingPermit = permitEditText.getText().toString();
        final String taxiNumber = licenceEditText.getText().toString();
        final String company = companyEditText.getText().toString();
        final String enteredCode = codeEditText.getText().toString();
        final String recommendPhone = mRecommendPhone.getText().toString();
        View error = null;
        String errorMsg = null;
        // Submit stays disabled from here. Each validation failure below re-enables it; on the
        // valid path, the upload and registration callbacks or the worker's finally block
        // re-enable it.
        submitButton.setEnabled(false);
        // The city is checked first, then the fields in a fixed order, and only the first failure
        // is reported. For example, a bad phone number with no avatar shows only the phone
        // message.
        if (!TextUtils.isEmpty(cityId) && !cityId.equals("-1") && 
        		!TextUtils.isEmpty(cityName) && !cityName.equals(DEFAULT_CITY_LABLE1) &&!cityName.equals(DEFAULT_CITY_LABLE2)){
            if (!phone.matches(Util.REGEX_MOBILE)){
                error = mobileEditText;
                errorMsg = "请输入正确的手机号码";
            }else if (name == null || name.equals("")){
                error = nameEditText;
                errorMsg = "请输入正确的姓名";
            }else if(!taxiNumber.matches(Util.REGEX_TAXI_NUM)){
                error = licenceEditText;
                errorMsg = "请输入正确的车牌号码";
            }else if(TextUtils.isEmpty(drivingPermit)){
                error = permitEditText;
                errorMsg = "请输入正确的准驾号";
            }else if(!company.matches(Util.REGEX_COMPANY)){
                error = companyEditText;
                errorMsg = "请输入正确的公司名称";
            }else if (avaterUri == null){
                error = avater;
                errorMsg  = "请选择头像";
            }else if (permitUri == null){
                error = permitPic;
                errorMsg  = "请选择证件照";
            }else if (TextUtils.isEmpty(enteredCode)|| !code.equals(enteredCode) || !phone.equals(codeMobile)){
                codeEditText.setText("");
                error = codeEditText;
                errorMsg = "请输入正确的验证码";
            }else if(!((CheckBox) findViewById(R.id.tiaokuan)).isChecked()){
                error = findViewById(R.id.tiaokuan);
                errorMsg = "请确认您是否同意服务条款";
            }
        }else{
            error = cityNameTextView;
            errorMsg = "请选择城市";
        }
        // Failure feedback: toast, focus, shake animation and, for text fields, select-all so the
        // user can retype.
        if (error != null){
        	submitButton.setEnabled(true);
            Toast.makeText(self, errorMsg, Toast.LENGTH_SHORT).show();
            error.requestFocus();
            error.startAnimation(AnimationUtils.loadAnimation(self, R.anim.shake));
            if (error instanceof EditText){
                ((EditText)error).selectAll();
            }
            return;
        }
        // The phone string is parsed to a Long and also passed as text; the plate is upper-cased
        // with Locale.CHINA before sending.
        realRegist(Long.valueOf(phone), cityId, cityName, name, drivingPermit, phone, company, taxiNumber.toUpperCase(Locale.CHINA), avaterUri, permitUri, recommendPhone);
    }
    
    /**
     * Runs the submission on a new thread behind a progress dialog. Both uploads and the
     * registration report through callbacks, and every failure branch cancels the dialog and
     * re-enables submit.
     */
    private void realRegist(final Long phoneId,final String cityId,final String cityName,final String name,final String drivingPermit,final String phone,final String company,final String taxiNumber,
    					final Uri avaterUri, final Uri permitUri, final String recomderPhone){
    	final Dialog progressDialog = Window.wait(self,getString(R.string.dialog_progress));
    	progressDialog.show();
    	new Thread(){
    		public void run() {
        		try {
        			if(avaterUri!=null){
        				// The path from the Uri is replaced below by the compressed copy; only
        				// that copy is uploaded for the avatar.
        				String avaPath= getPicPathFromUri(avaterUri, self);
						
						// Compression returning null becomes an ETException, whose message the
						// catch block shows as is.
						byte[] data = createUpLoadPicBytes(avaterUri);
	                    if (data == null){
	                        throw new ETException("头像压缩失败,请重新选择头像后重试\r\n");
	                    }
	                    // The compressed bytes are written to "avatar.jpg" in the cache directory,
	                    // overwriting any earlier copy.
	                    avaPath = new File(getCacheDir(), "avatar.jpg").getPath();//上传压缩后的头像
	                    FileOutputStream out = new FileOutputStream(avaPath);
	                    out.write(data);
	                    out.close();
						// upFile returns before the upload finishes. This thread then ends, and
						// its finally block re-enables submit while the uploads may still be
						// running.
						Util.upFile(avaPath,new FileUploadUtils.Callback<String>(){

							@Override
							public void onFailure(HttpException e) {
								avatarUploaded= false;
								 progressDialog.cancel();
								 submitButton.setEnabled(true);
								 Toast.makeText(RegisterActivity.this, "头像上传失败", Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onSucess(String sucess) {
								avatarUrl = sucess;
								avatarUploaded= true;
								
	                            if(permitUri!=null){
	                            	// The permit is uploaded from the path resolved from its Uri,
	                            	// without the compression the avatar gets.
	                            	String perPath= getPicPathFromUri(permitUri, self);
	        						Util.upFile(perPath, new FileUploadUtils.Callback<String>(){

										@Override
										public void onFailure(
												HttpException e) {
											permitUploaded=false;
											 progressDialog.cancel();
											 submitButton.setEnabled(true);
											 Toast.makeText(RegisterActivity.this, "证件照上传失败", Toast.LENGTH_SHORT).show();
										}

										@Override
										public void onSucess(
												String sucess) {
											permitUrl = sucess;
											permitUploaded=true;
											// Registration runs on its own thread because
											// utilData.regist returns the new id directly and any
											// failure reaches it as an exception.
											registerThread= new Thread(){
												public void run() {
												    super.run();
				                    				try {
				                    					 // The 255 argument is passed as a constant; carType
				                    					 // comes from the radio group.
				                    					 Long id = utilData.regist(phoneId, cityId, cityName, name, drivingPermit, phone, company, taxiNumber, avatarUrl, permitUrl, 255,carType, recomderPhone);
				                    				        // On success, the identity fields, the city and the
				                    				        // returned id are stored in the session and in the
				                    				        // app-wide state.
				                    				        session.set("_TAXI_ID", String.valueOf(id));
				                    				        session.set("_TAXI_PHONE", phone);
				                    				        session.set("_TAXI_COMPANY", company);
				                    				        session.set("_TAXI_NAME", name);
				                    				        session.set("_TAXI_NUMBER", taxiNumber);
				                    				        session.set("_TAXI_DRIVINGPERMIT", drivingPermit);
				                    				        session.set("_CITY_ID", cityId);
				                    				        session.set("_CITY_NAME", cityName);
				                    				        // The avatar URL is stored only when it is
				                    				        // non-empty.
				                    				        if (!TextUtils.isEmpty(avatarUrl)){
				                    				            session.set("_AVATAR", avatarUrl);
				                    				        }
				                    				        TaxiApp.getInstance().setId(id);
				                    				        TaxiState.Driver.id = id;
				                    				        // Integer.valueOf throws for a non-numeric cityId;
				                    				        // that exception lands in the catch below like a
				                    				        // server failure.
				                    				        TaxiState.Driver.cityId = Integer.valueOf(cityId);
				                    				        //删除旧版缓存文件
				                    				        setResult(Activity.RESULT_OK);
				                    				        finish();
				                    				        File bd = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+oldDataFile);
				                    				        if (bd.exists()){
				                    				        	bd.delete();
				                    				        }
				                    				} catch (Exception e) {
				                    					e.printStackTrace();
				                    					progressDialog.cancel();
				                    					// Views cannot be touched from this thread, so the
				                    					// failure is posted to registerHandler with what = 1
				                    					// and the exception message.
				                    					Message msg = new Message();
				                    					msg.what =1;
				                    					msg.obj = e.getMessage();
				                    					registerHandler.sendMessage(msg);
				                    				}
												};
											};
											registerThread.start();//注册

										}
									
	        						});
	                            }
								
							}
							
						});
        			}
				}catch (final Throwable e) {
					// Covers failures before the uploads start, such as compression or writing the
					// cache file. An ETException shows its own message; anything else shows a
					// generic network failure. Both are posted through AsyncUtil.handle.
					e.printStackTrace();
					AsyncUtil.handle(new LoadCallback<Object>(){

						@Override
						public void handle(Object result) {
							progressDialog.cancel();
							if(e instanceof ETException){
    					    	Toast.makeText(RegisterActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
    					    }else{
    					    	Toast.makeText(RegisterActivity.this, "注册失败，可能是网络问题", Toast.LENGTH_SHORT).show();
    					    }
						}
						
					},null);
				}finally{
					// Runs as soon as this thread finishes scheduling the upload, not when the
					// upload completes.
					AsyncUtil.handle(new LoadCallback<Object>(){

						@Override
						public void handle(Object result) {
							submitButton.setEnabled(true);
						}
						
					},null);
				}
		}}.start();
    }
    
    //上传的头像只能小于200k  
    protected byte[] createUpLoadPicBytes(Uri mAvatorUri) {
        // Limits are 1024x1024 pixels and 1024*200 = 204800 bytes; the last argument is passed
        // through as is.
        return ImageUtil.getResizedImageData(1024, 1024, 1024*200, 30, mAvatorUri, self);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks for confirmation and finishes only after the user confirms; returning true
        // consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	Window.confirm(self, "确定要退出注册吗？", new cn.com.bravono.taxi.common.Callback<Object>(){

				@Override
				public void handle(Object data) {
					finish();
				}
        		
        	});
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Created in onCreate; it sends the SMS code and performs the registration.
     */
    UtilData utilData;
    
    @Override
    protected void onDestroy() {
        // Teardown order: stop location, unregister the receiver, delete the "reg_*" drafts, then
        // close the session and null it so later code sees no session.
        if (locationClient != null){
            locationClient.stop();
        }
        if (citySwitchReceiver != null){
            unregisterReceiver(citySwitchReceiver);
            citySwitchReceiver = null;
        }
        if (session != null){
            session.delete("reg_code");
            session.delete("reg_mobile");
            session.delete("reg_name");
            session.delete("reg_licence");
            session.delete("reg_company");
            session.close();
            session = null;
        }
        super.onDestroy();
    }
    
    @Override
    public void onReceiveLocation(BDLocation location) {
   	    if (null != location ) {
   	    	locationClient.unRegisterLocationListener(RegisterActivity.this); //缓存机制会一直返回最后一次数据，第一次回调定位的时候就去掉注册
   	    	locationClient.stop();
   	    	
   	    	// Degrees are scaled to integer microdegrees for GeoPoint, e.g. 116.404 becomes
   	    	// 116404000; note the constructor takes latitude first.
   	    	int lng = (int) (location.getLongitude() * 1E6);
   	    	int lat = (int) (location.getLatitude() * 1E6);
   	    	MapUtil.getCityByLocation(0, 1L, new GeoPoint(lat, lng), new cn.com.bravono.taxi.common.Callback<Object>(){
				@Override
				public void handle(Object data) {
					boolean gothrow = false;
					try {
						if(data==null){
							gothrow = true;
						}
						// The result is cast to an array with the city name at index 1. With null
						// data, this cast throws, so that case also ends in error().
						Object o[] = (Object[])data;
    					String result =  (String)o[1];
    		        	
    		           if(!TextUtils.isEmpty(result)){
    		        	   String tmpGuessCityId = null;
    		        	   // The first two characters of the city name are the key for
    		        	   // session.getCityIdBySimple. A name shorter than two characters throws
    		        	   // here and goes to error().
    		        	   String subCityId = result.substring(0, 2);
    		        	   if(!TextUtils.isEmpty(subCityId) ){
    	    					tmpGuessCityId =session.getCityIdBySimple(subCityId);
    	    		       }
        		           if(tmpGuessCityId != null){
							setCity(result, tmpGuessCityId);
        		           }else{
        		        	   gothrow = true;
        		           }
    		           }else{
    		        	   gothrow = true;
    		           }
    		           // Every unresolved case is turned into an exception so that one path,
    		           // error(), resets the city to the "select manually" placeholder with id
    		           // "-1".
    		           if(gothrow){
    		        	   throw new Exception();
    		           }
					} catch (Exception e) {
						error(e);
					}
				}
				@Override
				public void error(Throwable e) {
						super.error(e);
						setCity(DEFAULT_CITY_LABLE2, "-1");
				}
			});
   	    }
    }
    protected void showIpConfirm() {
    	// Opens ConfigActivity; reachable only through the dev/test long press set up in initHead.
    	self.startActivity(new Intent(self,ConfigActivity.class));
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera results take tmpPicUri because the camera wrote into that entry; gallery results
        // take the Uri from the returned intent. A non-OK result keeps the previous photo.
        switch (requestCode) {
            case CAMERA_AVATER_RESULT:
                if (resultCode == RESULT_OK){
                    avaterUri = tmpPicUri;
                    setImage(avater, avaterUri);
                }
                break;
            case CAMERA_PERMIT_RESULT:
                if (resultCode == RESULT_OK){
                    permitUri = tmpPicUri;
                    setImage(permitPic, permitUri);
                }
                break;
            case PICKED_AVATER_RESULT:
                if (resultCode == RESULT_OK){
                    avaterUri = data.getData();
                    setImage(avater, avaterUri);
                }
                break;
            case PICKED_PERMIT_RESULT:
                if (resultCode == RESULT_OK){
                    permitUri = data.getData();
                    setImage(permitPic, permitUri);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private void setImage(ImageView imageView, Uri imageFile){
        // The preview is decoded from bytes resized to the ImageView's current width and height. A
        // null bitmap leaves the old image in place and shows a toast.
        Bitmap bit = ImageUtil.getPicFromBytes(ImageUtil.getResizedImageData(imageView.getWidth(), imageView.getHeight(), 1024 * 200, 30, imageFile, self), null);   
        if (bit != null){
            imageView.setImageBitmap(bit);
        }else{
            Toast.makeText(self, "选择图片失败，可能是图片不存在", Toast.LENGTH_SHORT).show();
        }
    }
    
    public static String getPicPathFromUri(Uri uri,Activity activity) {
    	String value = uri.getPath();
        if (value.startsWith("/external")) {
            String[] proj = {Media.DATA };
            Cursor cursor = activity.managedQuery(uri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(Media.DATA);
            cursor.moveToFirst();
            value = cursor.getString(column_index);
        }
        return value;

    }
	
}
