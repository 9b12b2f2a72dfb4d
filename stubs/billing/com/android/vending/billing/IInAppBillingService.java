/*
 * Stand-in for the store's billing service: the AIDL interface
 * com.android.vending.billing.IInAppBillingService (version 3) that BillingHelper reaches through
 * BinderConnection and Stub.asInterface. It talks to no store and uses no binder. It answers
 * unpaid: getBuyIntent refuses every purchase (RESPONSE_CODE 1, cancelled) and getPurchases lists
 * nothing, so no purchase ever completes and the game's purchase checks stay in force.
 * Only the members BillingHelper calls are here.
 *
 * Test hook: Stub.paid. Only code among the tests sets it to true; then a requested product counts
 * as bought: getBuyIntent answers 7 (already owned) and getPurchases lists it with its purchase data.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public interface IInAppBillingService {

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    class Stub implements IInAppBillingService {

        /** False: unpaid. Set to true by tests only, never by the app. */
        public static volatile boolean paid = false;

        // Purchase data of the products bought while paid.
        private static final ArrayList<String> owned = new ArrayList<>();

        public static IInAppBillingService asInterface(IBinder binder) {
            return new Stub();
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
            Bundle bundle = new Bundle();
            if (!paid) {
                bundle.putInt("RESPONSE_CODE", 1);
                return bundle;
            }
            synchronized (owned) {
                try {
                    JSONObject purchase = new JSONObject();
                    purchase.put("orderId", "stand-in." + (owned.size() + 1));
                    purchase.put("packageName", packageName);
                    purchase.put("productId", sku);
                    purchase.put("purchaseTime", System.currentTimeMillis());
                    purchase.put("purchaseState", 0);
                    purchase.put("purchaseToken", "stand-in-token." + (owned.size() + 1));
                    owned.add(purchase.toString());
                } catch (JSONException e) {
                    throw new RemoteException(e.getMessage());
                }
            }
            bundle.putInt("RESPONSE_CODE", 7);
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            if (paid) {
                synchronized (owned) {
                    data.addAll(owned);
                }
                for (int i = 0; i < data.size(); i++) {
                    signatures.add("");
                }
            }
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return bundle;
        }
    }
}
