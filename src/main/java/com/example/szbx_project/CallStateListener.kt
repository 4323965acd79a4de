/*
 * Turns phone call state changes into calls on MainActivity's static "phoneState" channel: ringing
 * sends "pausePlay" and idle sends "continuePlay", and nothing is sent while that channel is null.
 */
package com.example.szbx_project

import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

//监听通话状态改变
class CallStateListener : PhoneStateListener() {
    override fun onCallStateChanged(state: Int, incomingNumber: String?) {
        when (state) {
            // 来电响铃时
            TelephonyManager.CALL_STATE_RINGING -> {
                MainActivity.getPhoneStateChannel()?.invokeMethod("pausePlay", null)
            }
            TelephonyManager.CALL_STATE_IDLE ->                 // 空闲状态
                MainActivity.getPhoneStateChannel()?.invokeMethod("continuePlay", null)
            // An answered call sends nothing, so only a return to idle sends "continuePlay".
            TelephonyManager.CALL_STATE_OFFHOOK -> {

            }
        }
    }


}
