/*
 * Drives a remote-vibration pairing screen: each user registers a vibe_id document in the
 * Firestore vibesync collection and listens to it, while the power switch writes vibe_switch on a
 * connected peer's document so that peer's listener starts or stops its vibration. onViewCreated
 * sets up shared state in a fixed order (context, preferences, remote config, views, ads,
 * listeners, then billing and the screen-off receiver), and most later calls depend on ctx,
 * sharedpreferences and remoteConfigRepository being set by then. Remote config picks the ad
 * provider and whether sessions are free, bought once or subscribed. A single dialog field is
 * reused by every popup, so dismiss calls always close the most recently created one.
 */
package com.calrotor.extremevibrator;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;
import com.bumptech.glide.Glide;
import com.gauravbhola.ripplepulsebackground.RipplePulseLayout;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.listeners.BannerAdEventListener;
import com.inmobi.sdk.InMobiSdk;
import com.shuhart.stepview.StepView;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that is also the callback target for both billing libraries: the BillingProcessor
 * handler callbacks report one-off purchases and subscriptions started from this screen, while the
 * BillingClient is only used to query an existing subscription.
 */
public class FragmentVibesync extends Fragment implements BillingProcessor.IBillingHandler, PurchasesUpdatedListener {
    //firebase
    private FirebaseAnalytics mFirebaseAnalytics;

    //xml elements
    private ImageView power_switch,mode_1,mode_2,mode_3,mode_4;
    /**
     * powerMassageTxt shows the switch state, connect_username the own vibe_id and connect_to the
     * current peer.
     */
    private TextView  powerMassageTxt,connect_username,connect_to;
    /**
     * Toggles a session: its label and background flip between the connect and stop states
     * together with session_status.
     */
    private Button session_btn;
    /**
     * Shared by the username, peer, purchase and feedback popups; each new popup overwrites it,
     * and isUsernameAvailable dismisses whatever it holds when the Firestore query returns.
     */
    private Dialog dialog;
    private RipplePulseLayout pulseLayout;

    //shared prefernce
    private SharedPreferences sharedpreferences;
    /**
     * Set once in initApp from the view's context and returned by getCtx; it is null until
     * onViewCreated runs.
     */
    private Context ctx;
    /**
     * Supplies the ad switch, billing mode flags, subscription mode and dialog texts read
     * throughout the fragment.
     */
    private FirebaseRemoteConfigRepository remoteConfigRepository;

    //variables and flags
    private int session_status=1;
    /**
     * Counts snapshots delivered to the own-document listener; reset to 0 in realTimeVibeSync so
     * the first, initial snapshot is skipped.
     */
    private int changeCount = 0;
    /**
     * Handle of the Firestore snapshot listener, removed in onDestroyView so no callbacks reach a
     * destroyed view.
     */
    private ListenerRegistration vibeSyncListener;
    /**
     * vibe_id of the connected peer, or null when no session is active; the switch writes to this
     * peer's document.
     */
    private String active_session_user = null;
    /**
     * Always 1 after intializeVibrationMode; startSyncMassage only plays a pattern when it is 1.
     */
    private int activeMode;
    /**
     * True while the switch shows the running state; the screen-off receiver reads it.
     */
    private Boolean isMassageOn = false;
    /**
     * Reset to false by every isUsernameAvailable call and set to true only after a successful
     * registration; it is only written to the log.
     */
    private boolean found;

    /**
     * Handles one-off purchases, subscriptions and their activity results; released in onDestroy.
     */
    private BillingProcessor bp;
    /**
     * AdMob banner, made visible only by ad switch 1 and hidden by the other providers.
     */
    private AdView mAdView;

    //reskin
    private ImageView mCustomAdsImage;


    /**
     * Play Billing client used only to query existing subscriptions in validateSubscription.
     */
    private BillingClient billingClient;
    /**
     * Set by validateSubscription once billing setup succeeds; gates subscription sessions and the
     * InMobi banner.
     */
    private boolean isSubActive = false;
    /**
     * username_panel copies the own username on tap; ads_panel is hidden entirely by ad switch 3.
     */
    private LinearLayout username_panel, ads_panel;

    //inflate the fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from the container are not applied to the
        // root.
        return inflater.inflate(R.layout.fragment_vibesync, null);
    }

    //initialize the fragment
    @Override
    public  void onViewCreated(View view, Bundle savedInstanceState){


        // initApp must run first: it sets ctx, sharedpreferences, remoteConfigRepository and all
        // view fields that the later calls use.
        initApp(view);
        intializeVibrationMode();
        initBillingService();
        registerWakeLock();

    }

    /**
     * Builds the whole screen: preferences and remote config first, then billing, analytics,
     * views, the chosen ad provider, touch listeners, the switch animation and finally the
     * username check that may start the Firestore listener.
     */
    private void initApp(View view) {
        ctx = view.getContext();
        InitializeRemoteConfigData();

        // The processor is created and its owned purchases loaded up front so the later
        // isPurchased checks on the switch and session button can answer from its cache.
        bp = new BillingProcessor(getCtx(), "YOUR_LICENSE_KEY", "YOUR_MERCHANT_ID", this);
        bp.initialize();

        bp.loadOwnedPurchasesFromGoogle();


        mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);

        // Read before the views exist but only used after initViews, since every ad branch touches
        // view fields.
        long ad_flag = remoteConfigRepository.getAdSwitch();
        initViews(view);


        // select the ad provider from the remote ad switch
        if (ad_flag == 1L && !Config.DEVELOPER_APP_TEST_MODE) {
            // Each branch is skipped in developer test mode, and a flag outside 1 to 6 leaves the
            // layout's default ad visibility unchanged.
            initializeAdSwitch1();
        }else if(ad_flag == 2L && !Config.DEVELOPER_APP_TEST_MODE  ){
            initializeAdSwitch2();
        }else if(ad_flag == 3L && !Config.DEVELOPER_APP_TEST_MODE ){
            initializeAdSwitch3();
        }else if(ad_flag == 4L && !Config.DEVELOPER_APP_TEST_MODE ){
            initializeAdSwitch4();
        }else if(ad_flag == 5L && !Config.DEVELOPER_APP_TEST_MODE ){
            initializeAdSwitch5(view);
        }else if(ad_flag == 6L && !Config.DEVELOPER_APP_TEST_MODE){
            initializeAdSwitch6(view);
        }

        // Listeners are attached only after initViews, because they capture the view fields.
        initializeOnClickListeners();
        startPowerSwitchAnimation();
        // Either prompts for a new username or, for a returning user, starts listening on the
        // stored vibe_id.
        showSessionCreateUsernameDialog();

        // Starts the pulse animation around the power switch once all views are wired.
        pulseLayout.startRippleAnimation();
    }

    /**
     * Spins the switch one full turn about its own centre, linearly, for Config.animation_count
     * milliseconds.
     */
    private void startPowerSwitchAnimation() {
        RotateAnimation rotate= new RotateAnimation(0,360, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        rotate.setDuration(Config.animation_count);
        rotate.setInterpolator(new LinearInterpolator());
        power_switch.startAnimation(rotate);
    }

    /**
     * The stored value under user_registered is the normalized vibe_id written by
     * isUsernameAvailable, so it can be used directly as the Firestore lookup key.
     */
    private void showSessionCreateUsernameDialog() {
        if(!sharedpreferences.contains("user_registered")){
            showCreateUsernameDialog();
        }else{
            String registeredUsername = sharedpreferences.getString("user_registered",null);
            connect_username.setText(registeredUsername);
            realTimeVibeSync(registeredUsername);
        }
    }

    /**
     * InMobi provider: initializes the SDK with a consent object, then adds a bottom-aligned
     * banner five seconds later unless a subscription is active.
     */
    private void initializeAdSwitch6(View view) {
        JSONObject consentObject = new JSONObject();
        try {
            // provide consent availability here
            consentObject.put("gdpr_consent_available", true);
            // GDPR
            consentObject.put("gdpr", "0");
            // the GDPR consent string is passed as empty
            consentObject.put("gdpr_consent", "");
        } catch(JSONException e) {

            e.printStackTrace();

        }
        // Debug logging and a fixed age group are set before init so they apply to the SDK's first
        // requests.
        InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
        InMobiSdk.setAgeGroup(InMobiSdk.AgeGroup.BETWEEN_18_AND_24);
        InMobiSdk.init(ctx, "YOUR_INMOBI_ACCOUNT_ID",consentObject, error -> {});

        // The check runs 5000 ms later, so it sees isSubActive as set by validateSubscription if
        // billing setup finished within that time; otherwise the banner is shown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Subscribers get no banner; the other two ad views are hidden before the InMobi
                // banner fills adContainer.
                if(!isSubActive){
                    mCustomAdsImage.setVisibility(View.GONE);
                    mAdView.setVisibility(View.GONE);

                    InMobiBanner banner = new InMobiBanner(ctx, 1600340059596L);
                    RelativeLayout bannerContainer = view.findViewById(R.id.adContainer);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);

                    bannerContainer.addView(banner, params);
                    banner.load();

                    // load is called before the refresh interval and listener are set, so events
                    // from the very first load may arrive before bannerAdEventListener is
                    // attached.
                    banner.setRefreshInterval(30);
                    banner.setListener(bannerAdEventListener);

                }
            }
        }, 5000);


    }

    /**
     * AppLovin provider: records consent, initializes the SDK, hides the other ad views and adds a
     * full-width banner to applovin_panel.
     */
    private void initializeAdSwitch5(View view) {
        AppLovinPrivacySettings.setHasUserConsent( true, ctx );
        AppLovinSdk.initializeSdk(ctx);


        mCustomAdsImage.setVisibility(View.GONE);
        mAdView.setVisibility(View.GONE);

        AppLovinAdView adView = new AppLovinAdView( AppLovinAdSize.BANNER, ctx );
        RelativeLayout layout = view.findViewById( R.id.applovin_panel );
        layout.addView( adView );


        showLog("added view");

        // Banner height is 90 dp on tablets and 50 dp otherwise, converted to pixels; for example
        // at a density of 2 a phone gets 100 px.
        boolean isTablet = AppLovinSdkUtils.isTablet( ctx );
        int heightPx = AppLovinSdkUtils.dpToPx( ctx, isTablet ? 90 : 50 );

        adView.setLayoutParams( new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, heightPx ) );
        adView.loadNextAd();

        // Set ad load and display callbacks
        adView.setAdLoadListener( new AppLovinAdLoadListener()
        {
            @Override
            public void adReceived(final AppLovinAd ad)
            {
                showLog("ad received");
            }

            @Override
            public void failedToReceiveAd(final int errorCode)
            {
               showLog("ad failed to receive - "+errorCode);
            }
        } );

        adView.setAdDisplayListener( new AppLovinAdDisplayListener()
        {
            @Override
            public void adDisplayed(final AppLovinAd ad)
            {
                showLog("ad displayed");
            }

            @Override
            public void adHidden(final AppLovinAd ad)
            {
              showLog("ad hidden");
            }
        } );


    }

    /**
     * Ad switch 4 changes nothing, so the layout's default ad visibility stays as inflated.
     */
    private void initializeAdSwitch4() {

    }

    /**
     * Ad switch 3 hides every ad view and the whole ads_panel.
     */
    private void initializeAdSwitch3() {
        mCustomAdsImage.setVisibility(View.GONE);
        mAdView.setVisibility(View.GONE);
        ads_panel.setVisibility(View.GONE);
    }

    /**
     * Ad switch 2 shows a remote-config image in place of the banner and opens the configured URL
     * on tap.
     */
    private void initializeAdSwitch2() {
        mCustomAdsImage.setVisibility(View.VISIBLE);
        mAdView.setVisibility(View.GONE);
        Glide.with(this).load(remoteConfigRepository.getCustomAdsImageUrl()).into(mCustomAdsImage);

        // The URL is read at click time, so it follows the remote config value current when the
        // user taps.
        mCustomAdsImage.setOnClickListener(view -> {
            mFirebaseAnalytics.logEvent("custom_ad_click",null);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(remoteConfigRepository.getCustomAdsUrl()));
            startActivity(intent);

        });

    }

    /**
     * Ad switch 1 loads an AdMob banner with a default request; initialization runs in parallel
     * and its callback is ignored.
     */
    private void initializeAdSwitch1() {
        MobileAds.initialize(ctx, initializationStatus -> {});
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.setVisibility(View.VISIBLE);
        mCustomAdsImage.setVisibility(View.GONE);
        mAdView.loadAd(adRequest);

    }

    /**
     * The switch and session button choose the same path from remote config: subscription mode
     * first, then one-off purchase mode, otherwise free sessions.
     */
    private void initializeOnClickListeners() {
        // A touch listener rather than a click listener, so pressing starts vibration on the peer
        // and lifting stops it, like a hold-to-vibrate button.
        power_switch.setOnTouchListener((view, motionEvent) -> {

            if(motionEvent.getAction()== MotionEvent.ACTION_DOWN) {
                if(remoteConfigRepository.getVibeSyncSubscriptionEnabled()){
                    startVibeSyncSubscriptionProcess();
                }else if(remoteConfigRepository.getVibeSyncPurchaseEnabled()){
                    if(bp.isPurchased("global_unlock_purchase")){
                        startVibeSyncProcess();
                    }else{
                        purchaseVibeSyncOneOff();
                    }
                }else{
                    startVibeSyncProcess();
                }
            }
            else  if(motionEvent.getAction()==MotionEvent.ACTION_UP) {
                // Lifting only stops the peer when a session exists; without one there is no
                // document to write to.
                if(active_session_user!= null){
                    stopVibeSyncProcess();
                }

            }
            // Returning true consumes ACTION_DOWN, which is required for the view to keep
            // receiving the matching ACTION_UP.
            return true;
        });

        // Copies the stored vibe_id, not the displayed text, so the copy matches exactly what a
        // peer must type.
        username_panel.setOnClickListener((view -> {
            String registeredUsername = sharedpreferences.getString("user_registered",null);

            setClipboard( ctx, registeredUsername);
            Toasty.success(getCtx(), "Username copied to clipboard", Toast.LENGTH_SHORT, true).show();
        }));

        // session_status 1 means no session, so a tap opens the connect flow; 2 means connected,
        // so a tap ends the session.
        session_btn.setOnClickListener(view -> {
            if(remoteConfigRepository.getVibeSyncSubscriptionEnabled()){
                if(session_status == 1){
                    startVibeSyncSubscriptionProcess();
                }else{
                    stopVibeSession();
                }
            }else if(remoteConfigRepository.getVibeSyncPurchaseEnabled()){
                // In purchase mode an unpaid tap opens the offer dialog instead of the peer
                // dialog.
                if(session_status == 1){
                    if(bp.isPurchased("vibe_sync_oneoff_session")){
                        startVibeSyncProcess();
                    }else{
                        purchaseVibeSyncOneOff();
                    }
                }else{
                    stopVibeSession();
                }
            }else{
                if(session_status == 1){
                    startVibeSyncProcess();
                }else{
                    stopVibeSession();
                }
            }



        });

    }

    /**
     * Binds all view fields; must run before any listener or ad setup that reads them.
     */
    private void initViews(View view) {
        power_switch = view.findViewById(R.id.power_on);
        powerMassageTxt = view.findViewById(R.id.powerMassageTxt);
        connect_username = view.findViewById(R.id.connect_username);
        connect_to= view.findViewById(R.id.connect_to);
        session_btn = view.findViewById(R.id.session_btn);
        pulseLayout = view.findViewById(R.id.pulseLayout);
        ads_panel = view.findViewById(R.id.ads_panel);

        mAdView = view.findViewById(R.id.adView);
        username_panel= view.findViewById(R.id.username_panel);

        mCustomAdsImage = view.findViewById(R.id.custom_image);
        mode_1 = view.findViewById(R.id.mode_1);
        mode_2 = view.findViewById(R.id.mode_2);
        mode_3 = view.findViewById(R.id.mode_3);
        mode_4 = view.findViewById(R.id.mode_4);
    }

    /**
     * Blocks the screen with a non-cancelable dialog until a free username is registered;
     * isUsernameAvailable with request type 1 dismisses it on success.
     */
    private void showCreateUsernameDialog() {

        dialog = new Dialog(ctx);
        dialog.setContentView(R.layout.create_username_dialog);
        // Not cancelable, so back or outside taps cannot leave the user without a vibe_id.
        dialog.setCancelable(false);
        dialog.setTitle("Create your vibe sync username");
        Button confirmation_button =  dialog.findViewById(R.id.create_username_button);
        EditText createUsernameField = dialog  .findViewById(R.id.my_username);
        confirmation_button.setOnClickListener(view -> {
            String username = createUsernameField.getText().toString();

            // Only an empty entry is rejected here; whitespace-only input passes and is normalized
            // by toVibeId, for example three spaces become three underscores.
            if(!username.isEmpty()){

                // Normalizing before the lookup makes "Night Owl" and "night owl" collide as the
                // same vibe_id night_owl.
                isUsernameAvailable(toVibeId(username),1);

            }else{
                createUsernameField.setError("Please enter your username");
            }
        });
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Connects the Play Billing client and checks for an active subscription once setup succeeds.
     */
    private void initBillingService() {



        // Pending purchases are enabled, and this fragment is the purchases listener, though
        // onPurchasesUpdated takes no action.
        billingClient = BillingClient.newBuilder(ctx).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready. You can query purchases here.
                    validateSubscription();
                }
            }
            // After a disconnect, a single reconnect is attempted whose callbacks do nothing, so
            // validateSubscription is not run again.
            @Override
            public void onBillingServiceDisconnected() {
                // Reconnect to Google Play by calling startConnection() again.
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {

                    }
                    @Override
                    public void onBillingServiceDisconnected() {
                    }
                });
            }
        });
    }




    /**
     * Sets isSubActive only when the cached subscription list holds exactly one purchase whose
     * first SKU is vibe_sub or vibe_sub_2; zero or several purchases leave it false.
     */
    private void validateSubscription() {
        Purchase.PurchasesResult subscriptionResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        // Check for an active vibe sync subscription

        if(subscriptionResult.getPurchasesList()!= null && subscriptionResult.getPurchasesList().size() == 1){

            // Only the first SKU of that purchase is compared.
            Purchase lastSub = subscriptionResult.getPurchasesList().get(0);


            // vibe_sub and vibe_sub_2 are the monthly and weekly products started in
            // showGetStartedDialog.
            if (lastSub.getSkus().get(0).equals("vibe_sub") || lastSub.getSkus().get(0).equals("vibe_sub_2")) {
                isSubActive = true;

                showLog(lastSub.getSkus().get(0) + " from vibe sync "+isSubActive);
            }
        }else{
            showLog("purchase list is empty");
        }


        // Only logs the result; isSubActive is never reset to false here.
        if(!isSubActive){
            showLog("No purchase found on vibe sync");

        }else{
            showLog("Subscription Active " +" on vibe sync");
        }
    }




    // show toast messages on the screen
    private void showToast(String content){
        Toasty.info(getCtx(), content, Toast.LENGTH_LONG, true).show();
    }
    /**
     * Shows a two-step offer dialog; the button closes it and starts the global_unlock_purchase
     * flow, whose result arrives in onProductPurchased.
     */
    private void purchaseVibeSyncOneOff(){
        dialog = new Dialog(ctx);
        dialog.setContentView(R.layout.vibesync_subscription_dialog);
        dialog.setTitle("Get started with vibe sync");

        Button purchase_button = dialog.findViewById(R.id.purchase_button);
        StepView stepView = dialog.findViewById(R.id.step_view);
        List<String> steps = new ArrayList<>();

        steps.add("Get started");
        steps.add("Complete");
        stepView.setSteps(steps);

        //current step
        stepView.go(1, true);

        purchase_button.setOnClickListener(view -> {
            mFirebaseAnalytics.logEvent("present_offer",null);
            dialog.dismiss();
            // The purchase result comes back through onActivityResult to bp, which then calls
            // onProductPurchased.
            bp.purchase(getActivity(), "global_unlock_purchase");
        });

        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

    }
    /**
     * Ends the session locally: resets the button, clears active_session_user, returns
     * session_status to 1 and, in purchase mode, consumes the one-off session so it must be bought
     * again.
     */
    private void stopVibeSession(){
        mFirebaseAnalytics.logEvent("vibe_sync_session_end",null);
        session_btn.setBackgroundResource(R.drawable.insane_btn);
        session_btn.setText("Connect");

        active_session_user = null;
        connect_to.setText("Waiting to connect to peer");


        //consume the one-off session purchase
        session_status = 1;
        // In purchase mode the success toast appears only when consumption succeeds; otherwise it
        // always appears.
        if (remoteConfigRepository.getVibeSyncPurchaseEnabled()) {
            boolean isConsumed = bp.consumePurchase("vibe_sync_oneoff_session");
            if (isConsumed) {
                Toasty.success(getCtx(), "Vibe sync Session ended", Toast.LENGTH_LONG, true).show();
            }
        }else {
            Toasty.success(getCtx(), "Vibe sync Session ended", Toast.LENGTH_LONG, true).show();
        }

        //show feedback dialog if the first feedback has not been sent
        if(!sharedpreferences.contains("first_vibe_session_completed")){
            // getContext is used here because the dialog needs a live attached context; when
            // detached the feedback prompt is skipped.
            if(getContext()!= null){
                dialog = new Dialog(getContext());
                dialog.setContentView(R.layout.vibesync_feedback_dialog);
                dialog.setTitle("Feedback");

                Button good_button = dialog.findViewById(R.id.good_button);
                Button bad_button = dialog.findViewById(R.id.bad_button);
                EditText feedback_txt = dialog.findViewById(R.id.feedback_txt);

                good_button.setOnClickListener(view -> {
                    mFirebaseAnalytics.logEvent("vibe_sync_good_feedback",null);
                    sendFeedback(feedback_txt.getText().toString(), true);
                    dialog.dismiss();
                });

                bad_button.setOnClickListener(view -> {
                    mFirebaseAnalytics.logEvent("vibe_sync_bad_feedback",null);
                    sendFeedback(feedback_txt.getText().toString(), false);
                    dialog.dismiss();
                });

                dialog.show();
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }

        }
    }

    /**
     * Stores the feedback text with a good or bad flag as a new document; the
     * first_vibe_session_completed flag is written only on success, so a failed send shows the
     * feedback dialog again after the next session.
     */
    private void sendFeedback(String feedback, boolean type){

        Map<String, Object> map = new HashMap<>();
        map.put("feedback",  feedback);
        map.put("type", type);
        FirebaseFirestore.getInstance().collection("feedback")
                .add(map)
                .addOnSuccessListener(documentReference -> {
                    Toasty.success(ctx, "Feedback sent", Toast.LENGTH_LONG, true).show();
                    mFirebaseAnalytics.logEvent("vibe_sync_feedback_sent",null);

                    // Written through apply, so it persists asynchronously.
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putBoolean("first_vibe_session_completed", true);
                    editor.apply();
                })
                .addOnFailureListener(e -> Toasty.error(ctx, "Feedback was not sent, try again later", Toast.LENGTH_LONG, true).show());
    }
    /**
     * Shows the stopped state locally, then sets the peer's vibe_switch to false so the peer's
     * listener stops its vibration.
     */
    private void stopVibeSyncProcess(){
        stopMassage();
        updateVibeMode(active_session_user, false);
    }

    /**
     * Finds every vibesync document whose vibe_id equals the given id and writes vibe_switch onto
     * each; a failed query writes nothing.
     */
    private  void updateVibeMode(String vibe_id_searched,boolean mode){
        CollectionReference vibesync_collection =FirebaseFirestore.getInstance().collection("vibesync");

        vibesync_collection
                .whereEqualTo("vibe_id", vibe_id_searched)
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("vibe_switch", mode);
                            // Merge keeps vibe_id and other fields intact; a plain set would
                            // replace the document with only vibe_switch and the id lookups would
                            // stop matching it.
                            vibesync_collection.document(document.getId()).set(map, SetOptions.merge());
                        }
                    }
                });
    }

    private void createUsername(String own_username){
        Map<String, Object> map = new HashMap<>();
        map.put("vibe_id",  own_username);
        map.put("vibe_switch", false);


        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("vibesync")
                .add(map)
                .addOnSuccessListener(documentReference -> {
                    mFirebaseAnalytics.logEvent("vibe_sync_user_created",null);
                })
                .addOnFailureListener(e -> Toasty.error(ctx, "Username creation failed", Toast.LENGTH_LONG, true).show());
    }

    // the form in which a username is stored as vibe_id and looked up
    private String toVibeId(String username) {
        // Example: "Night Owl" becomes "night_owl"; spaces become underscores before lower-casing.
        return username.replaceAll(" ","_").toLowerCase();
    }

    /**
     * One query serves two purposes: request_type 1 registers the own username when no match
     * exists, and request_type 2 connects to a peer when a match does exist.
     */
    private void isUsernameAvailable(String id, final int request_type){

        // Reset for every call; only the registration branch sets it to true.
        found = false;
        FirebaseFirestore db=FirebaseFirestore.getInstance();
        CollectionReference collectionReferenceRef=db.collection("vibesync");
        collectionReferenceRef.whereEqualTo("vibe_id", id)
                .get()
                .addOnSuccessListener(task -> {

                    // Four outcomes: 0 matches with type 1 registers, 0 with type 2 reports a
                    // missing peer, 1 or more with type 1 reports the name taken, and 1 or more
                    // with type 2 connects.
                    int useridCount = task.size();
                    if (useridCount == 0) {
                        Log.w("firebase query", "id not found - " + found);

                       // The lookup and the add are separate operations, so two devices checking
                       // the same free name at once can both reach this branch.
                       if (request_type == 1) {
                            createUsername(id);
                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            editor.putString("user_registered", id);
                            editor.apply();

                            Toasty.success(getCtx(), "Username created", Toast.LENGTH_LONG, true).show();
                            mFirebaseAnalytics.logEvent("vibe_sync_user_created",null);
                            realTimeVibeSync(id);
                            // Closes the create-username dialog held in the shared dialog field.
                            dialog.dismiss();
                           connect_username.setText(id);

                           found =true;
                        }else{
                            Toasty.info(getCtx(), "Oops unable to start session, peer username not found", Toast.LENGTH_LONG, true).show();
                        }

                    } else {


                        Log.w("firebase query", "id found - " + found);
                        // With type 1 the username dialog stays open so another name can be tried.
                        if (request_type == 1) {

                            Toasty.info(getCtx(), "The username you chose has been taken already", Toast.LENGTH_LONG, true).show();
                        } else {

                            // Connecting switches the session button to its stop state; the switch
                            // then writes to this peer.
                            session_btn.setBackgroundResource(R.drawable.wild_btn);
                            session_btn.setText("Stop session");


                            active_session_user = id;
                            // Status 2 makes the next session button tap call stopVibeSession.
                            session_status = 2;
                            mFirebaseAnalytics.logEvent("vibe_sync_session_started",null);
                            connect_to.setText("You're connected with "+active_session_user);
                            Toasty.success(getCtx(), "Connected to peer device", Toast.LENGTH_LONG, true).show();


                            // Closes the peer dialog held in the shared dialog field.
                            dialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Registered in onViewCreated and unregistered in onDestroyView, so the pair must stay
     * balanced.
     */
    private void registerWakeLock() {
         /* register the broadcast receiver for screen state */
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        getCtx().registerReceiver(wakeLockReceiver, filter);

    }

    /**
     * Must run before anything reads preferences or remote config; the preferences file is private
     * to the app.
     */
    private void InitializeRemoteConfigData() {
        sharedpreferences = getCtx().getSharedPreferences("Extreme vibrator", Context.MODE_PRIVATE);
        remoteConfigRepository = new FirebaseRemoteConfigRepository();
        remoteConfigRepository.init(ctx);

    }


    /**
     * Changes only the switch's look, text and isMassageOn; it does not vibrate this device, since
     * the vibration happens on the peer through updateVibeMode.
     */
    private void startMassage(){
        if(getCtx() != null) {
            int color = ContextCompat.getColor(getCtx(), R.color.lightPurple);
            power_switch.setColorFilter(color);
            power_switch.setImageResource(R.drawable.power_off);
            powerMassageTxt.setText(getString(R.string.stop_massage_text));
            isMassageOn = true;
        }else{
            startActivity(new Intent(ctx,Dashboard.class));
        }
    }

    /**
     * Restores the idle look, clears isMassageOn and stops Rumble, so it also ends vibration on
     * the receiving device.
     */
    private void stopMassage(){
        int colorDefault = ContextCompat.getColor(getCtx(), R.color.material_pink);
        if(getCtx() != null) {
            power_switch.setColorFilter(colorDefault);
            power_switch.setImageResource(R.drawable.power_on);
            powerMassageTxt.setText("Massage off");
            isMassageOn = false;
            Rumble.stop();
        }else{
            startActivity(new Intent(ctx,Dashboard.class));
        }
    }


    /**
     * Runs on the receiving device when its own vibe_switch turns true; unlike startMassage it
     * also plays the pattern for the active mode.
     */
    private void startSyncMassage(){
        if(getCtx() != null) {
            int color = ContextCompat.getColor(getCtx(), R.color.lightPurple);
            power_switch.setColorFilter(color);
            power_switch.setImageResource(R.drawable.power_off);
            powerMassageTxt.setText("Massage started");
            isMassageOn = true;

            // Only mode 1 has a pattern; any other activeMode updates the look without vibrating.
            if(activeMode == 1){
                playmode1();
            }
        }else{
            startActivity(new Intent(ctx,Dashboard.class));
        }
    }

    /**
     * Initializes Rumble with the fragment's context before any pattern is played, then marks mode
     * 1 as selected in the mode icons.
     */
    private void intializeVibrationMode() {
        Rumble.init(getCtx());
        activeMode = 1;

        mode_1.setImageResource(R.drawable.mode1_on);
        mode_2.setImageResource(R.drawable.mode2);
        mode_3.setImageResource(R.drawable.mode3);
        mode_4.setImageResource(R.drawable.mode4);
    }

    /**
     * Stops any running pattern first so repeated true snapshots do not stack patterns, then
     * builds a pattern with a 300 ms beat and plays it with 700.
     */
    private void playmode1() {
        Rumble.stop();
        Rumble.makePattern().beat(300L).playPattern(700);
    }

    /**
     * Undoes what onViewCreated set up for the view: the screen-off receiver and the Firestore
     * listener.
     */
    @Override
    public void onDestroyView() {
        getCtx().unregisterReceiver(wakeLockReceiver);
        if (vibeSyncListener != null) {
            vibeSyncListener.remove();
        }
        super.onDestroyView();
    }

    /**
     * Releases the billing processor created in initApp; the null check covers a fragment
     * destroyed before its view was created.
     */
    @Override
    public void onDestroy() {
        if (bp != null) {
            bp.release();
        }
        super.onDestroy();
    }

    @Override
    public void onBillingInitialized() {

    }

    /**
     * Called by bp after a successful purchase or subscription: logs analytics, stores a
     * per-product flag in preferences and reacts per product ID.
     */
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        /*
         * Called when the requested PRODUCT ID was successfully purchased
         */

        mFirebaseAnalytics.logEvent("sale_" +productId,null);


        mFirebaseAnalytics.logEvent("global_unlock_purchase", null);

        mFirebaseAnalytics.logEvent("unlock_achievement",null);
        mFirebaseAnalytics.logEvent("ecommerce_purchase",null);


        // Every product gets a sale_ flag named after its ID, for example sale_wild_mode_unlocked.
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean("sale_" + productId, true);
        if(productId.equals("global_unlock_purchase")){
            editor.putBoolean("global_unlock_purchase", true);
        }

        editor.apply();


        if( productId.equals("global_unlock_purchase")){

            Toasty.success(getCtx(), "All features unlocked, enjoy the app!", Toast.LENGTH_LONG, true).show();

        }

        if(productId.equals("insane_mode_unlocked")){

            Toasty.info(getCtx(), "Insane mode unlocked", Toast.LENGTH_LONG, true).show();

        }

        if(productId.equals("wild_mode_unlocked")){

            Toasty.info(getCtx(), "Wild mode unlocked", Toast.LENGTH_LONG, true).show();

        }

        if(productId.equals("vibe_sync_sub2")){

            Toasty.success(getCtx(), "Vibe sync subscription successful", Toast.LENGTH_LONG, true).show();

        }

        // A paid one-off session continues straight into the connect dialog when no peer is
        // connected, or starts the switch on the existing peer.
        if(productId.equals("vibe_sync_oneoff_session")) {

            Toasty.success(getCtx(), "Vibe sync session payment successful", Toast.LENGTH_LONG, true).show();

            // This dialog's window is not resized to full width, unlike the other peer dialog
            // copies.
            if (active_session_user == null) {
                dialog = new Dialog(ctx);
                dialog.setContentView(R.layout.start_session_dialog);
                dialog.setTitle("Connect with a peer");

                Button connect_button = dialog.findViewById(R.id.connect_button);
                EditText peer_username_text = dialog.findViewById(R.id.peer_username);
                Button invite_button = dialog.findViewById(R.id.invite_button);
                invite_button.setOnClickListener(view -> {
                        inviteUser();
                });

                // Connect repeats the flow of startVibeSyncProcess: status 1 looks up the peer,
                // status 2 resets the session button.
                connect_button.setOnClickListener(view -> {
                    if (session_status == 1) {
                        String peer_username = peer_username_text.getText().toString();
                        if (peer_username.isEmpty()) {

                            Toasty.info(getCtx(), "Please enter peer name", Toast.LENGTH_SHORT, true).show();
                        } else {
                            isUsernameAvailable(toVibeId(peer_username), 2);
                        }
                    } else {
                        session_btn.setBackgroundResource(R.drawable.insane_btn);
                        session_btn.setText("Connect");
                        active_session_user = null;
                        session_status = 1;
                    }
                });

                dialog.show();
            } else {


                //start the switch
                startMassage();
                // Sets the peer's vibe_switch to true so the peer's listener starts vibrating.
                updateVibeMode(active_session_user, true);

            }
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {

    }

    /**
     * Purchase flows started by bp return here; only results bp does not handle are passed to the
     * default implementation.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!bp.handleActivityResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

    }
    /**
     * Listens for changes to the own document: a later vibe_switch true starts the sync vibration
     * and false stops it, which is how a peer's updateVibeMode reaches this device.
     */
    private  void realTimeVibeSync(String own_username){
        //Add snapshot listener to sync button
        FirebaseFirestore db= FirebaseFirestore.getInstance();
        // Reset so each new listener skips its own first snapshot.
        changeCount =0;
        Log.w("TouchTest", "listening to "+ own_username);

        // Replaces the stored registration without removing an earlier one, so onDestroyView only
        // removes the latest listener.
        vibeSyncListener = db.collection("vibesync")
                .whereEqualTo("vibe_id", own_username)
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot snapshots,
                                        FirebaseFirestoreException e) {
                        // On an error the count is not increased, so the next good snapshot is
                        // still treated as the initial one if none was seen yet.
                        if (e != null) {

                            return;
                        }

                        // the first snapshot is the initial state, only later changes are synced
                        if(changeCount >= 1 && snapshots != null) {

                            // Example: the initial snapshot arrives with changeCount 0 and is
                            // skipped; a peer's later write arrives with changeCount 1 and is
                            // applied.
                            for (QueryDocumentSnapshot doc : snapshots) {
                               
                                // Documents without vibe_switch are ignored; with several matching
                                // documents each one is applied in turn, so the last one wins.
                                if(doc.get("vibe_switch") != null){
                                    if(doc.getBoolean("vibe_switch")){
                                        startSyncMassage();
                                    }else{
                                        stopMassage();
                                    }
                                }
                            }
                        }

                        // Incremented for every successful snapshot, including skipped ones.
                        changeCount++;
                    }
                });
    }

    /**
     * Free and one-off paths: without a peer it opens the connect dialog, with a peer it starts
     * the switch on that peer.
     */
    private void startVibeSyncProcess(){
        if (active_session_user == null) {
            dialog = new Dialog(ctx);
            dialog.setContentView(R.layout.start_session_dialog);
            dialog.setTitle("Connect with a peer");

            Button connect_button = dialog.findViewById(R.id.connect_button);
            Button invite_button = dialog.findViewById(R.id.invite_button);
            invite_button.setOnClickListener(view -> {
                inviteUser();
            });
            EditText peer_username_text = dialog.findViewById(R.id.peer_username);
            // Status 1 looks the peer up with request type 2; otherwise the tap ends the session
            // state without the feedback and consumption done by stopVibeSession.
            connect_button.setOnClickListener(view -> {
                if (session_status == 1) {
                    String peer_username = peer_username_text.getText().toString();
                    if (peer_username.isEmpty()) {

                        Toasty.info(getCtx(), "Please enter peer name", Toast.LENGTH_SHORT, true).show();
                    } else {
                        isUsernameAvailable(toVibeId(peer_username), 2);
                    }
                } else {
                    session_btn.setBackgroundResource(R.drawable.insane_btn);
                    session_btn.setText("Connect");
                    active_session_user = null;
                    session_status = 1;
                }
            });

            dialog.show();
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }else{


            //start the switch
            startMassage();
            updateVibeMode(active_session_user, true);

        }
    }

    /**
     * Opens the system share chooser with a plain-text invitation and logs the invite event.
     */
    private void inviteUser() {
        //logs
        mFirebaseAnalytics.logEvent("invite_user_event",null);

        //share intent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT,"Subject/Title");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Let's vibe sync! Download the amazing app here - https://play.google.com/store/apps/details?id=com.calrotor.supervibrator");
        startActivity(Intent.createChooser(shareIntent, "Choose sharing method"));
    }
    /**
     * Subscription path: an active subscription leads to the connect dialog or starts the switch
     * on the current peer; otherwise the offer dialog is shown.
     */
    private void startVibeSyncSubscriptionProcess() {
        if (isSubActive) {

            if (active_session_user == null) {

                showConnectWithPeerDialog();

            } else {
                //start the switch
                startMassage();
                updateVibeMode(active_session_user, true);
            }
        } else {
            //prompt the user to buy a subscription
            showGetStartedDialog();
        }
    }

    /**
     * Same connect flow as startVibeSyncProcess with an added close button; nothing is shown when
     * the fragment is detached.
     */
    private void showConnectWithPeerDialog() {
        if(getContext()!= null){
            dialog = new Dialog(getContext());
            dialog.setContentView(R.layout.start_session_dialog);
            dialog.setTitle("Connect with a peer");

            Button connect_button = dialog.findViewById(R.id.connect_button);
            EditText peer_username_text = dialog.findViewById(R.id.peer_username);
            // Lets the user leave without connecting, unlike the other peer dialog copies.
            ImageView close_dialog = dialog.findViewById(R.id.close_button);
            Button invite_button = dialog.findViewById(R.id.invite_button);

            invite_button.setOnClickListener(view -> {
                inviteUser();
            });

            close_dialog.setOnClickListener(view -> {
                dialog.dismiss();
            });
            connect_button.setOnClickListener(view -> {
                if (session_status == 1) {
                    String peer_username = peer_username_text.getText().toString();
                    if (peer_username.isEmpty()) {

                        Toasty.info(getCtx(), "Please enter peer name", Toast.LENGTH_SHORT, true).show();
                    } else {
                        isUsernameAvailable(toVibeId(peer_username), 2);
                    }
                } else {
                    session_btn.setBackgroundResource(R.drawable.insane_btn);
                    session_btn.setText("Connect");
                    active_session_user = null;
                    session_status = 1;
                }
            });

            dialog.show();
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    /**
     * Builds the subscription offer from remote config texts; its button subscribes to the product
     * that matches the configured subscription mode.
     */
    private void showGetStartedDialog() {

        dialog = new Dialog(ctx);
        dialog.setContentView(R.layout.vibesync_subscription_dialog);
        dialog.setTitle("Get started with vibe sync");

        Button purchase_button = dialog.findViewById(R.id.purchase_button);
        TextView vs_title = dialog.findViewById(R.id.label_post_header);
        TextView vs_body = dialog.findViewById(R.id.label_post);
        TextView free_trial_label = dialog.findViewById(R.id.free_trial_label);
        ImageView close_dialog = dialog.findViewById(R.id.close_button);

        vs_title.setText(remoteConfigRepository.getVibeSyncFreeTrialHeader());
        vs_body.setText(remoteConfigRepository.getVibeSyncFreeTrialDescription());

        purchase_button.setText(remoteConfigRepository.getFreeTrialCTA());
        free_trial_label.setVisibility(View.VISIBLE);
        free_trial_label.setText(remoteConfigRepository.getFreeTrialDisclaimer());

        // The free-trial disclaimer is hidden whenever subscriptions are disabled in remote
        // config.
        if(!remoteConfigRepository.getVibeSyncSubscriptionEnabled()){
            free_trial_label.setVisibility(View.GONE);
        }

        close_dialog.setOnClickListener(view -> {
            mFirebaseAnalytics.logEvent("close_subscription_dialog_event",null);
           dialog.dismiss();
        });

        purchase_button.setOnClickListener(view -> {
            mFirebaseAnalytics.logEvent("shown_free_trial_payment_sync",null);
            dialog.dismiss();

            // monthly maps to vibe_sub and weekly to vibe_sub_2; any other mode, or disabled
            // subscriptions, just closes the dialog without a purchase.
            if(remoteConfigRepository.getSubscriptionMode().equals("monthly") && remoteConfigRepository.getVibeSyncSubscriptionEnabled()){
                bp.subscribe(getActivity(), "vibe_sub");
            }else if(remoteConfigRepository.getSubscriptionMode().equals("weekly") && remoteConfigRepository.getVibeSyncSubscriptionEnabled()){
                bp.subscribe(getActivity(), "vibe_sub_2");
            }
        });

        dialog.show();

        mFirebaseAnalytics.logEvent("shown_purchase_dialog_sync",null);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

    }

    /**
     * Places the text on the clipboard as plain text; if the clipboard service is unavailable
     * nothing is copied.
     */
    private void setClipboard(Context context, String text) {

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }

    }

    /**
     * All debug output shares one log tag, so it can be filtered together.
     */
    private void showLog(String key) {
        Log.d("dope", key);
    }
    /*
     * @return the context the fragment's view was created with
     */
    private Context getCtx() {
        // Returns the field set in initApp, not the host activity, so it stays set after detach.
        return ctx;
    }

    /**
     * Screen-off receiver: when the screen goes off while isMassageOn is true it calls
     * startMassage again; every exception in the handler is swallowed.
     */
    private BroadcastReceiver wakeLockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //When the screen is off
            try {

                if(intent.getAction() == Intent.ACTION_SCREEN_OFF){
                    if(isMassageOn){
                        startMassage();
                    }
                }

            } catch (Exception e) {

            }
        }
    };

    /**
     * InMobi banner listener attached in initializeAdSwitch6; every callback only defers to the
     * base implementation.
     */
    private BannerAdEventListener bannerAdEventListener = new BannerAdEventListener() {
        @Override
        public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {
            super.onAdLoadSucceeded(inMobiBanner);
        }

        @Override
        public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {
            super.onAdLoadFailed(inMobiBanner, inMobiAdRequestStatus);
        }

        @Override
        public void onAdClicked(InMobiBanner inMobiBanner, Map<Object, Object> map) {
            super.onAdClicked(inMobiBanner, map);
        }

        @Override
        public void onAdDisplayed(InMobiBanner inMobiBanner) {
            super.onAdDisplayed(inMobiBanner);
        }

        @Override
        public void onAdDismissed(InMobiBanner inMobiBanner) {
            super.onAdDismissed(inMobiBanner);
        }
    };

}
