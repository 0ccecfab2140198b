/*
 * Wraps one SmackModule in a process-wide singleton and passes each call straight to it. Callers
 * go through instance, and disconnect logs exceptions instead of throwing them.
 */
package com.bravinex.smacklibrary.util

import android.util.Log
import com.bravinex.smacklibrary.xmpp.SmackModule

class SmackManager private constructor() {

    /* 单例 */
    companion object {
        /**
         * SYNCHRONIZED lazy mode means concurrent first accesses still build only one manager.
         */
        val instance: SmackManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            SmackManager()
        }

        /**
         * Lives in the companion but is assigned by the private constructor's init, so every
         * instance method sees it set.
         */
        private lateinit var smackModule: SmackModule

    }

    init {
        smackModule = SmackModule()
    }

    /**
     * JvmOverloads lets Java callers leave out the trailing callback, which then defaults to null.
     */
    @JvmOverloads fun login(host: String,service :String,port:Int,username: String, password: String, smackLoginCall: ((SmackLoginCall) -> Unit)? = null) {
        smackModule.login(host, service ,port, username, password, smackLoginCall)
    }

    fun setSmackReceiveCall(receiveCall: (SmackReceiveCall.() -> Unit)) {
        smackModule.setSmackReceiveCall(receiveCall)
    }

    fun isConnected(): Boolean {
        return smackModule.isConnected()
    }

    fun setJid(jID: String?) {
        smackModule.setJid(jID)
    }

    fun sendRemote(userId: String?, message: String?): Int {
        return smackModule.sendRemote(userId, message)
    }

    // Sends to the JID currently set on the module
    fun sendRemote(message: String?): Int {
        // The target comes from the module's getjID rather than an argument, so the recipient
        // depends on module state.
        return smackModule.sendRemote(smackModule.getjID(), message)
    }

    fun sendRemoteKey(keycode: Int): Int {
        return smackModule.sendRemoteKey(keycode)
    }

    fun sendRemoteKey(keycode: String?): Int {
        return smackModule.sendRemoteKey(keycode)
    }

    fun sendRemoteText(str: String?): Int {
        return smackModule.sendRemoteText(str)
    }

    fun sendRemotePlayUrl(url: String?, metadata: String?): Int {
        return smackModule.sendRemotePlayUrl(url, metadata)
    }

    fun sendRemoteStartApp(CurrentURIMetaData: String?): Int {
        return smackModule.sendRemoteStartApp(CurrentURIMetaData)
    }

    fun sendRemotePlayVideo(url: String?, title: String?, pos: String?): Int {
        return smackModule.sendRemotePlayVideo(url, title, pos)
    }

    fun disconnect() {
        try {
            smackModule.disconnect()
        } catch (e: Exception) {
            Log.e("disconnect", e.toString())
        }
    }


}
