/*
 * Runs one full-screen WebView screen that loads a URL taken from the starting intent, carries a
 * session cookie from page to page and into new windows, and gives page script access to device
 * features. onCreate reads the URL and cookie extras, configures the WebView and loads the page.
 * webViewClient records each navigated URL and parses cookies when a page finishes.
 * MyWebChromeClient opens popup windows as new instances of this same activity and handles
 * uploads, fullscreen video and script dialogs. Camera, gallery, video and scanner results come
 * back through onActivityResult by request code, and each answers the pending upload callback
 * field set before its request was started.
 */
package com.valbebex.wntech;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.valbebex.wntech.bean.ZxingConfig;
import com.valbebex.wntech.scaner.CaptureActivity;
import com.valbebex.wntech.tools.BitMapHelper;
import com.valbebex.wntech.tools.CacheUtilsMengQ;
import com.valbebex.wntech.tools.FileUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommWebView extends AppCompatActivity implements PermissionInterface{
    /**
     * Cookie string last read for the current URL. onPageFinished stores it with the WNONET pair
     * removed, it is appended after the VALBEBEX pair when cookies are synced, and it is passed to
     * new windows as the COOKIESTR extra.
     */
    private String onlycookies = "";            // cookie用于运行同步
    /**
     * Value written into the VALBEBEX cookie. It starts from the COOKIEID extra and is replaced by
     * the WNONET value whenever onPageFinished finds one.
     */
    private String cookieId = "";               // 用户cookie-id
    private String cookieName = "";             // 用户cookie-name
    /**
     * True from the start of a cookie write until its completion callback runs, or right after the
     * sync on pre-Lollipop devices. onKeyDown ignores keys while it is true.
     */
    private boolean isset_cookie = false ;      //是否正在写cookie
    /**
     * Camera output location set by takePhoto. onActivityResult case 10 reads the captured picture
     * from this path.
     */
    private Uri tempPicturePath;                //图片路径缓存的文件对象
    /**
     * Video output location set by takeVedio. onActivityResult case 11 and extractFrame read the
     * recording from this path.
     */
    private Uri tempVideoPath;                  //视频路径缓存的文件对象
    
    /**
     * Pending single-Uri callback from the legacy openFileChooser path. While it is non-null, new
     * legacy chooser requests are ignored, and case 500 answers it and clears it.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending multi-Uri callback shared by takePhoto, takeVedio and the gallery chooser. Cases 10,
     * 11 and 400 of onActivityResult answer it, and most of their paths then null it.
     */
    private ValueCallback<Uri[]> mUploadMessageForAndroid5;     // on 5.0
    
    private Handler handleLoad;
    
    private WebView show;
    private WebSettings webSettings;
    private PopupWindow pop;
    private View mErrorView;
    
    /**
     * True between onShowCustomView and onHideCustomView. While it is set, onKeyDown consumes Back
     * without navigating.
     */
    private boolean fullscreen_video = false;         // 视频全屏播放
    private FrameLayout videoview;
    /**
     * Fullscreen video view currently added to videoview. A non-null value means fullscreen is
     * active, so a second show request is refused.
     */
    private  View xCustomView;
    /**
     * Callback from the last onShowCustomView. onHideCustomView calls it so the page knows
     * fullscreen has ended.
     */
    private  WebChromeClient.CustomViewCallback xCustomViewCallback;
    private ProgressBar loadingProgress;
    private TextView errorMessage;
    private LinearLayout errorPage;
    private LinearLayout webviewlayout;
    /**
     * When true at a Back press, onKeyDown sets url to the history entry before the current one,
     * so a retry from the error page reloads that page.
     */
    boolean mIsErrorPage ;
    /**
     * Records how the upload popup was closed: 0 means no button, 1 means camera or video, 2 means
     * gallery, 4 means cancel or background. onDismiss answers the callback with null only when
     * the value is still 0, then resets it to 0.
     */
    private int click_who = 0 ;//选择完成后关闭回调用
    private Context context;            // 程序上下文
    /**
     * Location client created in onCreate and started from script through startLocations. Its
     * callbacks push the results back into the page.
     */
    private wnlocations locations = null;

    private String publicurl;

    /**
     * Current page URL. It starts from the intent, shouldOverrideUrlLoading and onKeyDown update
     * it, and the error-page retry, onResume and onRestart use it.
     */
    private String url;
    private String oldurl;
    private PermissionHelper permissionHelper;

    private LinearLayout ll_popup; //popup.xml

    /**
     * Permissions requested at startup and checked before camera or video capture.
     * requestPermissionsFail replaces this array with only the denied entries, so later checks run
     * against that smaller list.
     */
    private String[] mPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };





    /**
     * Builds the whole screen. It hides the title and action bar, starts permission requests,
     * configures the WebView, copies the intent extras into the cookie fields, syncs cookies and
     * loads the start URL, then wires up location and download handling.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView below, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉头标题栏目
        this.getSupportActionBar().hide(); //隐藏标题栏!重要！！！
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.cwebview);
        // The application context is used so the location client and permission checks do not hold
        // this activity.
        context = getApplicationContext() ;
        permissionHelper = new PermissionHelper(this,this);
        // Permission results come back asynchronously through onRequestPermissionsResult, so the
        // page starts loading before the user has answered.
        permissionHelper.requestPermissions();//申请权限
        CacheUtilsMengQ.Initial();//缓存文件夹初期化
        errorPage = findViewById(R.id.errorPage);
        webviewlayout = findViewById(R.id.webviewlayout);
        errorMessage = findViewById(R.id.errorMessage);
        loadingProgress = findViewById(R.id.loadProgress);
        loadingProgress.setMax(100);
        /* 重新加载 */
        errorMessage.setOnClickListener(new View.OnClickListener() {
            // Tapping the error text retries. It hides the error page and reloads url, which by
            // now may be the last URL passed to shouldOverrideUrlLoading rather than the start
            // URL.
            @Override
            public void onClick(View v) {
                if(show  != null){
                        hideErrorPage();
                        show.loadUrl(url);
                }
            }
        });
        videoview = findViewById(R.id.video_view);
        show = findViewById(R.id.browser);
        show.canGoBack();
        // The true argument also deletes disk files, so every new instance starts with an empty
        // resource cache for the whole app.
        show.clearCache(true); //清除缓存
        final Intent intent = this.getIntent();
        url = intent.getStringExtra("URL");
        if(url != null && !url.equals("") ){
            Pattern wnplay_pattern = Pattern.compile("^https://(?:[^/]*)/(wnplay)/(?:.*)$");
            Matcher wnplay_matcher = wnplay_pattern.matcher(url);
            String is_wnplay = "";
            if(wnplay_matcher.find()){
                is_wnplay = wnplay_matcher.group(1);
            }
            if(is_wnplay.equals("wnplay")){
                setStatusBarVisibility(false); //隐藏顶部栏
            }
        }


        // Defaults only when the extra is absent. An empty-string URL stays empty.
        if (url == null ) {
            url = "https://m.app.example/start.php";
        }

        onlycookies = intent.getStringExtra("COOKIESTR");
        cookieId = intent.getStringExtra("COOKIEID");
        cookieName = intent.getStringExtra("COOKIENAME");
        // Missing extras are turned into empty strings so the later trim and equals calls cannot
        // hit null.
        if(onlycookies == null)onlycookies = "";
        if(cookieId == null)cookieId = "";
        if(cookieName == null)cookieName = "";

        //加载系统设置
        webSettings = show.getSettings();
        //支持缩放，默认为true。是下面那个的前提。
        webSettings.setBuiltInZoomControls(true);
        //隐藏原生的缩放控件
        webSettings.setDisplayZoomControls(false);
        //去掉表单自动填充
        webSettings.setSaveFormData(false);
        //支持缩放
        webSettings.setSupportZoom(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        //设置布局以适应屏幕大小
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        //开启JavaScript支持
        webSettings.setJavaScriptEnabled(true);
        // 开启地理位置功能
        webSettings.setGeolocationEnabled(true);

        //LocalStorage（重要）
        webSettings.setDomStorageEnabled(true);//离线缓存
        // Together with setDomStorageEnabled, this keeps page storage under the app's cache
        // directory from confs.
        webSettings.setDatabasePath(confs.CacheDataDir);
        // 启动数据缓存
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // With LOAD_CACHE_ELSE_NETWORK, a cached copy is served even when it is stale, and the
        // network is used only on a cache miss.
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);

        // 1024 * 1024 * 100 = 104,857,600 bytes, a 100 MB limit for the app cache.
        webSettings.setAppCacheMaxSize(1024*1024*100L);
        String appCachePath = getApplicationContext().getDir("cache",Context.MODE_PRIVATE).getPath();
        webSettings.setAppCachePath(appCachePath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets video and audio start without a tap, which helps autoplay pages and the
            // fullscreen flow in onShowCustomView.
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        /**
         * 多窗口
         */
        webSettings.setSupportMultipleWindows(true);
        // With multiple windows on, window.open and target=_blank links go to
        // MyWebChromeClient.onCreateWindow and do not load in place.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//支持JS打开新窗口
        webSettings.setDefaultTextEncodingName("UTF-8");//设置编码格式

        show.setWebChromeClient(new MyWebChromeClient());
        show.setWebViewClient(new webViewClient());
        //SDcard读写
        webSettings.setAllowFileAccess(true);

        /** 混合内容：同浏览器，只允许图片、音视频 **/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Insecure images and media load as in a browser; insecure scripts do not:
            show.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        //可以与JS交互
        show.addJavascriptInterface(this, "valbebex");
        //设置UA，跟在原来的UA后面
        final String UA = show.getSettings().getUserAgentString();
        String webagent  = "valbebex-system";
        // The marker is appended straight onto the existing agent string with no separator, so
        // servers must look for it as a substring.
        show.getSettings().setUserAgentString(UA.concat(webagent));


        //同步Cookies
        onlycookies = CookieManager.getInstance().getCookie(url);
        // Cookies are rewritten at start-up only when a cookie id arrived in the intent.
        if (cookieId != null && !cookieId.trim().equals("")) {
            synchronousWebCookies(this, url, onlycookies, show);
        }


        //外部协议交由系统处理
        try{
            // Hands these schemes to whatever app handles them, and any exception is swallowed.
            // The WebView still calls loadUrl on the same URL afterwards.
            if(url != null && url.startsWith("weixin://") || url.startsWith("alipays://")|| url.startsWith("mailto://") || url.startsWith("tel://")){
                Intent intentv = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                startActivity(intentv);
            }
        }catch(Exception ex){

        }

        // Requests to this payment host get an explicit Referer header pointing at the app's site.
        // Every other URL loads with no extra headers.
        if(url.startsWith("https://wx.tenpay.com")){
            Map<String, String> map = new HashMap<String, String>();
            map.put("Referer", "https://www.app.example");
            show.loadUrl(url,map);
        }else{
            show.loadUrl(url);
        }


        //定位初始化
        locations = new wnlocations(context){
            // Location callbacks may not arrive on the UI thread, so the call is posted to the
            // WebView. infos is spliced in unquoted, so it must already be a valid script
            // expression such as a JSON object.
            @Override
            protected  void hasLocations(final AMapLocation amapLocation,final String infos){
                show.post(new Runnable(){
                    @Override
                    public void run() {
                        show.loadUrl("javascript:setLocations(" + infos + ");");
                    }
                });
            }
            @Override
            protected  void hasLocations(final int error){
                // Only the permission-denied error code leads to a dialog. Every other location
                // error code is dropped without feedback.
                if(error == AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION){
                    PermissionUtil.PermissionDialog(CommWebView.this,"定位权限没打开，请到设置->权限管理->示例应用->启用定位权限");
                }
            }
        };

        // 下载监听
        show.setDownloadListener(new DownloadListener() {//扩展下载监听器
            @Override
            public void onDownloadStart(String dwurl, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads go to an external app through a browsable VIEW intent, and this screen
                // then finishes, so the user lands back on the calling screen.
                Intent intend = new Intent(Intent.ACTION_VIEW);
                intend.addCategory(Intent.CATEGORY_BROWSABLE);//硬性直接下载
                intend.setData(Uri.parse(dwurl)); //直接另启动下载下载
                startActivity(intend);
                finish();
            }
        });



    }

    @Override
    public String[] getPermissions() {
        return mPermissions;//设置需要申请的权限
    }

    /**
     * Request code 0 tags the permission request, and PermissionHelper matches on it in
     * requestPermissionsResult.
     */
    @Override
    public int getPermissionsRequestCode() {
        return 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The helper checks the grant results and calls back into requestPermissionsSuccess or
        // requestPermissionsFail.
        permissionHelper.requestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void requestPermissionsSuccess() {
        //不做处理
    }
    /**
     * Lists what was denied in a dialog. For example, denied CAMERA and ACCESS_FINE_LOCATION
     * produce a camera line and a location line, and a case with no listed text adds nothing.
     */
    @Override
    public void requestPermissionsFail() {
        //判断哪些权限未授予
        StringBuilder sb = new StringBuilder();
        mPermissions = PermissionUtil.getDeniedPermissions(this, mPermissions);
        for (String permission : mPermissions) {
            switch (permission) {
                case Manifest.permission.CAMERA:
                    sb.append("相机权限(用于拍照，视频聊天);\n");
                    break;
                case Manifest.permission.RECORD_AUDIO:
                    sb.append("麦克风权限(用于发语音，语音及视频聊天);\n");
                    break;
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    sb.append("存储,读取权限(用于存储必要信息，缓存数据);\n");
                    break;
                case Manifest.permission.ACCESS_FINE_LOCATION:
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    sb.append("位置权限(用于定位示例应用开通的周边服务);\n");
                    break;
            }
        }
        PermissionUtil.PermissionDialog(this,"程序运行需要如下权限：\n" + sb.toString() + "请在应用权限管理进行设置！");
    }

    // For Android >= 5.0
    private void openFileChooserImplForAndroid5(ValueCallback<Uri[]> uploadMsg) {
        // Image-only gallery pick. The chosen Uri comes back in onActivityResult case 400, which
        // answers the callback stored here.
        mUploadMessageForAndroid5 = uploadMsg;
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        startActivityForResult(chooserIntent, 400);
    }

    //拍视频
    private void takeVedio(ValueCallback<Uri[]> uploadMsg){
        // Records video for upload. It stores the callback, caps the recording at 30 seconds and
        // 1024 * 1024 * 45 = 47,185,920 bytes, and starts the camera with request code 11.
        mUploadMessageForAndroid5 = uploadMsg;
        //存在SD卡时才录制
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            int currentapiVersion = Build.VERSION.SDK_INT;
            // The Uri returned here is what case 11 later reads the recording from, so it must be
            // set before the camera starts.
            tempVideoPath = FileUtils.getOutputMediaFile(1);
            Intent vedioIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            //设置视频录制的最长时间(秒)，仅针对MediaStore.ACTION_VIDEO_CAPTURE有效
            vedioIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT,30);
            //设置视频大小的最大值，仅针对MediaStore.ACTION_VIDEO_CAPTURE有效
            vedioIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1024 * 1024 * 45L);
            //指定横竖屏
            vedioIntent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION,ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            vedioIntent.putExtra(MediaStore.EXTRA_FULL_SCREEN,0);
                if (currentapiVersion < Build.VERSION_CODES.N) {
                    vedioIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempVideoPath);
                    startActivityForResult(vedioIntent, 11);
                } else {//当前位置7.0以上
                    if (vedioIntent.resolveActivity(getPackageManager()) != null) {
                        ContentValues contentValues = new ContentValues(1);
                        contentValues.put(MediaStore.Video.Media.DATA, tempVideoPath.getPath());
                        Uri uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
                        vedioIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        startActivityForResult(vedioIntent, 11);
                    }
                }
        } else {
            // Without mounted external storage, the callback is answered with null right away so
            // the page's file input is not left waiting.
            uploadMsg.onReceiveValue(null);
            Toast.makeText(this, "请检查手机是否有SD卡", Toast.LENGTH_LONG).show();
        }
    }



    //拍照 - 适配7.0以上版本
    private void takePhoto(ValueCallback<Uri[]> uploadMsg) {
        // Same flow as takeVedio but for a still photo with request code 10. The picture ends up
        // at tempPicturePath on every API level.
        mUploadMessageForAndroid5 = uploadMsg;
        //存在SD卡时才拍照
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            int currentapiVersion = Build.VERSION.SDK_INT;
            tempPicturePath = FileUtils.getOutputMediaFile(2);
            Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Below Android 7.0 the file Uri can be passed directly. Later versions go through the
            // MediaStore insert in the else branch.
            if (currentapiVersion < Build.VERSION_CODES.N) {
                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempPicturePath);
                startActivityForResult(pictureIntent, 10);
            } else {//当前位置7.0以上
                if (pictureIntent.resolveActivity(getPackageManager()) != null) {
                    ContentValues contentValues = new ContentValues(1);
                    contentValues.put(MediaStore.Images.Media.DATA, tempPicturePath.getPath());
                    Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    startActivityForResult(pictureIntent, 10);
                }
            }
        } else {
            uploadMsg.onReceiveValue(null);
            Toast.makeText(this, "请检查手机是否有SD卡", Toast.LENGTH_LONG).show();
        }
    }

    //显示错误页面
    protected void showErrorPage(String message) {
        // The error page overlays the WebView. The message text doubles as the retry button wired
        // up in onCreate.
        errorPage.setVisibility(View.VISIBLE);
        errorMessage.setText(message);
    }

    //隐藏错误页面
    protected void hideErrorPage() {
        errorPage.setVisibility(View.GONE);
        errorMessage.setText("");
    }

    /**
     * 利用JavaScriptInterface传递数据-自定义函数供 js 调用
     */
    @JavascriptInterface
    public void goback(){
        // Lets page script close this screen, so a window opened by onCreateWindow returns to its
        // parent.
        this.finish();
    }

	/**
     * 提供 js 调用系统信息
     */
    @JavascriptInterface
    public void sysinfos(){
        // Builds a script object literal with single-quoted strings, for example
        // {os:'Android',appVer:'2.1',appCode:21,model:'X1',sdkVer:'28',osVer:'9'}, and passes it
        // to the page's sysinfoCallback. It is not strict JSON.
        PackageManager pm = this.getPackageManager();
        PackageInfo pi = null;
        try{
            pi = pm.getPackageInfo(this.getPackageName(),0);
            final String sysinfo = "{os:'Android',appVer:'"+pi.versionName+"',appCode:"+pi.versionCode+",model:'"+ Build.MODEL +"'" + ",sdkVer:'"+ Build.VERSION.SDK +"',osVer:'"+ Build.VERSION.RELEASE +"'}";
            // Bridge methods run on a WebView background thread, so loadUrl has to be posted to
            // the view's UI thread.
            show.post(new Runnable(){
                @Override
                public void run() {
                    show.loadUrl("javascript:sysinfoCallback("+sysinfo+")");
                }
            });
        }catch(PackageManager.NameNotFoundException ex){
            ex.printStackTrace();
        }
    }

    /**
     * 启动定位
     */
    @JavascriptInterface
    public void startLocations(){
        // Results come back asynchronously through the hasLocations overrides set up in onCreate.
        locations.startLocation();
    }

    @JavascriptInterface
    public void scaner(){
        Intent intents = new Intent(this, CaptureActivity.class);
        ZxingConfig zxingConfig = new ZxingConfig();
        zxingConfig.setPlayBeep(true);///是否播放扫描声音
        zxingConfig.setShake(true);///是否震动
        zxingConfig.setDecodeBarCode(true);///是否扫描条形码
        zxingConfig.setReactColor(R.color.colorGreen);///设置扫描框四个角的颜色
        zxingConfig.setFullScreenScan(false);///设为false则只会在扫描框中扫描
        intents.putExtra("zxingConfig", zxingConfig);
        // Request code 15 routes the scan result to onActivityResult, which calls the page's
        // scanerCallback.
        startActivityForResult(intents, 15);
    }


    /*****************************下面事件监听******************************/

    /**
     * 监听返回键
     */
    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event) {
        // Handles only the press and not the release. While a cookie write is pending it returns
        // false without calling super, so Back is dropped.
        if (event.getAction() == KeyEvent.ACTION_DOWN && isset_cookie == false ) {//做下判断，不然每次都会调用两次
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // With history, Back is always consumed. During fullscreen video it consumes the
                // key without navigating, and onHideCustomView is left to end fullscreen.
                if (show.canGoBack()) {
                    if (!fullscreen_video)//视频全屏的时候点击
                        show.goBack();
                    if(mIsErrorPage){
                        // Index size - 2 is the entry before the current one. For example, with 3
                        // entries it reads index 1. canGoBack guarantees at least 2 entries.
                        url = show.copyBackForwardList().getItemAtIndex(show.copyBackForwardList().getSize() - 2).getUrl(); //加载上一页面的地址
                    }
                    return true;
                }
            }
            // Without history, the default handling runs and Back closes this screen.
            return super.onKeyDown(keyCode, event);
        }else{
            return false;
        }
    }


    @Override
    protected void onPause() {
        show.onPause();//暂停WebView
        // pauseTimers stops timers for every WebView in the process, not just this one, and
        // onResume undoes it.
        show.pauseTimers();//所有WebView定时器暂停
        super.onPause();
    }

    private void setStatusBarVisibility(boolean isVisible) {
        // setFlags with FLAG_FULLSCREEN as the mask sets the flag when hiding and clears it when
        // showing. Only false is passed in this class.
        int flag = isVisible ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setFlags(flag, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }


    @Override
    protected void onResume() {
        //同步Cookies
        final String oldcookies = CookieManager.getInstance().getCookie(url);
        onlycookies = oldcookies;
        synchronousWebCookies(this, url, oldcookies, show);
        show.onResume();
        show.resumeTimers();//恢复pauseTimers状态
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super so it releases its native resources while the
        // window still exists.
        show.destroy();//必须调用此方法
        super.onDestroy();
    }


    @Override
    protected void onRestart() {
        // Repeats the onResume cookie rewrite. When both run on a return to the screen, the write
        // happens twice.
        final String oldcookies = CookieManager.getInstance().getCookie(url);
        onlycookies = oldcookies;
        synchronousWebCookies(this, url, oldcookies, show);
        super.onRestart();
    }

    //清除WEB cookies - domain 域名,为空时不处理, show 浏览器
    public void clearWebCookies(Context uicontext, String domain, WebView show){
        // A null or blank domain does nothing. Otherwise it wipes all cookies and, on Lollipop and
        // later, writes back only VALBEBEX with the current cookieId. The domain argument is the
        // URL passed to setCookie, while the cookie's own domain attribute is fixed.
        if (domain != null && !domain.trim().equals("")) {
            isset_cookie = true;
            // Pre-Lollipop devices need CookieSyncManager created before CookieManager is used.
            // Their flag is cleared at once because no completion callback is available there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.createInstance(uicontext);//创建sessionID
                CookieManager.getInstance().removeAllCookie();
                CookieSyncManager.getInstance().startSync();
                CookieSyncManager.getInstance().sync();
                isset_cookie = false;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptThirdPartyCookies(show, true);
                cookieManager.setAcceptCookie(true);
                cookieManager.removeSessionCookie();
                cookieManager.removeAllCookie();
                cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean value) {
                    }
                });

                // isset_cookie stays true until this callback fires, which blocks the Back key in
                // the meantime.
                cookieManager.setCookie(domain, "VALBEBEX=" + cookieId + ";path=/;domain=app.example;", new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean value) {
                        isset_cookie = false;
                    }
                });
                cookieManager.flush();
            }
        }
    }

    // 同步WEB Cookies - domain 域名, cookies 其余cookie串
    public void synchronousWebCookies(Context uicontext,String domain,String cookies, WebView show){
        // Nothing is written when either the URL or the cookie string is blank, and isset_cookie
        // is left unchanged.
        if (domain == null || domain.trim().equals("") || cookies == null || cookies.trim().equals("")) {
            return ;
        }
        isset_cookie = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(uicontext);//创建sessionID
            CookieSyncManager.getInstance().startSync();

            CookieSyncManager.getInstance().sync();
            // On old devices the flag is cleared right after the sync call because there is no
            // completion callback.
            isset_cookie = false;
            CookieSyncManager.getInstance().sync();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lollipop and later: allows cookies, including third-party cookies for this WebView
            // and file-scheme cookies, and drops session cookies before writing.
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(show, true);
            CookieManager.setAcceptFileSchemeCookies(true);
            cookieManager.setAcceptCookie(true);  // 接受 cookies
            cookieManager.removeSessionCookie();  //清除会话cookie
            // Builds the string with the VALBEBEX pair and attributes first and the other cookies
            // after it. For example, cookieId "abc" and cookies "a=1; b=2" give
            // "VALBEBEX=abc;path=/;domain=app.example;a=1; b=2".
            cookieManager.setCookie(domain, "VALBEBEX="+cookieId+";path=/;domain=app.example;"+cookies,new ValueCallback<Boolean>(){
                @Override
                public void onReceiveValue(Boolean value){
                    isset_cookie = false;
                }
            }); // 注意这里domain写你要用的域
            // flush persists the store to disk so the cookie outlives a process restart.
            cookieManager.flush();
            cookieManager.getCookie(domain);
        }
    }


    /**
     * Page-level events: it shows the error page on network failures, records each navigated URL
     * and syncs cookies before it, sends external schemes to other apps, and parses cookies after
     * each page finishes.
     */
    private class webViewClient extends WebViewClient {


        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            super.onReceivedClientCertRequest(view, request);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        //加载错误
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame connection, DNS and timeout failures switch to the error page.
            // Failed sub-resources and other error codes leave the page as it is.
            super.onReceivedError(view, request, error);
            int errorCode = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                errorCode = error.getErrorCode();
            }
            // Handle the error
            if (request.isForMainFrame() && (errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_TIMEOUT)) {
                // Blanking the view hides the browser's own error page behind the custom one. A
                // retry reloads url, not about:blank.
                view.loadUrl("about:blank");
                showErrorPage("网络出错,找不到主机,连接超时.代码:" + errorCode + ";\n请检查网络,点击此消息重新加载...");
            }
        }



        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        //SSL证书错误：按默认处理，取消加载
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        //开始页面
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view,errorCode,description,failingUrl);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String newurl) {
           // Stored before anything else, so onResume, onRestart and the error-page retry all use
           // the latest navigation target.
           url = newurl;
           // Cookies are written before the WebView starts this request, so the request carries
           // the VALBEBEX pair.
           synchronousWebCookies(CommWebView.this,url,onlycookies,show); //同步cookies
           if(url == null) return false;
            try{
                // Returning true stops the WebView from loading these schemes itself. If
                // startActivity throws, false lets the WebView try the URL.
                if(url != null && url.startsWith("weixin://") || url.startsWith("alipays://")|| url.startsWith("mailto://") || url.startsWith("tel://")){
                    Intent intentv = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                    startActivity(intentv);
                    return true;
                }
            }catch(Exception ex){
                return false;
            }
            // All http and https URLs keep loading in this same WebView.
            return false;
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            return super.shouldOverrideKeyEvent(view, event);
        }


        //页面加载完成
        @Override
        public void onPageFinished(WebView view, String url) {
            // Splits the cookies into the WNONET pair and the rest. For example, "a=1; WNONET=xyz;
            // b=2" leaves onlycookies "a=1;  b=2" and sets cookieName "WNONET" and cookieId "xyz".
            String tempcookies = CookieManager.getInstance().getCookie(url);//完成读取cookie值
            if(tempcookies != null){
                onlycookies =  tempcookies.replaceAll("^(.*)(WNONET=[^=;]*;?)(.*)$","$1$3").trim(); //其他cookie
                Pattern sessionPattern = Pattern.compile("^(?:.*)(WNONET=[^=;]*)(?:.*)$");
                Matcher sessionMatcher = sessionPattern.matcher(tempcookies);
                if(sessionMatcher.find()) {
                    String cookiesstr = sessionMatcher.group(1);
                    String[] cookiesarr = cookiesstr.split(";");
                    // "WNONET=" with an empty value splits into one element, so length is not 2
                    // and the previous name and id are kept.
                    String[] keyvalue = cookiesarr[0].split("=");
                    if (keyvalue.length == 2) {
                        cookieName = keyvalue[0];
                        cookieId = keyvalue[1];
                    }
                }
            }
            super.onPageFinished(view, url);
        }

    }

    /**
     * Browser-chrome events: popup windows, permission prompts, fullscreen video, script dialogs,
     * load progress and file uploads.
     */
    private class MyWebChromeClient extends WebChromeClient {

        /**
         * The popup gets a detached WebView whose client catches the first URL and opens it as a
         * new CommWebView (request 200) carrying the current cookies, or dials a tel: link.
         * Returning true from both callbacks means the temporary view never loads a page itself.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebView temp = new WebView(getApplicationContext());
            temp.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.e("tel",url);
                    if(url.startsWith("http:") || url.startsWith("https:")){
                        String phpfile = "";
                        Pattern phpPattern=Pattern.compile("^https://(?:.*/)([^/]*\\.php)(?:.*)$");
                        Matcher phpMatcher=phpPattern.matcher(url);
                        if(phpMatcher.find()){
                            phpfile = phpMatcher.group(1);
                        }
                        if(phpfile.equals("exit_login.php")){
                            // Logging out wipes the cookie store and writes back only VALBEBEX.
                            // The new window is still opened afterwards with the old onlycookies
                            // and cookieId.
                            clearWebCookies(CommWebView.this,url,show);

                        }
                        Intent intends = new Intent(CommWebView.this,CommWebView.class);
                        intends.putExtra("COOKIESTR",onlycookies);
                        intends.putExtra("URL",url);
                        intends.putExtra("COOKIEID",cookieId);
                        intends.putExtra("COOKIENAME",cookieName);
                        startActivityForResult(intends,200);
                    }else if(url.startsWith("tel:")){
                        Log.e("tel33",url);
                        Intent intentv = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                        startActivity(intentv);
                    }
                    return true;
                }
            });
            // The popup opens only after the new WebView is placed in the transport and the
            // message is sent back to the WebView that asked for it.
            WebView.WebViewTransport wvt = (WebView.WebViewTransport)resultMsg.obj;
            wvt.setWebView(temp);
            resultMsg.sendToTarget();
            return true;
        }

        //应对于 摄像 系统
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Camera and microphone requests are granted in full only when isAppSite accepts
                // the origin, and every other origin is denied.
                if (PermissionUtil.isAppSite(request.getOrigin().toString(), "app.example")) request.grant(request.getResources()); //只允许本站(https)
                else request.deny();
            }
        }

        @Override
        public void onCloseWindow(WebView view){
            super.onCloseWindow(view);
        }


        /**
         * Enters fullscreen video. It hides the status bar, forces landscape, hides the page
         * layout, puts the video view into videoview and hides the WebView. When a view is already
         * showing, the new one is refused, but the orientation and layout changes above have
         * already run.
         */
        @Override
        public void onShowCustomView(final View view, final WebChromeClient.CustomViewCallback callback) {
            setStatusBarVisibility(false);//是否全屏
            if(show != null){ //视频全屏播放安卓横屏
                CommWebView.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                fullscreen_video = true;
            }

            if (webviewlayout != null)
                webviewlayout.setVisibility(View.GONE);
            //如果一个视图已经存在，那么立刻终止
            if (xCustomView != null && callback != null) {
                callback.onCustomViewHidden();
                return;
            }
            //WebView内容不在显示
            if(view != null && videoview != null){
                // The view is recorded only when it was actually added, so onHideCustomView's null
                // check tells whether fullscreen is active.
                videoview.addView(view);
                xCustomView = view;
            }

            if(callback != null) {
                xCustomViewCallback = callback;
            }
            if (videoview != null) {
                videoview.setVisibility(View.VISIBLE);
            }
            show.setVisibility(View.GONE);

            super.onShowCustomView(view, callback);
        }

        /**
         * Leaves fullscreen only when a video view is present. It forces portrait rather than
         * restoring the earlier orientation, tells the page through the stored callback and shows
         * the WebView again.
         */
        @Override
        public void onHideCustomView() {
            if (xCustomView == null || videoview == null) //不是全屏播放状态
                return;
            videoview.removeView(xCustomView); //将退出全屏播放。WebView将显示
            if(show != null) { //视频全屏播放安卓横屏
                fullscreen_video = false;
                CommWebView.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            xCustomView.setVisibility(View.GONE);
            xCustomView = null;
            videoview.setVisibility(View.GONE);
            if(xCustomViewCallback != null) {
                xCustomViewCallback.onCustomViewHidden();
            }
            if(webviewlayout != null)
                webviewlayout.setVisibility(View.VISIBLE);

            // Setting the layout algorithm again makes the page lay out for the normal-size view
            // once fullscreen ends.
            if((webSettings != null)) { //解决视频全屏播放后全屏显示问题
                webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            }
            show.setVisibility(View.VISIBLE);
            super.onHideCustomView();
        }


        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Location is allowed only for origins that isAppSite accepts. The false third
            // argument means the decision is not remembered, so this runs for every request.
            callback.invoke(origin, PermissionUtil.isAppSite(origin, "app.example"), false); //只允许本站(https)定位
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }


        /**
         * WEB提示
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

            // Shows the alert in the app's own dialog with only the OK button. Because the dialog
            // cannot be cancelled, the page's alert is always released by confirm.
            final AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(CommWebView.this);
            View dialogview = getLayoutInflater().inflate(R.layout.dialog, null, false);
            mAlertDialog.setView(dialogview);
            final AlertDialog mAlertDialog1 = mAlertDialog.create();
            TextView contenttext = dialogview.findViewById(R.id.contenttext);
            TextView trueBtn = dialogview.findViewById(R.id.truebut);
            TextView falseBtn = dialogview.findViewById(R.id.falsebut);
            falseBtn.setVisibility(View.GONE);
            contenttext.setText(message);
            trueBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    result.confirm();
                    mAlertDialog1.dismiss();
                }
            });
            falseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    result.cancel();
                    mAlertDialog1.dismiss();
                }
            });
            mAlertDialog1.setCancelable(false);
            mAlertDialog1.show();
            // Returning true tells the WebView the app handles the dialog, and the page stays
            // blocked until result is answered.
            return true;
        }

        /**
         * WEB确认框
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // Same dialog as onJsAlert with both buttons shown. The buttons map to confirm and
            // cancel, which the page sees as true and false.
            final AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(CommWebView.this);
            View dialogview = getLayoutInflater().inflate(R.layout.dialog, null, false);
            mAlertDialog.setView(dialogview);
            final AlertDialog mAlertDialog1 = mAlertDialog.create();
            TextView contenttext = dialogview.findViewById(R.id.contenttext);
            TextView trueBtn = dialogview.findViewById(R.id.truebut);
            TextView falseBtn = dialogview.findViewById(R.id.falsebut);
            contenttext.setText(message);
            trueBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    result.confirm();
                    mAlertDialog1.dismiss();
                }
            });
            falseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    result.cancel();
                    mAlertDialog1.dismiss();
                }
            });
            mAlertDialog1.setCancelable(false);
            mAlertDialog1.show();
            return true;
        }

        /**
         * 加载进度
         * @param view WebView对象
         * @param newProgress 新进度(0-100)
         */
        @Override
        public void onProgressChanged(WebView view,int newProgress) {
            // The bar stays visible below 100 and is hidden at 100, with its maximum set to 100 in
            // onCreate.
            super.onProgressChanged(view,newProgress);
            if (newProgress < 100) {
                loadingProgress.setProgress(newProgress);
                loadingProgress.setVisibility(View.VISIBLE);
            } else {
                loadingProgress.setProgress(newProgress);
                loadingProgress.setVisibility(View.GONE);
            }

        }

        /**
         * WEB标题
         */
        @Override
        public void onReceivedTitle(WebView view, String title){
            super.onReceivedTitle(view, title);

        }



        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            // Only one legacy pick may be pending. A new request made while one is waiting gets no
            // answer.
            if (mUploadMessage != null) {
                return;
            }

            mUploadMessage = uploadMsg;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // acceptType is ignored and any file type is offered. The result returns as request
            // 500.
            intent.setType("*/*");
            startActivityForResult(Intent.createChooser(intent, "File Chooser"), 500);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileChooser(uploadMsg, acceptType);
        }

        /**
         * Shows a centred popup with camera, gallery, video and cancel choices and returns true,
         * which means the app takes charge of answering mFilePathCallback. fileChooserParams is
         * not consulted.
         */
        @Override
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> mFilePathCallback,
                                         WebChromeClient.FileChooserParams fileChooserParams) {
            super.onShowFileChooser(mWebView, mFilePathCallback, fileChooserParams);
            //使用PopupWindows
            pop = new PopupWindow(CommWebView.this);
            View view = getLayoutInflater().inflate(R.layout.item_popupwindows, null);
            ll_popup = view.findViewById(R.id.ll_popup);
            pop.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            pop.setFocusable(true);
            pop.setTouchable(true);
            pop.setOutsideTouchable(true);
            pop.setContentView(view);
            Button bt1 = view.findViewById(R.id.item_popupwindows_camera);
            Button bt2 = view.findViewById(R.id.item_popupwindows_Photo);
            Button bt3 = view.findViewById(R.id.item_popupwindows_video);
            Button bt4 = view.findViewById(R.id.item_popupwindows_cancel);
            pop.setOnDismissListener(new PopupWindow.OnDismissListener() { //popup处理关闭的时候执行返回
                @Override
                public void onDismiss() {
                    // Dismissal by outside touch or Back leaves click_who at 0, so null is sent
                    // and the page can open another chooser. Each button sets a non-zero value
                    // before dismissing to avoid a second answer.
                    if(click_who == 0)
                    mFilePathCallback.onReceiveValue(null);
                    click_who = 0 ;
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the popup background answers null itself. Setting 4 first stops
                    // onDismiss from sending null again.
                    click_who = 4 ; //背景返回空
                    pop.dismiss();
                    ll_popup.clearAnimation();
                    mFilePathCallback.onReceiveValue(null);
                }
            });
            bt1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //执行拍照动作
                    String []deniedpermissions = PermissionUtil.getDeniedPermissions(context, mPermissions);
                    // A non-null result is treated as some permission still missing. The dialog
                    // appears and the popup stays open with the callback still pending.
                    if (deniedpermissions != null){
                        String permiss = PermissionUtil.permissionText(deniedpermissions);
                        PermissionUtil.PermissionDialog(CommWebView.this,permiss+",请先去授权");
                    }else{
                        click_who = 1 ;//拍照
                        pop.dismiss();
                        ll_popup.clearAnimation();
                        takePhoto(mFilePathCallback);
                    }
                }
            });
            bt3.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //执行拍视频动作
                    String []deniedpermissions = PermissionUtil.getDeniedPermissions(context, mPermissions);
                    if (deniedpermissions != null){
                        String permiss = PermissionUtil.permissionText(deniedpermissions);
                        PermissionUtil.PermissionDialog(CommWebView.this,permiss+",请先去授权");
                    }else{
                        click_who = 3 ; //拍视频
                        // The 3 is overwritten at once, so video behaves like the camera choice
                        // and onDismiss does not send null before takeVedio stores the callback.
                        click_who = 1 ;
                        pop.dismiss();
                        ll_popup.clearAnimation();
                        takeVedio(mFilePathCallback);
                    }
                }
            });
            bt2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //执行选择图片动作
                    click_who = 2 ; //照片
                    // click_who is already 2 here, so dismissing after the chooser starts does not
                    // answer the callback the gallery flow owns.
                    openFileChooserImplForAndroid5(mFilePathCallback);
                    pop.dismiss();
                    ll_popup.clearAnimation();
                }
            });
            bt4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //执行取消动作
                    mFilePathCallback.onReceiveValue(null);
                    // The callback was already answered just above. The value 4 keeps onDismiss
                    // from answering it a second time.
                    click_who = 4 ; //取消返回空
                    pop.dismiss();
                    ll_popup.clearAnimation();
                }
            });
            pop.showAtLocation(mWebView, Gravity.CENTER, 0, 0);//居中显示
            return true;
        }

    }

    /**
     * Returns "1" whatever the argument is.
     */
    private String getVersion(boolean isbefore ){
        return "1";//全部是手机模式
    }


    //拍缩略图
    public Bitmap extractFrame(long timeMs) {
        // Looks for the first decodable frame. It starts at timeMs and steps 1000 ms until one is
        // found or the duration is reached. For example, a 4500 ms clip from 0 tries 0, 1000,
        // 2000, 3000 and 4000 ms and returns null if none decodes.
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        media.setDataSource(tempVideoPath.getPath());
        Long duration = Long.valueOf(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        Bitmap frame = null;
        for(;timeMs<(duration) ;timeMs= timeMs + 1000){
            // getFrameAtTime takes microseconds, so milliseconds are multiplied by 1000.
            // OPTION_CLOSEST_SYNC snaps to the nearest key frame.
            frame = media.getFrameAtTime(timeMs*1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if(frame != null){
                break;
            }
        }
        try { media.release(); } catch (IOException e) { e.printStackTrace(); }
        return frame;

    }
    /**
     * Routes each result by request code: 10 is photo, 11 is video, 15 is scanner, 400 is gallery,
     * 500 is legacy chooser and 200 is a child window.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        switch (requestCode) {
/***** 图片 *******/
            case 10:
			  // On success the photo is copied or re-encoded into confs.CacheImageDir and its file
			  // Uri goes to the page. A cancelled capture answers null.
			  if (resultCode == RESULT_OK) {
                String filepath = tempPicturePath.getPath();
                if(filepath == null)
                    return;
                try{
                    // Movie.decodeFile is used as a GIF test. Animated files are copied byte for
                    // byte so their frames survive, and anything else is decoded and re-encoded as
                    // JPEG.
                    if (Movie.decodeFile(filepath) != null){
                        //GIF图片
                        String timestamps = System.currentTimeMillis() + ".gif" ;
                        // The file name is the current time in milliseconds plus the extension,
                        // for example <millis>.gif.
                        String selectGif = confs.CacheImageDir + timestamps ; //imageCacheRootPath
                        FileInputStream inputStream = new FileInputStream(filepath);
                        FileOutputStream outputStream = new FileOutputStream(selectGif);
                        // Copies in 1024 * 5 = 5120-byte chunks until read returns -1.
                        byte[] buf = new byte[1024 * 5];
                        int read;
                        while ((read = inputStream.read(buf)) != -1) {
                            outputStream.write(buf, 0, read);
                        }
                        outputStream.flush();
                        outputStream.close();
                        inputStream.close();
                        if (mUploadMessageForAndroid5 == null) {
                            return;
                        }
                        Uri resultTmp = Uri.fromFile(new File(selectGif));
                        if (resultTmp != null) {
                            mUploadMessageForAndroid5.onReceiveValue(new Uri[]{resultTmp});
                        } else {
                            mUploadMessageForAndroid5.onReceiveValue(new Uri[]{});
                        }
                    }else{
                        String timestamps = System.currentTimeMillis()+".jpg" ;
                        String selectJpg = confs.CacheImageDir + timestamps ;
                        File tempFile = new File(selectJpg);
                        FileOutputStream fos = new FileOutputStream(tempFile);
                        // Decodes the photo scaled to fit 1200 x 1200 before saving it as a JPEG
                        // at quality 85 in the cache file.
                        Bitmap bitmap = BitMapHelper.compressBitmap(filepath, 1200, 1200);

                        bitmap.compress(Bitmap.CompressFormat.JPEG,85, fos);
                        fos.close();

                        if (mUploadMessageForAndroid5 == null) {
                            return;
                        }
                        Uri resultTmp = Uri.fromFile(tempFile);
                        if (resultTmp != null) {
                            mUploadMessageForAndroid5.onReceiveValue(new Uri[]{resultTmp});
                        } else {
                            mUploadMessageForAndroid5.onReceiveValue(new Uri[]{});
                        }
                    }
                    // Clearing the callback after answering makes any later result with this code
                    // hit the null check and return.
                    mUploadMessageForAndroid5 = null;
                }catch (IOException ex){
                    ex.printStackTrace();
                    // On an I/O failure the page still gets an answer, null, so its file input is
                    // released.
                    if (mUploadMessageForAndroid5 != null) mUploadMessageForAndroid5.onReceiveValue(null);
                    mUploadMessageForAndroid5 = null;
                    return;
                }
			  }else{
                  mUploadMessageForAndroid5.onReceiveValue(null);
              }
                return;

/***** 视频录制 *******/
            case 11:
                // On success the page receives two Uris: a cached thumbnail image first and then
                // the recording itself at tempVideoPath.
                if (resultCode == RESULT_OK){
                         String path = tempVideoPath.getPath();
                         // The thumbnail is taken from the start of the clip with extractFrame
                         // before the path check, reading the file through tempVideoPath.
                         Bitmap thumbnail = extractFrame(0);
                         if(path == null)
                        return;
                    try{
                        if (Movie.decodeFile(path) != null){
                            //GIF图片
                            String timestamps = System.currentTimeMillis() + ".gif" ;
                            String selectGif = confs.CacheImageDir + timestamps ; //imageCacheRootPath
                            FileInputStream inputStream = new FileInputStream(path);
                            FileOutputStream outputStream = new FileOutputStream(selectGif);
                            byte[] buf = new byte[1024 * 5];
                            int read;
                            while ((read = inputStream.read(buf)) != -1) {
                                outputStream.write(buf, 0, read);
                            }
                            outputStream.flush();
                            outputStream.close();
                            inputStream.close();
                            if (mUploadMessageForAndroid5 == null) {
                                return;
                            }
                            Uri resultTmp = Uri.fromFile(new File(selectGif));
                            if (resultTmp != null) {
                                mUploadMessageForAndroid5.onReceiveValue(new Uri[]{resultTmp, tempVideoPath});
                            } else {
                                mUploadMessageForAndroid5.onReceiveValue(new Uri[]{});
                            }
                        }else{
                            String timestamps = System.currentTimeMillis()+".jpg" ;
                            String selectJpg = confs.CacheImageDir + timestamps ;
                            File tempFile = new File(selectJpg);
                            FileOutputStream fos = new FileOutputStream(tempFile);
                            // Saves the extracted frame as a JPEG at quality 85, the same setting
                            // used for photos in case 10.
                            thumbnail.compress(Bitmap.CompressFormat.JPEG,85, fos);
                            fos.close();

                            if (mUploadMessageForAndroid5 == null) {
                                return;
                            }
                            Uri resultTmp = Uri.fromFile(tempFile);
                            if (resultTmp != null) {
                                mUploadMessageForAndroid5.onReceiveValue(new Uri[]{resultTmp,tempVideoPath});
                            } else {
                                mUploadMessageForAndroid5.onReceiveValue(new Uri[]{});
                            }
                        }
                        mUploadMessageForAndroid5 = null;

                    }catch (IOException ex){
                        ex.printStackTrace();
                        if (mUploadMessageForAndroid5 != null) mUploadMessageForAndroid5.onReceiveValue(null);
                        mUploadMessageForAndroid5 = null;
                        return;
                    }
                }else{
                    mUploadMessageForAndroid5.onReceiveValue(null);
                }

                return;

/*****扫描******/
            case 15:
                // Scanner success passes the decoded text to the page's scanerCallback. A
                // cancelled scan is only logged, and the page gets no call.
                if (resultCode == RESULT_OK) {
                    String scanresult = intent.getStringExtra("codedContent");
                    Log.e("扫描", "扫描结果为：" + scanresult);
                    // JSONObject.quote escapes quotes and control characters, so the scanned text
                    // arrives as one string literal in the script call.
                    show.loadUrl("javascript:scanerCallback("+JSONObject.quote(scanresult)+")");
                }else{
                    Log.e("扫描", "扫描结果为：无");
                }
                break;



/****** 照片选择 ******/
 case 400:
            //for Android 5.0+
            if (mUploadMessageForAndroid5 == null) {
                return;
            }
            // A cancelled or empty gallery pick answers an empty array rather than null, and the
            // callback is then cleared.
            Uri result = null;
            if (intent != null && resultCode == RESULT_OK) {
                result = intent.getData();
            }
            if (result != null) {
                mUploadMessageForAndroid5.onReceiveValue(new Uri[]{result});
            } else {
                mUploadMessageForAndroid5.onReceiveValue(new Uri[]{});
            }
            mUploadMessageForAndroid5 = null;
              break;
                // Legacy single-file result: it answers the chosen Uri, or null when cancelled,
                // and clears the field so the next openFileChooser call is accepted.
                case 500:      //低版本文件选择
                if (mUploadMessage == null)
                    return;
                Uri resultsss = null;
                if (intent != null && resultCode == RESULT_OK)
                    resultsss = intent.getData();
                mUploadMessage.onReceiveValue(resultsss);
                mUploadMessage = null;
               break;


/**** 新窗口返回 ****/
            case 200 :
                // A child CommWebView that finishes with result code 200 must include an "id"
                // extra. A missing or empty id only shows a toast.
                if(resultCode == 200){
                    String id = intent.getStringExtra("id");
                    if (id == null || id.length() <= 0) {
                        ToastUtil.show(this, "数据异常");
                    }
                }
            break;



        }

    }


}
