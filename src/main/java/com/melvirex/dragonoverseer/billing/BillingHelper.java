package com.melvirex.dragonoverseer.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Buys the game's upgrades through the store's billing service (version 3 of its interface).
 * initialize binds the service; BinderConnection hands it over and starts ConnectTask, which reads
 * the products the store reports as owned into a VersionedStore, once per install, and then tells
 * the screen that billing is ready. A product counts as bought only when the store reports it.
 */
public class BillingHelper extends PreferenceStore {

    /** What a screen that sells upgrades hears back. */
    public interface BillingListener {
        void onProductPurchased(String productId, PurchaseInfo details);

        void onPurchasesRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingReady();
    }

    /** Passed to onBillingError when the service cannot be reached or sends no usable data. */
    public static final int BILLING_ERROR_OTHER = 110;

    private static final int API_VERSION = 3;
    private static final int PURCHASE_REQUEST_CODE = 32459;
    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final String PRODUCT_TYPE = "inapp";

    IInAppBillingService service;
    private final BinderConnection connection = new BinderConnection(this);
    private final VersionedStore purchases;
    private final BillingListener listener;
    private boolean bound = false;

    /**
     * licenseKey is the store's public key for checking purchase signatures; the game passes null,
     * and no signature is checked.
     */
    public BillingHelper(Context context, String licenseKey, BillingListener listener) {
        super(context.getApplicationContext());
        this.listener = listener;
        purchases = new VersionedStore(getContext(), ".purchases.cache");
    }

    /** Binds the store's billing service. */
    public void initialize() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        bound = getContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            listener.onBillingError(BILLING_ERROR_OTHER, null);
        }
    }

    public boolean isInitialized() {
        return service != null;
    }

    /**
     * Asks the store to sell productId. The store's buy screen answers through
     * handleActivityResult; a product the store reports as already owned is passed on at once.
     */
    public boolean purchase(Activity activity, String productId) {
        if (!isInitialized()) {
            return false;
        }
        try {
            Bundle bundle = service.getBuyIntent(API_VERSION, getContext().getPackageName(), productId, PRODUCT_TYPE, null);
            int response = bundle.getInt("RESPONSE_CODE");
            if (response == RESULT_OK) {
                PendingIntent buyIntent = bundle.getParcelable("BUY_INTENT");
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
                return true;
            }
            if (response == RESULT_ITEM_ALREADY_OWNED) {
                loadPurchases();
                StoredValue entry = purchases.getEntry(productId);
                if (entry != null) {
                    listener.onProductPurchased(productId, readPurchase(entry.value));
                    return true;
                }
            }
            listener.onBillingError(response, null);
        } catch (Exception e) {
            listener.onBillingError(BILLING_ERROR_OTHER, e);
        }
        return false;
    }

    /** Takes the store's answer to a purchase; false for results that are not billing's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_REQUEST_CODE) {
            return false;
        }
        if (data == null) {
            listener.onBillingError(BILLING_ERROR_OTHER, null);
            return true;
        }
        int response = data.getIntExtra("RESPONSE_CODE", RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        if (resultCode == Activity.RESULT_OK && response == RESULT_OK && !TextUtils.isEmpty(purchaseData)) {
            try {
                PurchaseInfo details = readPurchase(purchaseData);
                purchases.addEntry(details.productId, purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
                listener.onProductPurchased(details.productId, details);
            } catch (JSONException e) {
                listener.onBillingError(BILLING_ERROR_OTHER, e);
            }
        } else {
            listener.onBillingError(response, null);
        }
        return true;
    }

    /** Unbinds the service. */
    public void release() {
        if (bound) {
            getContext().unbindService(connection);
            bound = false;
        }
        service = null;
    }

    // Replaces the cache with the purchases the store reports as owned.
    private void loadPurchases() throws RemoteException, JSONException {
        Bundle bundle = service.getPurchases(API_VERSION, getContext().getPackageName(), PRODUCT_TYPE, null);
        if (bundle.getInt("RESPONSE_CODE") != RESULT_OK) {
            return;
        }
        ArrayList<String> data = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        purchases.clear();
        for (int i = 0; i < data.size(); i++) {
            purchases.addEntry(readPurchase(data.get(i)).productId, data.get(i), signatures.get(i));
        }
    }

    private static PurchaseInfo readPurchase(String purchaseData) throws JSONException {
        JSONObject purchase = new JSONObject(purchaseData);
        return new PurchaseInfo(purchase.getString("productId"), purchase.optString("orderId"),
                purchase.optLong("purchaseTime"), purchase.getString("purchaseToken"));
    }

    private String restoredKey() {
        return getPreferencesName() + ".purchases.restored";
    }

    /** Reads the owned purchases once per install, then reports billing ready. */
    class ConnectTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... nothing) {
            if (getBoolean(restoredKey(), false)) {
                return false;
            }
            try {
                loadPurchases();
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean restored) {
            if (restored) {
                putBoolean(restoredKey(), true);
                listener.onPurchasesRestored();
            }
            listener.onBillingReady();
        }
    }
}
