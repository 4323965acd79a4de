/*
 * Broadcast receiver for phone-state intents. It reads the current call state and forwards it to
 * Dart through MainActivity's static phoneStateChannel, with the same mapping as
 * CallStateListener: ringing pauses and idle continues.
 */
package com.example.szbx_project

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.util.Log

//监听通话状态改变
class PhoneStateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return
        if (intent?.action == "android.intent.action.PHONE_STATE") {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // The state is read from TelephonyManager when the broadcast arrives, not from the
            // intent's extras. An off-hook state sends nothing.
            val callState = tm.callState
            Log.e("tag", "onReceive:" + callState + "---" + Thread.currentThread() + " ")

            when (callState) {
                TelephonyManager.CALL_STATE_RINGING -> {
                    MainActivity.getPhoneStateChannel()?.invokeMethod("pausePlay", null)
                }
                TelephonyManager.CALL_STATE_IDLE ->                 // 空闲状态
                    MainActivity.getPhoneStateChannel()?.invokeMethod("continuePlay", null)
                TelephonyManager.CALL_STATE_OFFHOOK -> {
                }
            }
        }

    }


}
