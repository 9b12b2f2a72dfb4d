package com.melvirex.dragonoverseer.billing;

/**
 * One entry of a VersionedStore: for a cached purchase, value is the purchase data as the store
 * sent it and extra its signature.
 */
class StoredValue {
    final String value;
    final String extra;

    StoredValue(String value, String extra) {
        this.value = value;
        this.extra = extra;
    }
}
