/*
 * Wraps one Smack XMPP TCP connection for an Android client that logs in, receives chat messages
 * and sends command messages. The public login checks its arguments, stores host, service and
 * port, and starts LoginAsync. On a background thread LoginAsync replaces any earlier connection,
 * connects, tries to register the account, logs in, turns on reconnection and attaches chat
 * listeners. The login result goes to SmackLoginCall, and incoming bodies go to SmackReceiveCall.
 * The sendRemote helpers wrap commands in small XML payloads and send them as chat bodies, by
 * default to the JID stored through setJid.
 */
package com.bravinex.smacklibrary.xmpp

import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log
import com.bravinex.smacklibrary.util.SmackLoginCall
import com.bravinex.smacklibrary.util.SmackReceiveCall
import java.io.IOException
import java.net.InetAddress
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.ConnectionListener
import org.jivesoftware.smack.ReconnectionManager
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.chat2.ChatManager
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smack.util.StringUtils
import org.jivesoftware.smackx.iqregister.AccountManager
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Localpart

/*
*登录 -> 接受消息 -> 发送消息
* 登录 new SmackModule().login(...)
*
* */
class SmackModule {

    /**
     * Null until the first LoginAsync run, then replaced on every login, so callers must not keep
     * a reference to it.
     */
    private var connection: XMPPTCPConnection? = null
    /**
     * Assigned only in LoginAsync after a successful login; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var chatManager: ChatManager

    /**
     * Controls only smackLog; the Log.e calls in the catch blocks ignore it.
     */
    private var LogEnabled: Boolean = true

    /**
     * Seconds passed to ReconnectionManager.setFixedDelay.
     */
    private val imReconnectTime = 10
    /**
     * host, port and service are filled by login before LoginAsync reads them; service is also the
     * domain that sendRemote appends to bare user ids.
     */
    private var host = ""
    private var port = 0
    private var service = ""

    private var smackLoginCall: SmackLoginCall? = null
    /**
     * Read on each incoming message, so replacing it through setSmackReceiveCall affects every
     * later message.
     */
    internal var smackReceiveCall: SmackReceiveCall? = null

    /**
     * Default target for every sendRemoteX helper; it stays null until setJid is called.
     */
    private var jID: String? = null

    /**
     * Returns true as soon as any argument is null or empty; with no arguments it returns false.
     */
    private fun isEmpty(vararg strs: CharSequence): Boolean {
        for (str in strs) {
            if (TextUtils.isEmpty(str)) {
                return true
            }
        }
        return false
    }


    /**
     * @param host 输入域名或者IP地址都行
     * @param service
     * @param port 端口号
     * @param username 用户名
     * @param password 密码
     *
     * */
    fun login(
        host: String,
        service: String,
        port: Int,
        username: String,
        password: String,
        loginCall: (SmackLoginCall.() -> Unit)? = null
    ) {
        // These checks throw on the caller's thread before any state changes or network work
        // begins.
        if (isEmpty(host, service)) {
            throw NullPointerException("host 或者 service 不能为空")
        }
        if (isEmpty(username, password)) {
            throw NullPointerException("用户名或密码不能为空")
        }

        this.host = host
        this.service = service
        this.port = port

        // A null loginCall keeps any SmackLoginCall from an earlier call.
        if (loginCall != null) {
            smackLoginCall = SmackLoginCall().apply(loginCall)
        }

        // AsyncTask.execute must be called on the main thread; params[0] is the username and
        // params[1] the password.
        LoginAsync().execute(username, password)

    }

    fun setSmackReceiveCall(receiveCall: SmackReceiveCall.() -> Unit) {
        smackReceiveCall = SmackReceiveCall().apply(receiveCall)
    }


    fun isConnected(): Boolean {
        // Reports transport state only, so a connected but not yet authenticated connection also
        // gives true.
        return if (connection == null) false else connection!!.isConnected
    }

    /**
     * Returns true only when it authenticates during this call; an already authenticated
     * connection gives false.
     */
    private fun login(userName: String, passWord: String): Boolean {
        if (!isConnected()) {
            return false
        }
        try {
            if (!connection!!.isAuthenticated) {
                connection!!.login(userName, passWord)
                //在线
                val presence = Presence(Presence.Type.available)
                connection!!.sendStanza(presence)

                // Added after login, so this login's own connected and authenticated events are
                // not logged; later close and reconnection events are.
                connection!!.addConnectionListener(object : ConnectionListener {
                    override fun connected(connection: XMPPConnection) {
                        smackLog("connected", "connected")
                    }

                    override fun authenticated(connection: XMPPConnection, resumed: Boolean) {
                        smackLog("authenticated", "resumed=$resumed")
                    }

                    override fun connectionClosed() {
                        smackLog("TaxiConnectionListener", "連接關閉")
                    }

                    override fun connectionClosedOnError(e: Exception) {
                        smackLog("异常关闭", e.toString())
                    }

                    override fun reconnectionSuccessful() {
                        smackLog("reconnectionSuccessful", "重新连接成功")
                    }

                    override fun reconnectingIn(seconds: Int) {
                        smackLog("reconnectingIn", seconds.toString())
                    }

                    override fun reconnectionFailed(e: Exception) {
                        smackLog("重新连接失败", e.toString())
                    }
                })
                return true
            }
        } catch (e: XMPPException) {
            Log.e("XMPPException", "登录异常")
            e.printStackTrace()
        } catch (e: SmackException) {
            Log.e("SmackException", "登录异常")
            e.printStackTrace()
        } catch (e: InterruptedException) {
            Log.e("InterruptedException", "登录异常")
            e.printStackTrace()
        } catch (e: IOException) {
            Log.e("IOException", "登录异常")
            e.printStackTrace()
        }
        return false
    }

    private fun createAccount(userName: String, passWord: String): Boolean {
        if (!isConnected())
            return false
        // Sets the Smack default so that AccountManager refuses registration over an unencrypted
        // connection.
        AccountManager.sensitiveOperationOverInsecureConnectionDefault(false)
        // Every failure is logged and turned into false, and LoginAsync ignores the result, so an
        // existing account does not stop the login.
        return try {
            AccountManager.getInstance(connection)
                .createAccount(Localpart.from(userName), passWord)
            true
        } catch (e: XMPPException) {
            Log.e("XMPPException", "注册异常")
            e.printStackTrace()
            false
        } catch (e: SmackException) {
            Log.e("SmackException", "注册异常")
            e.printStackTrace()
            false
        } catch (e: InterruptedException) {
            Log.e("InterruptedException", "注册异常")
            e.printStackTrace()
            false
        } catch (e: IOException) {
            Log.e("IOException", "注册异常")
            e.printStackTrace()
            false
        }

    }

    /*
    * 默认发送目标的 JID
    * */
    fun getjID(): String? {
        return jID
    }

    fun setJid(jID: String?) {
        this.jID = jID
    }


    /**
     * 给指定的服务器的JID发送消息
     */
    fun sendRemote(userId: String?, message: String?): Int {

        // Checks run in this order: not connected or an empty message gives -1, and a null or
        // empty target throws. sendRemote(message) therefore throws if setJid was never called.
        if (!isConnected()) {
            Log.e("SmackModule", "请先登录XMPP服务")
            return -1
        }


        if (TextUtils.isEmpty(message)) {
            return -1
        }

        if (TextUtils.isEmpty(userId)) {
            throw  NullPointerException("JID不能为空")
        }

        try {
            var jid = userId
            if (!jid!!.contains("@")) {
                jid += '@' + service
            }
            // A malformed JID or a failed send is caught below and reported as -1.
            val jidUser = JidCreate.entityBareFrom(jid)
            val chat = chatManager.chatWith(jidUser)
            chat.send(message)

            return 0
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("Exception", e.toString())
        }
        return -1
    }


    /*
    *
    * 发送消息
    * */
    fun sendRemote(message: String?): Int {
        return sendRemote(jID, message)
    }


    /**
     *  发送按下指定keycc的消息
     */
    fun sendRemoteKey(keycode: Int): Int {
        // For example, keycode 66 gives
        // <Keyboard><InstanceID>0</InstanceID><Unit>KEYBOARD_CODE</Unit><Target>66</Target></Keyboard>.
        var tmpsb = StringBuilder()
        tmpsb.append("<Keyboard><InstanceID>0</InstanceID><Unit>KEYBOARD_CODE</Unit><Target>")
            .append(keycode)
            .append("</Target></Keyboard>")
        return sendRemote(jID, tmpsb.toString())
    }

    /**
     * 发送按下指定keycc的消息
     */
    fun sendRemoteKey(keycode: String?): Int {
        // The string is inserted without escaping, so it must already be valid XML text.
        var tmpsb = StringBuilder()
        tmpsb.append("<Keyboard><InstanceID>0</InstanceID><Unit>KEYBOARD_CODE</Unit><Target>")
            .append(keycode)
            .append("</Target></Keyboard>")
        return sendRemote(jID, tmpsb.toString())
    }

    /**
     * 发送对应服务器的input组件
     */
    fun sendRemoteText(str: String?): Int {
        var tmpsb = StringBuilder()
        // The text is escaped so that characters such as < or & cannot break the InputMethod
        // element.
        tmpsb.append("<InputMethod><InstanceID>0</InstanceID><Unit>InputText</Unit><Target>")
            .append(StringUtils.escapeForXmlText(str))
            .append("</Target></InputMethod>")
        return sendRemote(jID, tmpsb.toString())
    }

    /**
     * 发送对应服务器成播放音频的指令
     */
    fun sendRemotePlayUrl(url: String?, metadata: String?): Int {
        var tmpsb = StringBuilder()
        // The URL is escaped, but the metadata is appended raw, so it can carry its own markup.
        tmpsb.append("<SetAVTransportURI><InstanceID>0</InstanceID><CurrentURI>")
            .append(StringUtils.escapeForXmlText(url))
            .append("</CurrentURI>")
            .append("<CurrentURIMetaData>").append(metadata).append("</CurrentURIMetaData>")
            .append("</SetAVTransportURI>")
        return sendRemote(jID, tmpsb.toString())
    }

    /**
     * 发送对应服务器启动应用的指令
     */
    fun sendRemoteStartApp(CurrentURIMetaData: String?): Int {
        var tmpsb = StringBuilder()
        // The metadata is appended raw, the same way as in sendRemotePlayUrl.
        tmpsb.append("<SetApp><InstanceID>0</InstanceID><CurrentURIMetaData>")
            .append(CurrentURIMetaData)
            .append("</CurrentURIMetaData>")
            .append("</SetApp>")
        return sendRemote(jID, tmpsb.toString())
    }

    /**
     * 发送对应服务器播放视频的指令
     */
    fun sendRemotePlayVideo(url: String?, title: String?, pos: String?): Int {
        var tmpsb = StringBuilder()
        // The URL and title are escaped, while pos is inserted as given.
        tmpsb.append("<SetVideoURI><InstanceID>0</InstanceID><VideoUrl>")
            .append(StringUtils.escapeForXmlText(url))
            .append("</VideoUrl>")
            .append("<VideoTitle>").append(StringUtils.escapeForXmlText(title)).append("</VideoTitle>")
            .append("<ResumePoint>").append(pos).append("</ResumePoint>")
            .append("</SetVideoURI>")
        return sendRemote(jID, tmpsb.toString())
    }


    /**
     * Does nothing before the first login. Afterwards the closed connection object stays in the
     * field, and isConnected reports false.
     */
    fun disconnect() {
        if (connection != null) {
            connection!!.disconnect()
        }
    }


    fun setLogEnabled(LogEnabled: Boolean) {
        this.LogEnabled = LogEnabled
    }

    /**
     * With logging on, a null name or message throws because of the non-null assertions, and an
     * empty one is skipped silently.
     */
    fun smackLog(name: String?, str: String?) {
        if (LogEnabled) {
            if (isEmpty(name!!, str!!)) {
                return
            }
            Log.i(name, str);
        }
    }


    /**
     * An inner class, so it reads host, port and service and writes connection and chatManager on
     * the outer instance. It returns "1" on success or the exception text on failure.
     */
    inner class LoginAsync : AsyncTask<String, String, String>() {

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: String): String {
            val config = XMPPTCPConnectionConfiguration.builder()
            try {
                // Closes the earlier connection before a repeated login replaces it.
                connection?.disconnect()
                //服务器地址
                config.setHostAddress(InetAddress.getByName(host));
                //服务器名
                config.setXmppDomain(service);
                config.setPort(port);
                // With required security the connect fails unless TLS can be negotiated.
                config.setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                    .setCompressionEnabled(true)
                config.setDebuggerEnabled(true)
                config.setSendPresence(true)
                connection = XMPPTCPConnection(config.build())
                connection?.connect()
                // The result is ignored, so a failed registration still goes on to the login
                // below.
                createAccount(params[0], params[1])
                // Wrong credentials throw here and end in loginFail with the exception text.
                connection?.login(params[0], params[1])
                // Reconnection is set up only after a successful login. It retries every
                // imReconnectTime seconds.
                val reconnectionManager = ReconnectionManager.getInstanceFor(connection)

                reconnectionManager.setFixedDelay(imReconnectTime)
                reconnectionManager.enableAutomaticReconnection()

                chatManager = ChatManager.getInstanceFor(connection)
                // Only messages with a body reach receive, together with the sender's JID as a
                // string.
                chatManager.addIncomingListener { from, message, _ ->
                    smackReceiveCall?.let {
                        if (message != null && message.body != null) {
                            it.receive?.invoke(from.toString(), message.body)
                        }
                    }

                }

                // Outgoing chats are only logged, with the target JID and the body.
                chatManager.addOutgoingListener { to, message, _ ->
                    smackLog("EntityBareJid", to.toString())
                    if (message != null && message.body != null) {
                        smackLog("Message", message.body)
                    }
                }

                return "1"
            } catch (e: Exception) {
                e.printStackTrace()
                // Drops a half-set-up connection at once, so isConnected reports false after a
                // failed login.
                connection?.instantShutdown()
                return e.toString()
            }
        }

        /**
         * Runs on the main thread and compares against the "1" that doInBackground returns on
         * success.
         */
        override fun onPostExecute(s: String) {
            smackLoginCall?.let {
                if (s == "1") {
                    it.loginSucceed?.invoke()
                } else {
                    it.loginFail?.invoke(s)
                }
            }
        }


    }


}
