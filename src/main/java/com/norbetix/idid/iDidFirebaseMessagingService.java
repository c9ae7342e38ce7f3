/*
 * Receives Firebase Cloud Messaging messages and hands data-only messages to SharingManager.
 */
package com.norbetix.idid;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import unnamed.SharingManager;

public class iDidFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG =  iDidFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Messages with a notification payload are only logged.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body from D2DBridge: " + remoteMessage.getNotification().getBody());
        }else{

            // A data-only message passes its whole key-value map to
            // SharingManager.processMessages.
            SharingManager.getInstance().processMessages(remoteMessage.getData());

        }
    }
}
