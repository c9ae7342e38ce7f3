/*
 * Handles refreshed Firebase Cloud Messaging tokens. A non-null token is stored in default
 * preferences together with the app's version code, and SharingManager is then asked to register
 * for messaging.
 */
package com.norbetix.idid;

import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.Session;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import unnamed.SharingManager;

public class iDidFirebaseInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // A null token is only logged; nothing is saved or registered.
        if(refreshedToken == null){
            Log.e(Session.TAG, "FCM Registration - Device token is null.");

        }else {
            saveToken(refreshedToken);
            SharingManager.getInstance().registerFcm(true);
        }
    }

    private void saveToken(String refreshedToken) {
        try {
            // The version code stored with the token records which build saved it.
            int versionCode = iDidApplication.getInstance().getPackageManager()
                    .getPackageInfo(iDidApplication.getInstance().getPackageName(), 0).versionCode;

            PreferenceManager.getDefaultSharedPreferences(
                    iDidApplication.getInstance()).edit().putString("keyFCMDeviceToken",
                    refreshedToken).putInt("keyAppVersionFCMReg", versionCode).commit();
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, neither the token nor the version is written, but
            // registerFcm is still called.
            e.printStackTrace();
        }
    }
}
