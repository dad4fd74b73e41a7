/*
 * Runs the store screen, which sells a one-time unlock, three alternative offers and a
 * subscription, and picks which panel, headers and button text to show from remote config values.
 * onViewCreated loads remote config and shared preferences first, then initApp sets up two billing
 * clients. BillingProcessor bp starts every purchase and subscription flow and reports completed
 * sales to onProductPurchased. The Play BillingClient only fetches display prices and checks for
 * an existing subscription. Prices arrive asynchronously and go into the IAP fields and the price
 * labels that onViewCreated binds after initApp has started the connection. Completed unlocks are
 * stored as boolean flags in shared preferences.
 */
package com.calrotor.extremevibrator;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.gauravbhola.ripplepulsebackground.RipplePulseLayout;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

public class FragmentStore extends Fragment implements BillingProcessor.IBillingHandler, PurchasesUpdatedListener {
    private AdView mAdView;
    private ImageView mCustomAdsImage;
    private LinearLayout ads_panel, username_panel;
    private Context ctx;
    private Button session_btn;
    private ImageView mode_1, mode_2, mode_3, mode_4;
    private ImageView power_switch;
    private ImageView close_button;
    private RipplePulseLayout pulseLayout;
    private SharedPreferences sharedpreferences;
    private Dialog dialog;
    private FirebaseRemoteConfigRepository remoteConfigRepository;
    private int session_status = 1;
    private int changeCount = 0;
    private String active_session_user = null;
    private int activeMode;
    private Boolean isMassageOn = false;
    private TextView powerMassageTxt;
    private TextView connect_username, connect_to;
    private boolean found;
    private Button purchase_button;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Held in memory only. It becomes true when a subscription sale is reported or when
     * validateSubscription finds one, and it is never written to preferences.
     */
    private boolean isSubActive = false;
    /**
     * Stays empty until the price query callback in initApp fills it. An empty value means no
     * price is shown on the purchase button.
     */
    private String IAP_PRICE = "";
    private String IAP_OFFER1_PRICE = "";
    private String IAP_OFFER2_PRICE = "";
    private String IAP_OFFER3_PRICE = "";
    /**
     * Starts all purchase and subscription flows; results come back through the IBillingHandler
     * methods of this fragment.
     */
    private BillingProcessor bp;
    /**
     * Used only for price lookup and the subscription check; purchases never start through it.
     */
    private BillingClient billingClient;
    TextView offerPrice1, offerPrice2, offerPrice3;

    public FragmentStore() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // With a null parent, the layout parameters on the root of the inflated XML are not
        // applied.
        return inflater.inflate(R.layout.purchase_global_unlock_dialog, null);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // ctx must be set before the two init calls, because both reach it through getCtx. Remote
        // config must also be ready before initApp, since the billing callbacks read it.
        ctx = view.getContext();
        InitializeRemoteConfigData();
        initApp();
        purchase_button = view.findViewById(R.id.purchase_button);
        close_button = view.findViewById(R.id.close_button);
        // The close button is always hidden when the store is shown as a fragment.
        close_button.setVisibility(View.GONE);

        LinearLayout altOfferPanel = view.findViewById(R.id.altOfferPanel);
        LinearLayout mainOfferPanel = view.findViewById(R.id.mainOfferPanel);

        RelativeLayout altOffer1 = view.findViewById(R.id.altOffer1);
        RelativeLayout altOffer2 = view.findViewById(R.id.altOffer2);
        RelativeLayout altOffer3 = view.findViewById(R.id.altOffer3);

        RelativeLayout altLayout3 = view.findViewById(R.id.altLayout3);
        Button purchase_button3 = view.findViewById(R.id.purchase_button3);
        offerPrice1 = view.findViewById(R.id.offerPrice1);
        offerPrice2 = view.findViewById(R.id.offerPrice2);
        offerPrice3 = view.findViewById(R.id.offerPrice3);

        TextView altOfferHeader = view.findViewById(R.id.altOfferHeader);
        TextView mainOfferHeader = view.findViewById(R.id.mainOfferHeader);
        TextView free_trial_label = view.findViewById(R.id.free_trial_label);

        // If both the in-app and subscription flags are on, the subscription block below runs
        // second, so the free trial header replaces the main offer header.
        if (remoteConfigRepository.getInappPurchaseStatus()) {
            altOfferHeader.setText(remoteConfigRepository.getAltOfferHeader());
            mainOfferHeader.setText(remoteConfigRepository.getMainOfferHeader());
        }

        if (remoteConfigRepository.getSubscriptionStatus()) {
            mainOfferHeader.setText(remoteConfigRepository.getFreeTrialHeader());
        }

        // Only 1 and 2 select a named panel. Any other value, such as 0 or 3, falls through to the
        // alternative layout with its own purchase button.
        long mode = remoteConfigRepository.getPurchaseMode();
        if (mode == 1) {
            mainOfferPanel.setVisibility(View.VISIBLE);
            altOfferPanel.setVisibility(View.GONE);
            altLayout3.setVisibility(View.GONE);
        } else if (mode == 2) {
            mainOfferPanel.setVisibility(View.GONE);
            altOfferPanel.setVisibility(View.VISIBLE);
            altLayout3.setVisibility(View.GONE);
        } else {
            mainOfferPanel.setVisibility(View.GONE);
            altOfferPanel.setVisibility(View.GONE);
            altLayout3.setVisibility(View.VISIBLE);
        }

        // Each offer logs its own analytics event and then starts an in-app purchase for the
        // matching product id. A successful sale arrives in onProductPurchased.
        altOffer1.setOnClickListener(v -> {
            mFirebaseAnalytics.logEvent("offer_1_click", null);
            bp.purchase(getActivity(), "offer1");
        });

        altOffer2.setOnClickListener(v -> {
            mFirebaseAnalytics.logEvent("offer_2_click", null);
            bp.purchase(getActivity(), "offer2");
        });

        altOffer3.setOnClickListener(v -> {
            mFirebaseAnalytics.logEvent("offer_3_click", null);
            bp.purchase(getActivity(), "offer3");
        });

        // The price query has usually not returned yet, so IAP_PRICE is normally still empty here.
        // The same check runs again in the query callback once the price is known.
        if (IAP_PRICE.length() > 0 && !remoteConfigRepository.getSubscriptionStatus()
                && remoteConfigRepository.getInappPurchaseStatus()) {
            purchase_button.setText("Unlock for " + IAP_PRICE);
        } else if (remoteConfigRepository.getSubscriptionStatus()) {
            purchase_button.setText(remoteConfigRepository.getFreeTrialCTA());
        }

        //set strings
        if (remoteConfigRepository.getSubscriptionStatus()) {
            purchase_button.setText(remoteConfigRepository.getFreeTrialCTA());
            free_trial_label.setVisibility(View.VISIBLE);
            free_trial_label.setText(remoteConfigRepository.getFreeTrialDisclaimer());
        }

        // The "monthly" mode subscribes to vibe_sub, and any other mode string subscribes to
        // vibe_sub_2. With subscriptions off, the one-time unlock is bought instead.
        purchase_button.setOnClickListener(v -> {
            mFirebaseAnalytics.logEvent("store_fragment_purchase", null);
            if (remoteConfigRepository.getSubscriptionStatus()) {
                if (remoteConfigRepository.getSubscriptionMode().equals("monthly")) {
                    bp.subscribe(getActivity(), "vibe_sub");
                } else {
                    bp.subscribe(getActivity(), "vibe_sub_2");
                }
            } else {
                bp.purchase(getActivity(), "global_unlock_purchase");
            }
        });

        // Same choice as the main button, logged under a separate event so the alternative layout
        // can be told apart.
        purchase_button3.setOnClickListener(v -> {
            mFirebaseAnalytics.logEvent("store_fragment_purchase_alt_layout", null);
            if (remoteConfigRepository.getSubscriptionStatus()) {
                if (remoteConfigRepository.getSubscriptionMode().equals("monthly")) {
                    bp.subscribe(getActivity(), "vibe_sub");
                } else {
                    bp.subscribe(getActivity(), "vibe_sub_2");
                }
            } else {
                bp.purchase(getActivity(), "global_unlock_purchase");
            }
        });


    }// end of onViewCreated

    private void initApp() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);

        // Passing this as the handler routes completed sales to onProductPurchased and errors to
        // onBillingError.
        bp = new BillingProcessor(getCtx(), "YOUR_PLAY_LICENSE_KEY", "YOUR_MERCHANT_ID", this);
        bp.initialize();

        // setListener(this) sends purchase updates to onPurchasesUpdated, which does nothing, so
        // this client acts only as a query client.
        billingClient = BillingClient.newBuilder(ctx)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                // The four product ids are queried as in-app products. Their position in this list
                // is how the callback below maps each price to a field.
                List<String> skuList = new ArrayList<>();
                skuList.add("global_unlock_purchase");
                skuList.add("offer1");
                skuList.add("offer2");
                skuList.add("offer3");

                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

                billingClient.querySkuDetailsAsync(params.build(),
                        (skuBillingResult, skuDetailsList) -> {
                            // Fewer than four results leave every price field empty and the labels
                            // unchanged. When all four arrive, index 0 goes to the unlock button
                            // and indexes 1 to 3 go to offers 1 to 3.
                            if (skuDetailsList != null && skuDetailsList.size() > 3) {

                                IAP_PRICE = skuDetailsList.get(0).getPrice();
                                IAP_OFFER1_PRICE = skuDetailsList.get(1).getPrice();
                                IAP_OFFER2_PRICE = skuDetailsList.get(2).getPrice();
                                IAP_OFFER3_PRICE = skuDetailsList.get(3).getPrice();

                                // This repeats the rule from onViewCreated now that a price
                                // exists. For example, with subscriptions off, in-app on and a
                                // price of "$4.99", the button reads "Unlock for $4.99".
                                if (IAP_PRICE.length() > 0 && !remoteConfigRepository.getSubscriptionStatus()
                                        && remoteConfigRepository.getInappPurchaseStatus()) {
                                    purchase_button.setText("Unlock for " + IAP_PRICE);
                                } else if (remoteConfigRepository.getSubscriptionStatus()) {
                                    purchase_button.setText(remoteConfigRepository.getFreeTrialCTA());
                                }

                                // An empty price clears the label rather than leaving its layout
                                // text.
                                if (IAP_OFFER1_PRICE.length() > 0) {
                                    offerPrice1.setText(IAP_OFFER1_PRICE);
                                } else {
                                    offerPrice1.setText("");
                                }

                                if (IAP_OFFER2_PRICE.length() > 0) {
                                    offerPrice2.setText(IAP_OFFER2_PRICE);
                                } else {
                                    offerPrice2.setText("");
                                }

                                if (IAP_OFFER3_PRICE.length() > 0) {
                                    offerPrice3.setText(IAP_OFFER3_PRICE);
                                } else {
                                    offerPrice3.setText("");
                                }

                            }
                        });


                // This runs as soon as the price query is issued, without waiting for it to
                // finish, and whatever code billingResult carries.
                if (remoteConfigRepository.getSubscriptionStatus()) {
                    validateSubscription();
                } else {
                    showLog("subscription mode off");
                }

            }

            @Override
            public void onBillingServiceDisconnected() {
                // Retry the connection once.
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

    private Context getCtx() {
        return ctx;
    }

    /**
     * This private preferences file holds the unlock flags written in onProductPurchased.
     */
    private void InitializeRemoteConfigData() {
        sharedpreferences = getCtx().getSharedPreferences("Extreme vibrator", Context.MODE_PRIVATE);

        remoteConfigRepository = new FirebaseRemoteConfigRepository();
        remoteConfigRepository.init(ctx);
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // These three events are logged for every product, subscriptions included. Buying offer2,
        // for example, logs "sale_offer2", "global_unlock_purchase" and "unlock_achievement".
        mFirebaseAnalytics.logEvent("sale_" + productId, null);
        mFirebaseAnalytics.logEvent("global_unlock_purchase", null);
        mFirebaseAnalytics.logEvent("unlock_achievement", null);

        SharedPreferences.Editor editor = sharedpreferences.edit();

        // The three offers unlock the same features as the main purchase and set the same two
        // flags.
        if (productId.equals("global_unlock_purchase") || productId.equals("offer1")
                || productId.equals("offer2") || productId.equals("offer3")) {
            editor.putBoolean("global_unlock_purchase", true);
            editor.putBoolean("sale_global_unlock_purchase", true);
            Toasty.success(getCtx(), "All features unlocked, enjoy the app!", Toast.LENGTH_LONG, true).show();
        }

        // Both flags are committed together in one asynchronous write. For any other product the
        // editor holds no changes.
        editor.apply();

        // These two products only show a toast; no flag is stored for them.
        if (productId.equals("insane_mode_unlocked")) {
            Toasty.success(getCtx(), "Insane mode unlocked", Toast.LENGTH_LONG, true).show();
        }

        if (productId.equals("wild_mode_unlocked")) {
            Toasty.success(getCtx(), "Wild mode unlocked", Toast.LENGTH_LONG, true).show();
        }

        // The subscription state is kept only in the field, not in preferences.
        if (productId.equals("vibe_sub") || productId.equals("vibe_sub_2")) {
            isSubActive = true;
            mFirebaseAnalytics.logEvent("subscription_successful", null);
            Toasty.success(getCtx(), "Payment successful", Toast.LENGTH_LONG, true).show();
        }

    }

    /**
     * Reads the subscription purchases the billing client already has, synchronously, so it must
     * run after setup has finished.
     */
    private void validateSubscription() {

        Purchase.PurchasesResult queryPurchase = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        List<Purchase> purchases = queryPurchase.getPurchasesList();


        // Exactly one purchase counts. Zero or two purchases both take the else branch and log the
        // same message.
        if (purchases != null && purchases.size() == 1) {
            Purchase sub1 = purchases.get(0);

            // Only the first sku of the purchase is compared. On a match, the host activity must
            // be a Dashboard, because it is cast to hide the store tab.
            if (sub1.getSkus().get(0).equals("vibe_sub") || sub1.getSkus().get(0).equals("vibe_sub_2")) {

                isSubActive = true;
                showLog(sub1.getSkus().get(0) + " from home " + isSubActive);
                ((Dashboard) getActivity()).hideStoreTab();
            }

        } else {
            showLog("purchase list is empty");
        }
    }

    /**
     * Errors from bp are not shown to the user.
     */
    @Override
    public void onBillingError(int errorCode, Throwable error) {

    }

    @Override
    public void onBillingInitialized() {

    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    /**
     * No flow is started through billingClient, so any updates it reports are dropped here.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

    }

    /**
     * All debug output from this screen shares one log tag, which makes it easy to filter.
     */
    private void showLog(String message) {
        Log.d("vibrator-debug", message);
    }

}
