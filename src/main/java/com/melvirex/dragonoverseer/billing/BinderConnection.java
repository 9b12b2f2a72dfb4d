/*
 * Links the billing helper to the in-app billing service: on connect it stores the service
 * interface in the helper and runs the helper's ConnectTask, and on disconnect it clears that
 * reference.
 */
package com.melvirex.dragonoverseer.billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class BinderConnection implements ServiceConnection {
    final BillingHelper host;

    BinderConnection(BillingHelper billingHelper) {
        host = billingHelper;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        host.service = com.android.vending.billing.IInAppBillingService.Stub.asInterface(service);
        host.new ConnectTask().execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        host.service = null;
    }
}
