/*
 * Opens web links for the SDK, either in a Custom Tab tied to the Chrome package or in an in-app
 * web view, and can first look for a JSON abstract of a link to show in its own screen. One shared
 * instance binds the Custom Tabs service in its constructor when the chrome_browser resource flag
 * is set. The connection callback then warms up the client and creates the session that later
 * opens reuse. For English-language users inside a SingleBotActivity, openWithAbstract probes a
 * derived abstract URL on a background executor and falls back to open when no abstract answers.
 * The open overloads pick a referrer, launch the tab or the web view, and record a url_open
 * analytics event; stop unbinds the service and clears the shared instance.
 */
package com.pridatec.android.sdk.helpers.chrome;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import executors.TaskExecutor;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.AbstractViewActivity;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.TextUtils;
import com.pridatec.android.sdk.helpers.ViewUtils;
import com.pridatec.android.sdk.services.ShareReciever;
import com.thefinestartist.finestwebview.FinestWebView;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

public class ChromeTabUtils {
    /**
     * Log tag used by every log call in this class except the web-view fallback message, which
     * uses the class's simple name.
     */
    private static final String TAG = "ChromeTabUtils";

    /**
     * Both stay null until the service connection fires, so open has to work without a session; it
     * then launches the tab without one.
     */
    private CustomTabsClient client;
    private CustomTabsSession session;
    private static ChromeTabUtils singleton;

    /**
     * Holds the application context rather than the caller's activity; every open dereferences it
     * with get(), and stop sets it to null.
     */
    private WeakReference<Context> context;

    /**
     * Public so that stop can pass the same connection object to unbindService that the
     * constructor bound.
     */
    public CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.d(TAG, "onServiceDisconnected: "+ name.getPackageName());
            
        }

        @Override
        public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient customTabsClient) {
            LogUtils.d(TAG, "onCustomTabsServiceConnected: "+ name.getPackageName());

            // Only the first client received is kept, so a later reconnection reuses the earlier
            // client object instead of the new one.
            if(client == null){
                client = customTabsClient;
            }
            if(client != null){
                client.warmup(0L);
                // A new session is created on every connection callback and replaces the previous
                // one; the callback only logs navigation events.
                session = client.newSession(new CustomTabsCallback() {
                    @Override
                    public void onNavigationEvent(int navigationEvent, Bundle extras) {
                        if (navigationEvent == CustomTabsCallback.NAVIGATION_FINISHED) {
                            // Page finished loading
                            LogUtils.d(TAG, "browser page loaded");
                        } else {
                            LogUtils.d(TAG, "ignoring event: "+ navigationEvent);

                        }
                    }
                });
                
            }
        }

    };

    /**
     * Package used both for binding the service and for the availability probe in isAvailable.
     */
    private static final String PACKAGE_NAME = "com.android.chrome";

    public ChromeTabUtils(Context context) {
        // The application context is stored so the long-lived shared instance never keeps an
        // activity alive.
        this.context = new WeakReference<>(context.getApplicationContext());
        try {
    
            // When the flag is off, no service is bound, client and session stay null, and open
            // reaches Custom Tabs only when asNewTab is set.
            if (context.getApplicationContext().getResources().getBoolean(R.bool.chrome_browser)) {
                LogUtils.d(TAG, "binding custom tabs service");
                CustomTabsClient.bindCustomTabsService(this.context.get(),
                        PACKAGE_NAME, connection);
            } else {
                LogUtils.d(TAG, "skipping custom tabs service, reverting to web view expected");
    
            }
                    
        } catch (Exception e) {
            // A binding failure is only logged, so the instance is still created and later opens
            // fall back as described above.
            LogUtils.e(context, TAG, "error binding service", "chrome_init_service_error");
        }
    }

    /**
     * Renders the drawable at its intrinsic size into an ARGB_8888 bitmap; a missing drawable
     * gives null, and any error, such as a non-positive intrinsic size, is logged and also gives
     * null.
     */
    private static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Bitmap bitmap = null;
        try {
            Drawable drawable = AppCompatResources.getDrawable(context, drawableId);
            if (drawable != null) {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
        } catch (Exception e) {
            LogUtils.d(TAG, e.getMessage());
        }
        return bitmap;
    }

    /**
     * Lazy and unsynchronized; the first caller's context decides the binding, and later calls
     * ignore their context until stop clears the instance.
     */
    public static ChromeTabUtils getInstance(Context context) {
        if(singleton == null){
            singleton = new ChromeTabUtils(context);
        }

        return singleton;
    }

    /**
     * Tests for Chrome by binding its Custom Tabs service and unbinding at once; the result is
     * whatever bindService returned, or false when it throws.
     */
    public static boolean isAvailable(final Context context) {
        
        boolean available = false;
        try {
            LogUtils.d(TAG, "checking for chrome");
        
            Intent customTabIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(PACKAGE_NAME);
            ServiceConnection serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    LogUtils.d(TAG, "chrome service connected");
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    LogUtils.d(TAG, "chrome service disconnected");
                }
            };
            available = context.bindService(customTabIntent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
            context.unbindService(serviceConnection);
        
        } catch (Exception e) {
            LogUtils.e(context, TAG, "chrome not available, error: "+ e.getMessage() , "chrome_not_avialable");
        }
                
        return available;
    }
    
    /**
     * Opening without a view means the launch uses the application context and the referrer is the
     * plain default.
     */
    public boolean open(final String url, boolean asNewTab) {
        return open(null, url, asNewTab);
    }

    /**
     * Toasts a loading message, then, for English-language users inside a SingleBotActivity, looks
     * for a JSON abstract of the link before falling back to open.
     */
    public void openWithAbstract(final View view, final String url, boolean asNewTab) {
        
        LogUtils.d(TAG, "url to be analyzed:"+ url);
        try {
            Context viewContext = view.getContext();
            Toast toast = Toast.makeText(viewContext, "Loading...", Toast.LENGTH_LONG);
            toast.show();
            Uri uri = Uri.parse(url);
            Activity activity = ViewUtils.getBaseActivity(view);
            // An empty SDK language setting falls back to the device language of the activity.
            String language = Pridatec.getLanguage();
            if (language == null || language.isEmpty()) {
                language = Pridatec.getSystemLanguage(activity);
            }
            boolean english = language != null && language.equalsIgnoreCase("en");
            if (activity instanceof SingleBotActivity && english) {
                final String botName = ((SingleBotActivity) activity).getBot().getName();
                String queryUrl = uri.getQueryParameter("url");
                if (queryUrl != null && !queryUrl.isEmpty()) {
                    // The wrapped link from the url query parameter, when present, replaces the
                    // outer url. A lone percent sign is kept as it is.
                    queryUrl = URLDecoder.decode(queryUrl.replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "UTF-8");
                }
                String targetUrlTemp = queryUrl != null && !queryUrl.isEmpty() ? queryUrl : url;
                // The chosen target is decoded again, so a twice-encoded link ends up fully
                // decoded; a lone percent sign left by an earlier decoding is kept as it is.
                final String targetUrl = URLDecoder.decode(targetUrlTemp.replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "UTF-8");
                boolean legacyLink = targetUrl != null && (targetUrl.toLowerCase().contains("pridatec.com/b/") || targetUrl.toLowerCase().contains("pridatec.com/_c/"));
                // An empty target skips both the lookup and the open.
                if (targetUrl != null && !targetUrl.isEmpty()) {

               
                    // Legacy pridatec links keep their own path on the legacy host; any other link
                    // becomes a slug under the bot's name.
                    String slug = !legacyLink ? "https://legacy.pridatec.com/b/" + botName + "/" + TextUtils.makeSlug(targetUrl) + ".json" : "https://legacy.pridatec.com" + Uri.parse(targetUrl).getPath() ;
                    final String abstractUrl = !slug.endsWith(".json") ? slug + ".json": slug;
                    // The network check runs off the calling thread; the activity start, the
                    // fallback open and the toast cancel all happen on the executor thread.
                    TaskExecutor.getInstance().getBackgroundExecutor().execute(() -> {
                        boolean processed = false;
                        try {
                            URL urlObj = new URL(abstractUrl);
                            HttpURLConnection con = (HttpURLConnection)FirebasePerfUrlConnection.instrument(urlObj.openConnection());
                            // Redirects are off for this connection only; a redirect answer counts
                            // as no abstract because only 200 is accepted.
                            con.setInstanceFollowRedirects(false);
                            // HEAD asks only for the status, so no body is downloaded for the
                            // check.
                            con.setRequestMethod("HEAD");
                            con.setRequestProperty("Content-Type", "application/json");
                            con.connect();
                            // A 200 answer opens AbstractViewActivity with the abstract URL; any
                            // other code leaves processed false.
                            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                LogUtils.d(TAG,"found a valid abstract url: "+ abstractUrl);
                                Intent intent = new Intent(activity, AbstractViewActivity.class);
                                intent.putExtra("url", abstractUrl);
                                activity.startActivity(intent);
                                processed=true;
                            }
                            con.disconnect();
                            if (!processed) {
                                LogUtils.d(TAG,"processing via chrome");

                                // The fallback opens the caller's original url, not the decoded
                                // target.
                                open(view, url, asNewTab);
                            }
                            try {
                                toast.cancel();
                            } catch (Exception e){
                                LogUtils.w(TAG,"error in cancelling toast");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtils.w(TAG,"error in validating url: "+ url + ", e: "+ e.getMessage());
                            // A failed lookup (offline, a timeout) also falls back to a normal open.
                            if (!processed) {
                                open(view, url, asNewTab);
                            }
                            toast.cancel();
                        }
                        
                    });
                }
            } else {
                LogUtils.d(TAG,"skipping abstract for non english user");
                // Here asNewTab is replaced by !english, so non-English users may get a Custom Tab
                // even when the flag is off, while English users outside a SingleBotActivity never
                // force one.
                open(view, url, !english);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.w(TAG,"error in parsing - url: "+ url + ", e: "+ e.getMessage());
        }
        
    }

    private boolean supportsAbstractView() {
        return false;
    }

    /**
     * After stop, this instance's context is null, so a later open on it throws inside its try
     * block and returns false; getInstance builds a new instance instead.
     */
    public void stop(){
        try {
            if(connection != null && context != null && singleton != null) {
                LogUtils.d(TAG, "un-binding custom tabs service");
                context.get().unbindService(connection);
                context = null;
                singleton = null;
            }
        }catch (Exception e) {
            LogUtils.w(TAG, "error stopping chrome services, error: "+ e.getMessage());
        }
    }

    /**
     * Chooses the referrer from the hosting bot: a SingleBotActivity whose bot is named Acme gives
     * messengerx.io/acme, and any other case gives messengerx.io.
     */
    public boolean open(final View view, final String url, boolean asNewTab) {
        Activity activity = null;
        if (view != null) {
            activity = ViewUtils.getBaseActivity(view);
        }
        if(activity instanceof SingleBotActivity) {
            SingleBotActivity single = (SingleBotActivity) activity;
            if(single.getBot()!= null && single.getBot().getName() != null && !single.getBot().getName().isEmpty())
                return open(view,url, "messengerx.io/" + single.getBot().getName().toLowerCase(), asNewTab);
            else
                return open(view,url, "messengerx.io", asNewTab);
        } else {
            return open(view,url, "messengerx.io", asNewTab);
        }

    }


    /**
     * Returns true once a Custom Tab or the web view has been launched; an exception before either
     * launch gives false.
     */
    public boolean open(final View view, final String url, String referrerUrl, boolean asNewTab) {
        boolean processed = false;
        try {
            // A null icon leaves the tab's default close button, or no share action button at all.
            Bitmap closeIconBitmap = getBitmapFromVectorDrawable(context.get(), R.drawable.ic_arrow_back_white_24dp);
            Bitmap actionIconBitmap = getBitmapFromVectorDrawable(context.get(), R.drawable.ic_share_black_24dp);
            Context activity = null;
            
            // Without a view, the application context is used both to read the flag and to launch
            // the tab.
            if (view != null) {
                activity = ViewUtils.getBaseActivity(view);
            } else {
                activity = context.get();
            }
            
            boolean isChromeEnabled = (activity != null && activity.getApplicationContext().getResources().getBoolean(R.bool.chrome_browser));

            // A Custom Tab needs the chrome_browser flag or asNewTab, and also a successful bind
            // probe on each open.
            if((isChromeEnabled || asNewTab) && isAvailable(context.get())) {
                
                // The share action broadcasts the link and, when present, the referrer to
                // ShareReciever.
                Intent actionIntent = new Intent(context.get(), ShareReciever.class);
                actionIntent.putExtra("url", url);
                if (referrerUrl != null && !referrerUrl.isEmpty()){
                    actionIntent.putExtra("ref_url", referrerUrl);
                }

                PendingIntent pi = null;
                // From Android M the pending intent is marked immutable; request code 0 with
                // FLAG_UPDATE_CURRENT means each open overwrites the extras of the previous share
                // intent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pi = PendingIntent.getBroadcast(context.get(), 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pi = PendingIntent.getBroadcast(context.get(), 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                CustomTabColorSchemeParams.Builder builder = new CustomTabColorSchemeParams.Builder();
                builder.setToolbarColor(context.get().getResources().getColor(R.color.colorPrimary));

                CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder()
                        .setDefaultColorSchemeParams(builder.build())
                        .setUrlBarHidingEnabled(true)
                        .setShowTitle(true)
                        .setShareState(CustomTabsIntent.SHARE_STATE_ON);
                
                if (closeIconBitmap != null) {
                    intentBuilder.setCloseButtonIcon(closeIconBitmap);
                } 

                if(actionIconBitmap != null) {
                    intentBuilder.setActionButton(actionIconBitmap, "Share", pi);
                }

                // With a connected session, a warm-up hint is sent and the tab is tied to that
                // session's callback.
                if (session != null) {
                    //noinspection MissingPermission
                    session.mayLaunchUrl(Uri.parse("https://www.google.com"), null, null);
                    intentBuilder.setSession(session);
                }
                CustomTabsIntent customTabsIntent = intentBuilder.build();
                CustomTabsHelper.addKeepAliveExtra(context.get(), customTabsIntent.intent);
                // The target package comes from CustomTabsHelper, not from PACKAGE_NAME.
                customTabsIntent.intent.setPackage(CustomTabsHelper.getPackageNameToUse(context.get()));
                customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.get().getPackageName()));
                // Launching from the application context needs NEW_TASK; the tab also clears any
                // existing task and keeps no history entry.
                if (view == null)  {
                    customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                customTabsIntent.launchUrl(activity, Uri.parse(url));
                processed = true;
            }

            // Reached when no Custom Tab was launched; a null activity here means nothing opens
            // and false is returned.
            if(!processed && activity != null) {
                LogUtils.d(ChromeTabUtils.class.getSimpleName()
                        , "launching internal web view");
                new FinestWebView(activity)
                        .a0(R.style.FinestWebViewTheme)
                        .j0(R.string.app_name)
                        .H0(true)
                        .y0(true)
                        .C0(true)
                        .b0(true)
                        .k0(true)
                        .r0(0)
                        .s0(true)
                        .o0(url);
                processed = true;
            }

            // Analytics runs for both launch paths, and its failure is caught separately so it
            // cannot change the result.
            if (activity != null) {
                try {
                    Bundle params = new Bundle();
                    params.putString("userId", Pridatec.getUserId());
                    params.putString("referrer", referrerUrl);
                    if (url != null && !url.isEmpty()) {
                        // Links of 100 characters or more are cut to their first 99; for example,
                        // a 150-character link is logged as 99 characters.
                        params.putString("url", url.length() >= 100 ? url.substring(0, 99) : url);
                    }
                    FirebaseAnalyticsHelper.getInstance(activity).sendEvent("url_open", params);
                } catch (Exception e) {
                    LogUtils.e(activity, TAG , "error in recording url open event" , "error_in_rec_open_url");
                }

            }
        
        } catch (Exception e) {
            e.printStackTrace();
            // The check avoids a second failure when stop has already cleared the context.
            if (context != null) {
                LogUtils.e(context.get(),TAG, e.getMessage(), "error_in_open_url");
            }            
        }
        return processed;
    }

}
