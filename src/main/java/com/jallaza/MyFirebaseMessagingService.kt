/*
 * Keeps the newest push token: each token Firebase issues is saved under "push_token" in the
 * "jallaza" preferences and posted to a LiveData that callers observe through
 * getPushNotificationToken.
 */
package com.jallaza

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.firebase.messaging.FirebaseMessagingService

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        getSharedPreferences("jallaza", Context.MODE_PRIVATE).edit().putString("push_token", token).apply()
        pushToken.postValue(token)
    }

    companion object {
        private val pushToken = MutableLiveData<String>()

        fun getPushNotificationToken(): LiveData<String> = pushToken
    }
}
