/*
 * Stand-in for com.google.firebase.iid.InstanceIdResult (Firebase's token service needs Google Play
 * services, which are not here). Only the member the app calls: getToken().
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
