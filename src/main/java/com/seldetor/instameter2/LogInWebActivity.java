/*
 * Shows a login web page in a WebView, detects a signed-in session from the cookie set for the
 * endpoint host, and reports the outcome with a success or error panel. onCreate registers with
 * the event bus, wipes WebView cache, history and cookies, and loads either the login page or,
 * when the intent's "type" extra is 1, a privacy page. The WebView client keeps the view hidden
 * while the login page loads and hands the host URL to checkLoginWithWebview, which passes a long
 * enough cookie to InstagramClient.getAccountLogin. Bus notifications then call loginSuccess,
 * which opens MainActivity after a short delay, or loginFail, which lets the user tap to reload
 * the page.
 */
package com.seldetor.instameter2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seldetor.instameter2.bus.BusDataAlertInstagram;
import com.seldetor.instameter2.bus.BusProvider;
import com.seldetor.instameter2.client.InstagramClient;
import com.seldetor.instameter2.client.RealmClient;
import com.squareup.otto.Subscribe;

public class LogInWebActivity extends Activity {

    /**
     * The views of this instance, so a destroyed instance is not kept alive by them.
     */
    WebView wv;
    /**
     * Spinner shown while the WebView is hidden for loading, and gone once a page other than the
     * endpoint host has finished.
     */
    private ProgressBar activity_indicator;

    /**
     * Created with the activity, so it posts to the main thread's looper; it only carries the
     * delayed switch to MainActivity, which onDestroy cancels.
     */
    final Handler handler = new Handler();

    /**
     * Called by the event bus while registered between onCreate and onDestroy; both the error and
     * fail types show the error panel with an empty message, and any other type is ignored.
     */
    @Subscribe
    public void notification(BusDataAlertInstagram data){
        switch (data.type) {
            case BusDataAlertInstagram.kTypeLoginError:
            case BusDataAlertInstagram.kTypeLoginFail:
                loginFail("");
                break;
            case BusDataAlertInstagram.kTypeLoginSuccess:
                loginSuccess();
                break;
        }
    }

    /**
     * Removes all WebView cookies so a previous session cannot be read as a login; API 22 and up
     * use removeAllCookies and then flush to persist the removal, while older versions go through
     * CookieSyncManager, which is started before the removal and synced after it.
     */
    private static void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= 22) {
            CookieManager manager = CookieManager.getInstance();
            manager.removeAllCookies(null);
            manager.flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * A logged-in session is assumed only when the host's cookie string is longer than 100
     * characters; a null or shorter cookie does nothing, so the page stays as it is and the user
     * can keep signing in.
     */
    private void checkLoginWithWebview(WebView view) {

        String cookie = CookieManager.getInstance().getCookie(InstagramClient.getEndpointHost());
        Log.w("TAG", "COOKIES 2");
        if (cookie != null && cookie.length() > 100) {
            InstagramClient.getAccountLogin(this, cookie, 0);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
        // The delayed opening of MainActivity after a login success is dropped with the screen.
        handler.removeCallbacksAndMessages(null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_web_activity);
        BusProvider.getInstance().register(this);
        activity_indicator = findViewById(R.id.activity_indicator);
        wrap_success = findViewById(R.id.wrap_success);

        Typeface font_normal = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");
        Typeface font_bold = Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf");

        ((TextView)findViewById(R.id.success_text)).setTypeface(font_bold);
        ((TextView)findViewById(R.id.success_text2)).setTypeface(font_normal);

        wv = findViewById(R.id.webview);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        wv.setWebViewClient(new WebViewClient() {

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.w("TAG", "onPageStarted: " + url);
                // Checks the view's current URL rather than the started one; only the login page
                // is hidden behind the spinner and disabled until it finishes.
                if (view.getUrl().equals(InstagramClient.getEndpointLogin())) {
                    activity_indicator.setVisibility(View.VISIBLE);
                    view.setAlpha(0.0f);
                    view.setEnabled(false);
                }
            }

            public void onPageFinished(WebView view, String url) {
                Log.w("TAG", "onPageFinished: " + url);
                // A URL carrying #reactivated is sent on to the host, so the finished host load
                // runs the cookie check; the host page itself is never revealed, and every other
                // page is shown and enabled.
                if (url.contains("#reactivated")) {
                    view.loadUrl(InstagramClient.getEndpointHost());
                } else if (url.equals(InstagramClient.getEndpointHost())) {
                    checkLoginWithWebview(view);
                } else {
                    activity_indicator.setVisibility(View.GONE);
                    wv.setAlpha(1.0f);
                    wv.setEnabled(true);
                }
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.w("TAG", "shouldOverrideUrlLoading: " + url);
                // Navigation to the host is cancelled by returning true and answered with the
                // cookie check instead, so the host page is not displayed.
                if (url.equals(InstagramClient.getEndpointHost())) {
                    Log.w("TAG", "shouldOverrideUrlLoading: " + InstagramClient.getEndpointHost());
                    checkLoginWithWebview(view);
                    return true;
                }
                return false;
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Disabling first means the early returns below leave the view disabled.
                view.setEnabled(false);
                Log.w("TAG", "onReceivedError: " + Integer.toString(errorCode));
                Log.w("TAG", "onReceivedError: " + failingUrl);
                Log.w("TAG", "onReceivedError: " + description);
                // Failures on the host, or on sign-up and login pages of the service domain other
                // than the login endpoint, are ignored; a URL on the other checked domain is
                // loaded again, and anything else shows the error panel, with error code -2
                // reported as no connection.
                if (failingUrl.equals(InstagramClient.getEndpointHost())) {
                    return;
                }else if (!failingUrl.equals(InstagramClient.getEndpointLogin()) && failingUrl.contains("instagram.com") && (failingUrl.contains("signup") || failingUrl.contains("login"))) {
                    return;
                } else if (failingUrl.contains("facebook.com")) {
                    view.loadUrl(failingUrl);
                } else  if (errorCode == -2) {
                    loginFail("No internet connection");
                } else {
                    loginFail("An unknown error occured");
                }
            }
        });
        // Password saving is turned off only on API 18 and below.
        if (Build.VERSION.SDK_INT <= 18) {
            wv.getSettings().setSavePassword(false);
        }
        // Cache, history and both cookie stores are cleared before the first load, and the view
        // starts transparent and disabled so nothing shows until onPageFinished reveals a page.
        wv.clearCache(true);
        wv.clearHistory();
        clearCookies(getApplicationContext());
        InstagramClient.clearCookies();
        wv.setAlpha(0.0f);
        wv.setEnabled(false);

        TextView back = findViewById(R.id.backBtnTxt);
        back.setTypeface(font_normal);
        Bundle extras = getIntent().getExtras();
        // The type extra selects the page: 1 loads the privacy page and relabels the back button,
        // while any other value or no value loads the login endpoint.
        if (extras.containsKey("type") && extras.getInt("type") == 1) {
            wv.loadUrl("https://com-seldetor-followmeter.appspot.com/privacy");
            back.setText("Privacy");
        } else {
            wv.loadUrl(InstagramClient.getEndpointLogin());
        }

    }

    /**
     * Closes the screen without producing any login result.
     */
    public void dismiss(View view) {
        finish();
    }

    /**
     * Repeats the page choice made in onCreate after an error, hiding the view behind the spinner
     * again; cookies are not cleared here, so a session set earlier is still readable by the
     * cookie check.
     */
    public void refreshWebView() {
        wv.setAlpha(0.0f);
        wv.setEnabled(false);
        activity_indicator.setVisibility(View.VISIBLE);
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("type") && extras.getInt("type") == 1) {
            wv.loadUrl("https://com-seldetor-followmeter.appspot.com/privacy");
        } else {
            wv.loadUrl(InstagramClient.getEndpointLogin());
        }
    }

    /**
     * Panel shared by the success and error states; it replaces the WebView while shown.
     */
    LinearLayout wrap_success;
    private void loginSuccess() {
        TextView banner = findViewById(R.id.success_banner);
        TextView text = findViewById(R.id.success_text);
        TextView text2 = findViewById(R.id.success_text2);
        ImageView icon = findViewById(R.id.success_icon);

        wv.setVisibility(View.GONE);
        wrap_success.setVisibility(View.VISIBLE);
        // Removing the click listener keeps a tap on the panel from reloading the page after a
        // success.
        wrap_success.setOnClickListener(null);

        banner.setText("Success!");
        banner.setBackgroundColor(getResources().getColor(R.color.green));

        icon.setImageResource(R.drawable.success_icon);

        text.setText("Logging in");
        text.setTextColor(getResources().getColor(R.color.green));

        text2.setText("One moment please..");

        wv.clearCache(true);
        wv.destroyDrawingCache();
        // The account is read from RealmClient and cached on the Helper singleton before
        // MainActivity starts.
        Helper.getInstance(this).account = RealmClient.getAccount();
        // After 750 ms MainActivity is brought to the front and this screen finishes; the callback
        // is dropped if onDestroy runs first.
        handler.postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
            }
        }, 750);
    }

    private void loginFail(String message) {
        TextView banner = findViewById(R.id.success_banner);
        TextView text = findViewById(R.id.success_text);
        TextView text2 = findViewById(R.id.success_text2);
        ImageView icon = findViewById(R.id.success_icon);

        wv.setVisibility(View.GONE);
        wrap_success.setVisibility(View.VISIBLE);
        // Tapping the error panel swaps the WebView back in and reloads its page through
        // refreshWebView.
        wrap_success.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wv.setVisibility(View.VISIBLE);
                wrap_success.setVisibility(View.GONE);
                refreshWebView();
            }
        });
        banner.setText("Error!");
        banner.setBackgroundColor(getResources().getColor(R.color.red));

        icon.setImageResource(R.drawable.error_icon);

        text.setText("Tap here to try again");
        text.setTextColor(getResources().getColor(R.color.red));

        // An empty message, as sent from the bus handler, leaves the second line blank.
        text2.setText(message);
        text2.setGravity(Gravity.CENTER_HORIZONTAL);
    }

}
