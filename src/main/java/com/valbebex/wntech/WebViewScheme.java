/*
 * Hosts one WebView that loads a start address taken from the launching intent and links the page
 * to Android features. onCreate sets up the view, its two clients and the JavaScript bridge, then
 * loads the address. The lifecycle callbacks and shouldOverrideUrlLoading re-write the session
 * cookie through synchronousWebCookies. onPageFinished pulls the WNONET pair out of the stored
 * cookies into cookieName and cookieId and keeps the rest in onlycookies. A new window requested
 * by the page starts another instance of this activity that carries those values. A file input
 * opens a popup for camera, video or gallery; onActivityResult then answers the page's stored
 * callback according to the request code (10, 11, 400 or 500).
 */
package com.valbebex.wntech;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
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

import com.valbebex.wntech.tools.BitMapHelper;
import com.valbebex.wntech.tools.CacheUtilsMengQ;
import com.valbebex.wntech.tools.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewScheme extends AppCompatActivity {
    /**
     * The single page view; the cookie sync, lifecycle pausing and the error reload all act on it.
     */
    private WebView show;
    private WebSettings ws;
    /**
     * File Uri from FileUtils.getOutputMediaFile(2), set by takePhoto just before the camera
     * starts and read back by path in onActivityResult case 10.
     */
    private Uri tempPicturePath;
    /**
     * File Uri from FileUtils.getOutputMediaFile(1), set by takeVedio; extractFrame and
     * onActivityResult case 11 both read it back by path.
     */
    private Uri tempVideoPath;
    private LinearLayout webviewlayout;
    private PopupWindow pop;
    private LinearLayout ll_popup;
    /**
     * Current page address, replaced on each navigation in shouldOverrideUrlLoading; it is used
     * for the stored-cookie lookups in the lifecycle methods and for the reload when the error
     * text is tapped.
     */
    private String url,oldurl;
    private Context context;
    /**
     * True from onShowCustomView until onHideCustomView; while it is set, onKeyDown swallows the
     * back key without navigating.
     */
    private boolean fullscreen_video=false;

    private final static int FILE_CHOOSER_RESULT_CODE = 500;
    /**
     * Pending multi-file callback from onShowFileChooser, kept between launching the camera or
     * gallery and onActivityResult; it is set to null once answered so one callback never gets two
     * answers.
     */
    private ValueCallback<Uri[]> mUploadMessageForAndroid5;
    /**
     * Single-Uri callback used by the openFileChooser overloads; while it is non-null, new
     * requests are refused.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * onlycookies holds the cookie string without the WNONET pair, and cookieName and cookieId
     * hold that pair's name and value; they are passed as extras to child instances and read back
     * from the intent here.
     */
    private String cookieName="",cookieId="",onlycookies="";
    /**
     * True while a cookie write is in progress; onKeyDown ignores every key until the write's
     * completion callback, or the synchronous path below Lollipop, resets it.
     */
    private boolean isset_cookie=false;
    /**
     * Records how the upload popup was closed: 0 means no button was used (back key or outside
     * touch), so onDismiss must answer the callback with null itself; each dismissal resets it to
     * 0.
     */
    private int click_who=0;

    private View mErrorView;
    boolean mIsErrorPage;
    private LinearLayout errorPage;
    private TextView errorMessage;
    private ProgressBar loadingProgress;
    private FrameLayout videoview;
    /**
     * Fullscreen video view supplied by the WebView and its callback; a non-null xCustomView means
     * fullscreen is active, and onShowCustomView uses that to refuse a second view.
     */
    private View xCustomView;
    private WebChromeClient.CustomViewCallback xCustomViewCallback;
    private Handler handleLoad;

    /** Called when the activity is first created. */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent;
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView adds content, or the framework
        // throws.
        requestWindowFeature (Window.FEATURE_NO_TITLE) ;
        getSupportActionBar().hide();

        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );
        setContentView(R.layout.cwebview);

        context= getApplicationContext();

        //初始化缓存
        CacheUtilsMengQ.Initial();

        errorPage= findViewById(R.id.errorPage);
        webviewlayout= findViewById(R.id.webviewlayout);
        errorMessage= findViewById(R.id.errorMessage);
        loadingProgress= findViewById(R.id.loadProgress);

        // Matches the 0–100 range that onProgressChanged reports.
        loadingProgress.setMax(100);

        // Tapping the message reloads the current value of url, which may have changed since the
        // failed load, not necessarily the first address.
        errorMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(show!=null){
                    Log.e("webapp","重新加载...");
                    hideErrorPage();
                    show.loadUrl(url);
                }
            }
        });

        videoview= findViewById(R.id.video_view);

        show = findViewById(R.id.browser);

        show.canGoBack();
        // Passing true also deletes the disk cache files, so each new instance starts without
        // cached resources.
        show.clearCache(true);
        intent = getIntent();
        url = intent.getStringExtra("URL");
        if(url!=null && !url.equals("")){
            String tmp="";
            Pattern pattern = Pattern.compile("^https://(?:[^/]*)/(wnplay)/(?:.*)$");
            Matcher matcher=pattern.matcher(url);
            if (matcher.find()){
                tmp=matcher.group(1);
                Log.e("webapp","========= wnplay url string="+tmp+"\ngroup0:"+matcher.group(0)+"\ngroup1:"+matcher.group(1));
            }
            if(tmp.equals("wnplay")){
                setStatusBarVisibility(false);
            }
        }

        // Only a missing extra falls back to the start page; an empty string is kept as it is.
        if(url==null){
            url="https://m.webapp.example/start.php";
        }

        // Null extras become empty strings so that later trim and concatenation calls are given a
        // string. The COOKIESTR value is replaced below by the cookie manager's stored cookie for
        // url before it is first used.
        onlycookies=intent.getStringExtra("COOKIESTR");
        cookieId = intent.getStringExtra("COOKIEID");
        cookieName = intent.getStringExtra("COOKIENAME");

        if(onlycookies==null){
            onlycookies="";
        }

        if(cookieId==null){
            cookieId="";
        }

        if(cookieName==null){
            cookieName="";
        }

        ws = show.getSettings(); // 设置WebView属性
        ws.setBuiltInZoomControls(true); // 设置显示缩放按钮
        ws.setDisplayZoomControls(false);//关闭内置缩放
        ws.setSaveFormData(false);//关闭保存表单数据
        ws.setSupportZoom(true);//支持缩放
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);//排列算法
        // A wide viewport with overview mode lays the page out at its declared viewport width and
        // then zooms out so that it fits the screen.
        ws.setUseWideViewPort(true);

        ws.setLoadWithOverviewMode(true);
        ws.setGeolocationEnabled(true);
        // Together with setSupportMultipleWindows(true) below, this lets window.open reach
        // MyWebChromeClient.onCreateWindow instead of loading in the same view.
        ws.setJavaScriptCanOpenWindowsAutomatically(true);

        //开启dom存储
        ws.setDomStorageEnabled(true);
        //指定dom存储的位置
        ws.setDatabasePath(confs.CacheDataDir);
        //设置优先使用缓存
        ws.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        //开启应用缓存
        ws.setAppCacheEnabled(true);
        ws.setDatabaseEnabled(true);
        // 1024 * 1024 * 100 = 104,857,600 bytes.
        ws.setAppCacheMaxSize(1024* 1024 * 100);//100M
        //指定应用缓存的位置
        String path=getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        ws.setAppCachePath(path);
        // setMediaPlaybackRequiresUserGesture only exists from API 17, so older devices keep the
        // default, which requires a gesture.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ws.setMediaPlaybackRequiresUserGesture(false);
        }
        Log.e("webapp","======= cache path="+path+"ApplicationCache.db");

        //允许多窗口
        ws.setSupportMultipleWindows(true);

        //启用javascript
        ws.setJavaScriptEnabled(true);

        //文件编码
        ws.setDefaultTextEncodingName("UTF-8");

        // The chrome client handles new windows, fullscreen video, dialogs, progress and file
        // choosing; the view client handles load errors, SSL errors and the cookie bookkeeping
        // around navigation.
        show.setWebChromeClient(new MyWebChromeClient());
        show.setWebViewClient(new webViewClient());
        ws.setAllowFileAccess(true);
        // 这个是允许从https加载http的图片、音视频（同浏览器），不加载http脚本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The mixed-content setting exists from API 21; earlier versions use the WebView's
            // built-in behaviour.
            show.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        //js类的别名
        show.addJavascriptInterface(this, "valbebex");

        Log.e("webapp","请求头设置="+show.getSettings().getUserAgentString());

        //添加请求头属性
        show.getSettings().setUserAgentString(show.getSettings().getUserAgentString()+getVersion(false));

        //获取主地址的cookies
        onlycookies= CookieManager.getInstance().getCookie(url);
        // Below, the cookie is written only when an id arrived with the intent, and only after
        // that does the page load, so the first request can already carry the cookie.
        Log.e("webapp", "============开始启动\n"+url);
        //如果cookieId不为空，则设置cookie
        if(cookieId!=null && !cookieId.trim().equals("")){
            //同步cookie
            synchronousWebCookies(WebViewScheme.this,url,onlycookies,show);
        }
        //开始加载URL
        show.loadUrl(url);

    }

    /**
     * Stores the callback and opens a chooser for openable image content; the pick comes back in
     * onActivityResult under request code 400.
     */
    private void openFileChooserImplForAndroid5(ValueCallback<Uri[]> uploadMsg) {
        mUploadMessageForAndroid5 = uploadMsg;
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");
        Log.e("webapp","3..........");
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        startActivityForResult(chooserIntent, 400);
    }

    /**
     * Stores the callback and records a clip of at most 30 seconds and 45 MB into a new file, with
     * the result returned under request code 11. If external storage is not mounted, it answers
     * null at once and shows a toast.
     */
    private void  takeVedio(ValueCallback<Uri[]> uploadMsg){
        mUploadMessageForAndroid5 = uploadMsg;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED))//判断SDCard是否存在
        {
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            tempVideoPath = FileUtils.getOutputMediaFile(1);//新建文件
            Log.e("webapp","=================== take vedio 1  ==============>"+tempVideoPath.getPath());
            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
            // 45 * 1024 * 1024 = 47,185,920 bytes, cast to long because the size limit extra is
            // read as a long.
            takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT,(long)(45*1024*1024));//45M
            takeVideoIntent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION,ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            takeVideoIntent.putExtra(MediaStore.EXTRA_FULL_SCREEN,0);
            if (currentapiVersion<Build.VERSION_CODES.N){
                Log.e("webapp","=================== take vedio 1  ==============>");
                takeVideoIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,tempVideoPath);
                startActivityForResult(takeVideoIntent, 11);

            }else {
                if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
                    ContentValues contentValues = new ContentValues(1);
                    // The MediaStore row is created with the same file path, so the recording
                    // lands where tempVideoPath points and can later be read back by path.
                    contentValues.put(MediaStore.Video.Media.DATA, tempVideoPath.getPath());
                    Uri uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
                    takeVideoIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,uri);
                    startActivityForResult(takeVideoIntent, 11);
                }
            }
        } else {
            // Answering null releases the page's file input; without an answer the WebView would
            // not offer the chooser again.
            mUploadMessageForAndroid5.onReceiveValue(null);
            Toast.makeText(this, "请检查手机是否有SD卡", Toast.LENGTH_LONG).show();
        }
    }

    //拍照
    private void takePhoto(ValueCallback<Uri[]> uploadMsg) {
        // Same flow as takeVedio for a still image: an output file from getOutputMediaFile(2), a
        // file Uri before N, a MediaStore content Uri from N on, and request code 10.
        mUploadMessageForAndroid5 = uploadMsg;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED))//判断SDCard是否存在
        {
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            tempPicturePath = FileUtils.getOutputMediaFile(2);//新建文件
            System.out.println("webapp" + "=================" + tempPicturePath);
            Log.e("webapp","缓存位置:"+tempPicturePath.getPath());
            Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if(currentapiVersion<Build.VERSION_CODES.N){
                openCameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,tempPicturePath);
                startActivityForResult(openCameraIntent, 10);
            }else{
                if (openCameraIntent.resolveActivity(getPackageManager()) != null) {
                    ContentValues contentValues = new ContentValues(1);
                    contentValues.put(MediaStore.Images.Media.DATA, tempPicturePath.getPath());
                    Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    openCameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,uri);
                    startActivityForResult(openCameraIntent, 10);
                }
            }
        } else {
            mUploadMessageForAndroid5.onReceiveValue(null);
            Toast.makeText(this, "请检查手机是否有SD卡", Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Shows the error overlay with the message; the message view is also the reload button.
     */
    protected void showErrorPage(String msg) {
        errorPage.setVisibility(View.VISIBLE);
        errorMessage.setText(msg);
    }

    protected void hideErrorPage() {
        errorPage.setVisibility(View.GONE);
        // The text is cleared so the overlay does not keep an old message.
        errorMessage.setText("");
    }

    //js 调用 tomapfindshop
    @JavascriptInterface
    public void tomapfindshop(String id) {
        // Returns the id to whichever activity started this one, using result code 200, which
        // onActivityResult case 200 of the parent instance checks, and then closes.
        Intent intent = new Intent(this, WebViewScheme.class);
        intent.putExtra("id", id);
        setResult(200, intent);
        finish();//关闭activity;
    }

    //js 调用 goback
    @JavascriptInterface
    public void goback() {
        // Lets page script close this instance outright, whatever history the view has.
        Log.e("webapp","网页端调用返回...");
        WebViewScheme.this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // While isset_cookie is set, every key event falls through to the log and returns false
        // without reaching the base class, so back cannot leave the page during a cookie write.
        int action = event.getAction();

        if(action==KeyEvent.ACTION_DOWN && !isset_cookie){
            // With history, back is always consumed; goBack runs only outside fullscreen video.
            if (keyCode == KeyEvent.KEYCODE_BACK && show.canGoBack()) {
                if (!fullscreen_video){
                    show.goBack();
                }
                if (mIsErrorPage) {
                    WebBackForwardList mWebBackForwardList = show.copyBackForwardList();
                    // On an error page, url is reset to the entry at size − 2, for example index 1
                    // of a three-entry list, so a tap on the error text reloads that address.
                    url=mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getSize() - 2).getUrl();
                }
                return true;

            } else {
                // Other keys, or back with no history, get default handling, so back on the first
                // page ends the activity.
                return super.onKeyDown(keyCode, event);
            }
        }else {
            Log.e("webapp","正在设置COOKIE"+isset_cookie);
        }

        return false;
    }


    @Override
    protected void onPause() {
        // pauseTimers stops JavaScript timers for every WebView in the process, not just this one,
        // and resumeTimers in onResume restarts them.
        show.onPause();
        show.pauseTimers();
        super.onPause();
    }

    private void setStatusBarVisibility(boolean isVisible) {
        // The mask covers only FLAG_FULLSCREEN, so false sets that flag (status bar hidden) and
        // true clears it.
        int flag = isVisible ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setFlags(flag, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onResume() {
        //获取主地址的cookies
        onlycookies= CookieManager.getInstance().getCookie(url);
        // onResume also follows onCreate, so at startup the cookie is synced a second time; after
        // the camera, gallery or a child instance returns, it re-applies the stored cookie for the
        // current url.
        Log.e("webapp", "============恢复\n"+url);
        //同步cookie
        synchronousWebCookies(WebViewScheme.this,url,onlycookies,show);

        show.onResume();
        show.resumeTimers();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The WebView is released before the activity finishes tearing down.
        show.destroy();
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        //获取主地址的cookies
        onlycookies= CookieManager.getInstance().getCookie(url);
        // onRestart is followed by onStart and onResume, so a return from the stopped state runs
        // the cookie sync twice.
        Log.e("webapp", "=======重启动 onRestart");
        //同步cookie
        synchronousWebCookies(WebViewScheme.this,url,onlycookies,show);
        super.onRestart();

    }

    //清空cookie（5.0以上重新写入不带其他值的WNONET cookie）
    public void clearWebCookies(Context context,String url,WebView webView){
        // Used when a new window targets exit_login.php. Below Lollipop it wipes all cookies
        // through CookieSyncManager and clears the flag at once. From Lollipop on, it wipes all
        // cookies and then writes only the VALBEBEX cookie with the last harvested cookieId,
        // clearing the flag in the write callback. A blank url does nothing.
        if(url!=null && !url.trim().equals("")){
            Log.e("webapp", "=======退出登陆B");
            isset_cookie=true;
            CookieManager cookieManager=null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.createInstance(context);
                cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                CookieSyncManager.getInstance().startSync();
                CookieSyncManager.getInstance().sync();
                isset_cookie=false;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptThirdPartyCookies(webView, true);
                cookieManager.setAcceptCookie(true);
                //移除
                cookieManager.removeSessionCookie();
                cookieManager.removeAllCookie();
                cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean value) {

                    }
                });

                // One cookie: VALBEBEX set to cookieId, followed by path and domain attributes.
                String cookie = "VALBEBEX=" + cookieId + ";path=/;domain=webapp.example;";
                cookieManager.setCookie(url, cookie,new ValueCallback<Boolean>(){
                    @Override
                    public void onReceiveValue(Boolean value) {
                        isset_cookie=false;
                    }
                });
                // Flush writes the cookie store to persistent storage instead of waiting for the
                // manager's own schedule.
                cookieManager.flush();
            }
        }
    }

    //同步cookie
    public void synchronousWebCookies(Context context,String url,String cookie,WebView webView){
        // The cookie argument, not cookieId, decides whether anything happens: a blank url or
        // blank cookie string returns before the flag is set. Below Lollipop it only syncs the
        // manager and writes nothing. From Lollipop on, it drops session cookies and writes
        // VALBEBEX=cookieId with path and domain, followed by the cookie argument, clearing
        // isset_cookie in the callback. For example, cookieId "7" gives a string that starts
        // "VALBEBEX=7;path=/;".
        Log.e("webapp", "========synchronousWebCookies  url="+url+" GMT="+new Date().toString());
        if(url!=null && !url.trim().equals("")){
            if(cookie==null || cookie.trim().equals("")){
                Log.e("webapp", "synchronousWebCookies：cookie为空，终止同步");
                return;
            }
            isset_cookie=true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.createInstance(context);
                CookieSyncManager.getInstance().startSync();
                CookieSyncManager.getInstance().sync();

                isset_cookie=false;
                CookieSyncManager.getInstance().sync();
                Log.e("webapp", "<5.0 同步后cookie");
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptThirdPartyCookies(webView, true);
                CookieManager.setAcceptFileSchemeCookies(true);
                cookieManager.setAcceptCookie(true);

                cookieManager.removeSessionCookie();

                String newCookie = "VALBEBEX=" + cookieId + ";path=/;domain=webapp.example;"+cookie;
                cookieManager.setCookie(url, newCookie,new ValueCallback<Boolean>(){

                    @Override
                    public void onReceiveValue(Boolean value) {
                        isset_cookie=false;
                        Log.e("webapp", "已经设置了COOKIE!");
                    }
                });
                cookieManager.flush();
                Log.e("webapp", ">5.0 同步后cookie");
            }
        }else{
            Log.e("webapp", "synchronousWebCookies：cookie为空，终止同步");
        }
    }

    //video相关操作：从指定毫秒开始每秒取一帧，直到取到为止
    public Bitmap extractFrame(long timeUs) {

        // Despite the parameter name, the loop steps in milliseconds and only converts to
        // microseconds for getFrameAtTime. With a duration of 2500 ms and a start of 0, it tries
        // 0, 1,000,000 and 2,000,000 µs and returns the first non-null frame, or null if none
        // decodes. OPTION_CLOSEST_SYNC takes the nearest key frame, not the exact instant.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(tempVideoPath.getPath());
        long time = Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

        String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        Log.e("webapp","==========w="+width+"=========h="+height+"========time long="+time);
        Bitmap bitmap = null;
        for (;timeUs<time;timeUs=timeUs+1000L){
            bitmap=retriever.getFrameAtTime(timeUs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if(bitmap!=null){
                break;
            }
        }
        // release is wrapped in a try because newer API levels declare an IOException; the frame,
        // if any, is returned either way.
        try { retriever.release(); } catch (IOException e) { e.printStackTrace(); }

        return bitmap;
    }

    /**
     * 调用系统相机之后的回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        //可以根据多个请求代码来作相应的操作
        switch(requestCode) {
            // A child instance finished through tomapfindshop with result 200; only a missing or
            // empty id is reported, and nothing else is done with the id here.
            case 200:
                if (resultCode == 200) {
                    if (intent.getStringExtra("id") == null || intent.getStringExtra("id").length()<=0) {
                        ToastUtil.show(this, "数据异常");
                    }
                }
            break;
            // Camera photo. If Movie.decodeFile yields a movie, the file is copied byte for byte
            // under a .gif name; otherwise it is re-encoded through BitMapHelper.compressBitmap as
            // a JPEG at quality 85. Either copy goes to confs.CacheImageDir, named by the current
            // time in milliseconds.
            case 10:
                if (resultCode == Activity.RESULT_OK) {
                    String photoPath=tempPicturePath.getPath();
                    if(photoPath!=null){
                        try{
                            String  filepath="";
                            Movie gifmovie=Movie.decodeFile(photoPath);
                            if(gifmovie!=null){
                                String  istr = System.currentTimeMillis() + ".gif";
                                filepath=confs.CacheImageDir+istr;
                                FileInputStream fileInputStream = new FileInputStream(photoPath);
                                FileOutputStream fileOutputStream = new FileOutputStream(filepath);
                                // 5 * 1024 = 5120-byte buffer; the copy runs until read returns
                                // −1, and writing only `read` bytes keeps the last partial chunk
                                // from being padded.
                                byte[] bytes = new byte[5 * 1024];
                                while (true) {
                                    int read = fileInputStream.read(bytes);
                                    if (read == -1) {
                                        break;
                                    }
                                    fileOutputStream.write(bytes, 0, read);
                                }
                                fileOutputStream.flush();
                                fileOutputStream.close();
                                fileInputStream.close();
                            }else{
                                String  istr= System.currentTimeMillis()+".jpg";
                                filepath=confs.CacheImageDir+istr;
                                File compress = new File(filepath);
                                FileOutputStream out = new FileOutputStream(compress);//将图片压缩
                                Bitmap nbit= BitMapHelper.compressBitmap(photoPath,1200,1200);
                                nbit.compress(Bitmap.CompressFormat.JPEG,85,out);
                                out.close();
                            }
                            // If the callback is already gone, the copy stays on disk and nothing
                            // is answered.
                            if(mUploadMessageForAndroid5==null) return;
                            Uri uri=Uri.fromFile(new File(filepath));
                            if (uri!=null) {
                                // The page receives the cached copy, not the camera's original
                                // file.
                                mUploadMessageForAndroid5.onReceiveValue(new Uri[]{uri});
                            } else {
                                mUploadMessageForAndroid5.onReceiveValue(new Uri[0]);
                            }
                            mUploadMessageForAndroid5 = null;
                        }catch(IOException e){
                            e.printStackTrace();
                            if (mUploadMessageForAndroid5 != null) mUploadMessageForAndroid5.onReceiveValue(null);
                            mUploadMessageForAndroid5 = null;
                        }
                    }
                } else {
                    // A cancelled camera answers null so the file input can be used again.
                    mUploadMessageForAndroid5.onReceiveValue(null);
                }
                break;

            // Gallery pick: the selected Uri goes back as a one-element array, or an empty array
            // when there is no data or the result is not OK; the callback is then cleared.
            case 400://从相册中选取
                if (mUploadMessageForAndroid5 == null) return;
                Uri data = null;
                if (intent != null && resultCode == RESULT_OK) {
                    data = intent.getData();
                }
                if (data != null) {
                    mUploadMessageForAndroid5.onReceiveValue(new Uri[]{data});
                } else {
                    mUploadMessageForAndroid5.onReceiveValue(new Uri[0]);
                }
                mUploadMessageForAndroid5 = null;
                break;

            // Single-Uri path used by the openFileChooser overloads; null is passed back when
            // nothing was picked.
            case FILE_CHOOSER_RESULT_CODE:
                if (mUploadMessage == null) return;
                Uri result =null;
                if(intent!=null &&  resultCode == RESULT_OK) {
                    result=intent.getData();
                }
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
                break;

            // Video capture. A frame from extractFrame(0) is taken before the file checks and
            // becomes the JPEG thumbnail when the recording is not decodable as a movie.
            case 11://视频

                if (resultCode == Activity.RESULT_OK) {
                    String videoPath = tempVideoPath.getPath();
                    Bitmap bitmap=extractFrame(0);
                    if(videoPath!=null){
                        try{
                            String  filepath="";

                                Movie gifmovie=Movie.decodeFile(videoPath);
                                if(gifmovie!=null){
                                    String  istr = System.currentTimeMillis() + ".gif";
                                    filepath=confs.CacheImageDir+istr;
                                    FileInputStream fileInputStream = new FileInputStream(videoPath);
                                    FileOutputStream fileOutputStream = new FileOutputStream(filepath);
                                    byte[] bytes = new byte[5 * 1024];
                                    while (true) {
                                        int read = fileInputStream.read(bytes);
                                        if (read == -1) {
                                            break;
                                        }
                                        fileOutputStream.write(bytes, 0, read);
                                    }
                                    fileOutputStream.flush();
                                    fileOutputStream.close();
                                    fileInputStream.close();
                                }else{
                                    String  istr= System.currentTimeMillis()+".jpg";
                                    filepath=confs.CacheImageDir+istr;
                                    File compress = new File(filepath);
                                    FileOutputStream out = new FileOutputStream(compress);
                                    bitmap.compress(Bitmap.CompressFormat.JPEG,85,out);
                                    out.close();
                                }

                            if(mUploadMessageForAndroid5==null) return;
                            Uri uri=Uri.fromFile(new File(filepath));
                            Log.e("webapp", "================完成拍摄："+tempVideoPath.getPath());
                            if (uri!=null) {
                                // Two entries in a fixed order: the cached thumbnail or copy
                                // first, then the recorded video Uri.
                                mUploadMessageForAndroid5.onReceiveValue(new Uri[]{uri,tempVideoPath});
                            } else {
                                mUploadMessageForAndroid5.onReceiveValue(new Uri[0]);
                            }
                            mUploadMessageForAndroid5 = null;
                        }catch(IOException e){
                            e.printStackTrace();
                            if (mUploadMessageForAndroid5 != null) mUploadMessageForAndroid5.onReceiveValue(null);
                            mUploadMessageForAndroid5 = null;
                        }
                    }
                } else {
                    mUploadMessageForAndroid5.onReceiveValue(null);
                }

                break;
        }
    }

    /**
     * The flag is ignored and "1" is always returned; onCreate appends it to the default user
     * agent with no separator.
     */
    private String getVersion(boolean is_for_mobile) {

        return "1";
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebView newWebView = new WebView(getApplicationContext());
            newWebView.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.e("webapp"," onCreateWindow ="+url);
                    String tmp="";
                    Pattern pattern = Pattern.compile("^https://(?:.*/)([^/]*\\.php)(?:.*)$");
                    Matcher matcher=pattern.matcher(url);
                    if (matcher.find()){
                        tmp=matcher.group(1);
                        Log.e("webapp","onCreateWindow  url = "+url+"\ngroup0:"+matcher.group(0)+"\ngroup1:"+matcher.group(1));
                    }
                    if(tmp.equals("exit_login.php")){
                        clearWebCookies(WebViewScheme.this,url,show);
                    }

                    Intent intent = new Intent(WebViewScheme.this, WebViewScheme.class);
                    intent.putExtra("COOKIESTR", onlycookies);
                    intent.putExtra("URL", url);
                    intent.putExtra("COOKIEID", cookieId);
                    intent.putExtra("COOKIENAME", cookieName);
                    startActivityForResult(intent, 200);
                    return true;
                }
            });
            // The transport in resultMsg is how the new view reaches the opener; sendToTarget
            // completes the window creation.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            Log.e("webapp","关闭窗口！");
            super.onCloseWindow(window);
        }

        @Override
        public void onShowCustomView(View view,CustomViewCallback callback)
        {
            //show: video fullscreen
            setStatusBarVisibility(false);

            if(show!=null) {
                // 设置横屏
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                fullscreen_video=true;
            }
            //隐藏内容控制
            if(webviewlayout!=null){
                webviewlayout.setVisibility(View.GONE);
            }

            // if a view already exists then immediately terminate the new one
            if (xCustomView != null && callback != null) {
                callback.onCustomViewHidden();
                return;
            }

            // 1. Add the custom view to the view hierarchy加入自定义视频的控制
            if ((videoview != null) && (view!=null)) {
                videoview.addView(view);
                xCustomView = view;
            }

            // 2. Stash the custom view callback照例缓存起来
            if (callback != null) {
                xCustomViewCallback = callback;
            }

            //显示自定义视频控件
            if(videoview!=null){
                videoview.setVisibility(View.VISIBLE);
            }
            //隐藏浏览器视图
            show.setVisibility(View.GONE);

            //Change the Android UI or behaviour
            super.onShowCustomView(view,callback);
        }

        @Override
        public void onHideCustomView() {
            Log.e("webapp","============= 退出全屏11");
            if ((xCustomView == null)||(videoview==null))
                return;

            // Remove the custom view
            videoview.removeView(xCustomView);
            //恢复旧的屏幕模式
            if(show!=null) {
                fullscreen_video=false;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }


            xCustomView.setVisibility(View.GONE);
            xCustomView = null;
            videoview.setVisibility(View.GONE);

            // Call back
            if (xCustomViewCallback != null) {
                xCustomViewCallback.onCustomViewHidden();
            }

            // 显示内容
            if(webviewlayout!=null){
                webviewlayout.setVisibility(View.VISIBLE);
            }

            //恢复字体
            if(ws!=null){
                ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            }

            //显示浏览器视图
            show.setVisibility(View.VISIBLE);

            super.onHideCustomView();
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,GeolocationPermissions.Callback callback) {
            // Location is granted only when PermissionUtil.isAppSite accepts the origin, and the
            // false third argument stops the WebView from remembering the answer, so each request
            // is decided anew.
            callback.invoke(origin, PermissionUtil.isAppSite(origin, "webapp.example"), false);//只允许本站(https)定位。注意个函数，第二个参数就是是否同意定位权限，第三个是是否希望内核记住
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            final android.support.v7.app.AlertDialog.Builder builder=new android.support.v7.app.AlertDialog.Builder(WebViewScheme.this);
            final View alertDialog =getLayoutInflater().inflate(R.layout.dialog,null,false);
            builder.setView(alertDialog);
            final android.support.v7.app.AlertDialog dialog=builder.create();

            TextView contenttext= alertDialog.findViewById(R.id.contenttext);
            TextView truebut= alertDialog.findViewById(R.id.truebut);
            TextView falsebut= alertDialog.findViewById(R.id.falsebut);
            falsebut.setVisibility(View.GONE);

            contenttext.setText(message);

            // 需要用户手动点击
            truebut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    result.confirm();
                    dialog.dismiss();
                }
            });

            falsebut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    result.cancel();
                    dialog.dismiss();

                }
            });

            dialog.setCancelable(false);

            dialog.show();

            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            final android.support.v7.app.AlertDialog.Builder builder=new android.support.v7.app.AlertDialog.Builder(WebViewScheme.this);
            final View alertDialog =getLayoutInflater().inflate(R.layout.dialog,null,false);
            builder.setView(alertDialog);
            final android.support.v7.app.AlertDialog dialog=builder.create();

            TextView contenttext= alertDialog.findViewById(R.id.contenttext);
            TextView truebut= alertDialog.findViewById(R.id.truebut);
            TextView falsebut= alertDialog.findViewById(R.id.falsebut);

            contenttext.setText(message);

            // 需要用户手动点击
            truebut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    result.confirm();
                    dialog.dismiss();
                }
            });

            falsebut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    result.cancel();
                    dialog.dismiss();
                }
            });

            dialog.setCancelable(false);

            dialog.show();

            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // The bar stays visible while progress is under 100 and is hidden when it reaches 100.
            if (newProgress < 100) {
                loadingProgress.setProgress(newProgress);
                loadingProgress.setVisibility(View.VISIBLE);
            } else {
                //当页面加载到100%时，它就会认为完毕
                loadingProgress.setProgress(newProgress);
                loadingProgress.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            Log.e("webapp", "接收到头信息..."+title);
            super.onReceivedTitle(view, title);
        }

        //选择文件上传
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            // Only one request at a time: a new call while a callback is pending returns without
            // answering it. The accept type is ignored and all types are offered; the result
            // arrives under FILE_CHOOSER_RESULT_CODE.
            if (mUploadMessage != null) return;
            mUploadMessage = uploadMsg;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(Intent.createChooser(intent, "File Chooser"), FILE_CHOOSER_RESULT_CODE);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            // These overloads have no @Override; older WebViews look them up by name, and both
            // forward to the two-argument version.
            openFileChooser(uploadMsg, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            Log.e("webapp", "2..........");
            openFileChooser(uploadMsg, acceptType);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> mFilePathCallback,
                                         FileChooserParams fileChooserParams) {
            // Returning true below means this code owns mFilePathCallback and must answer it
            // exactly once. Each button sets click_who before dismissing, so onDismiss answers
            // null only when the popup closes by back or outside touch. Cancel and a tap on the
            // popup's own background answer null directly.
            super.onShowFileChooser(webView, mFilePathCallback, fileChooserParams);
            Log.e("webapp", "4..........");

            //弹出框
            pop = new PopupWindow(WebViewScheme.this);
            //加载视图控件
            View view = getLayoutInflater().inflate(R.layout.item_popupwindows, null);
            ll_popup = view.findViewById(R.id.ll_popup);
            pop.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // A background drawable together with focusable and outside-touchable lets the back
            // key or an outside touch dismiss the popup and trigger onDismiss.
            pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            pop.setFocusable(true);
            pop.setTouchable(true);
            pop.setOutsideTouchable(true);
            pop.setContentView(view);

            //获取控件的实例
            Button bt1 = view.findViewById(R.id.item_popupwindows_camera);
            Button bt2 = view.findViewById(R.id.item_popupwindows_Photo);
            Button bt3 = view.findViewById(R.id.item_popupwindows_cancel);
            Button bt4 = view.findViewById(R.id.item_popupwindows_video);
            pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // A button-driven dismissal leaves the answer to the chosen route (camera,
                    // gallery or cancel), so only the untouched case answers here.
                    if(click_who==0){//点击关闭 BACK 键
                        mFilePathCallback.onReceiveValue(null);
                    }
                    click_who=0;
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // This listener sets click_who to 4 before dismissing, so onDismiss skips its
                    // own null answer and the callback is answered once, right here.
                    click_who=4;//点击背景，下面返回空
                    pop.dismiss();
                    ll_popup.clearAnimation();
                    mFilePathCallback.onReceiveValue(null);
                }
            });
            //调取摄像头拍照
            bt1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    click_who=1;
                    pop.dismiss();
                    ll_popup.clearAnimation();
                    takePhoto(mFilePathCallback); //调用拍照
                }
            });
            //调取摄像头录像
            bt4.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    click_who=3;
                    click_who=1;
                    pop.dismiss();
                    ll_popup.clearAnimation();
                    takeVedio(mFilePathCallback); //调用录像
                }
            });
            //从相册中选取照片
            bt2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    click_who=2;
                    // 从相册中选取照片
                    openFileChooserImplForAndroid5(mFilePathCallback);
                    pop.dismiss();
                    ll_popup.clearAnimation();
                }
            });
            //取消选项
            bt3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mFilePathCallback.onReceiveValue(null);
                    click_who=4;
                    pop.dismiss();
                    ll_popup.clearAnimation();
                }
            });

            // Shown centred over the page view that asked for the file.
            pop.showAtLocation(webView, Gravity.CENTER, 0, 0);

            return true;
        }
    }

    ///////////////////////////////////
    private class webViewClient extends WebViewClient {

        @Override
        public void onReceivedClientCertRequest(WebView view,
                                                ClientCertRequest request) {
            super.onReceivedClientCertRequest(view, request);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view,
                                              HttpAuthHandler handler, String host, String realm) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            // Only failures of the main document with host lookup, connect or timeout codes switch
            // to the error overlay; failing images or scripts leave the page alone. Loading
            // about:blank replaces the WebView's default error page before the overlay is shown.
            // This overload is only called from API 23 on.
            super.onReceivedError(view, request, error);
            int errorCode=error.getErrorCode();
            Log.e("webapp","onReceivedError="+errorCode);
            if(request.isForMainFrame() && //只处理主页面，图片等子资源出错不换页
            (errorCode==ERROR_HOST_LOOKUP//找不到主机
            ||errorCode==ERROR_CONNECT//连接失败
            ||errorCode==ERROR_TIMEOUT//连接超时
                    )){
                view.loadUrl("about:blank");//避免出现默认的错误界面
                showErrorPage("网络出错,找不到主机,连接超时."+"代码:"+errorCode+";\n请检查网络,点击此消息重新加载...");
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                        WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        /**
         * Any certificate problem cancels the load; the user is never offered a way to proceed.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            // 证书错误时不继续请求
            handler.cancel();
        }

        ///////////////////////////////////////////////////////////////
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url,
                                           boolean isReload) {

            super.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //记录当前地址并同步cookie
            WebViewScheme.this.url=url;
            synchronousWebCookies(WebViewScheme.this,WebViewScheme.this.url,onlycookies,show);
            return false;
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            return super.shouldOverrideKeyEvent(view, event);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            //加载完页面之后再同步收集cookie，以获取完整cookie
            String c = CookieManager.getInstance().getCookie(url);
            Log.e("webapp", "=================OnPageFinished");
            if(c!=null){
                onlycookies=c.replaceAll("^(.*)(WNONET=[^=;]*;?)(.*)$","$1$3");
                onlycookies=onlycookies.trim();
                String tmp="";
                // The greedy prefix picks the last WNONET pair when there are several. Group 1
                // stops before ";" and "=", so "WNONET=xyz" splits into two parts and gives
                // cookieName "WNONET" and cookieId "xyz".
                Pattern pattern = Pattern.compile("^(?:.*)(WNONET=[^=;]*)(?:.*)$");
                Matcher matcher=pattern.matcher(c);
                if (matcher.find()){
                    tmp=matcher.group(1);
                    Log.e("webapp","cookie string matched");
                    String[]cstmp=tmp.split(";");
                    String cookie=cstmp[0];
                    String []cookievalres=cookie.split("=");
                    // An empty value such as "WNONET=" splits to a single element, because split
                    // drops the trailing empty string, so the previous name and id are kept.
                    if(cookievalres.length==2){
                        cookieName=cookievalres[0];
                        cookieId=cookievalres[1];
                        Log.e("webapp",cookievalres[0]+"|***");
                    }else{
                        Log.e("webapp",cookievalres[0]+"  has no value!");
                    }
                }
            }

            super.onPageFinished(view, url);
        }

    }

}
