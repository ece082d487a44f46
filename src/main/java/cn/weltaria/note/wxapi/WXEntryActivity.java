/*
 * Receives the result of a WeChat sign-in and relays it to a process listening on the same device
 * over TCP. WeChat delivers the result in an Intent, either at onCreate or at onNewIntent. The
 * SDK's handleIntent then calls back onReq or onResp. onResp formats the response as one
 * pipe-separated line and sends it on a background thread, over a new socket each time. The
 * activity finishes right away in every path and shows no UI.
 */
package cn.weltaria.note.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.OutputStream;
import java.net.Socket;

/**
 * This class handles the response from WeChat authentication.
 * It sends the result to a local TCP server.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WeltaRia";
    private static final String AppId = "YOUR_WECHAT_APP_ID";
    private IWXAPI api;

    private static final String SERVER_HOST = "127.0.0.1";
    /**
     * The host is the loopback address, so only a listener on this device can receive the line.
     */
    private static final int SERVER_PORT = 28989;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, AppId, true);
        api.registerApp(AppId);
        try {
            // handleIntent calls onReq or onResp synchronously; if it throws, the activity closes
            // without sending anything.
            api.handleIntent(getIntent(), this);
        } catch (Exception e) {
            Log.e(TAG, "handleIntent error: " + e.getMessage());
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps later getIntent calls consistent with the intent just
        // handled.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.d(TAG, "onResp called by wechat");
        // The socket work runs off the main thread, where Android forbids network I/O; finish()
        // does not wait for the thread to complete.
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendWeChatResultToServer(baseResp);
            }
        }).start();
        finish();
    }

    private void sendWeChatResultToServer(BaseResp baseResp) {
        Socket socket = null;
        try {
            socket = new Socket(SERVER_HOST, SERVER_PORT);
            OutputStream os = socket.getOutputStream();
            String message = buildWeChatMessage(baseResp);
            // Append newline for server to know the end of message
            os.write((message + "\n").getBytes("UTF-8"));
            os.flush();
        } catch (Exception e) {
            Log.e(TAG, "Failed to send WeChat result to TCP server: " + e.getMessage());
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    Log.e(TAG, "Error closing socket: " + e.getMessage());
                }
            }
        }
    }

    private String buildWeChatMessage(BaseResp resp) {
        StringBuilder sb = new StringBuilder();
        // The line always has four pipe-separated fields, errCode|text|code|state; for example,
        // success with code "abc" and state "s" gives "0|Auth success!|abc|s".
        sb.append(resp.errCode).append("|");

        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                if (resp instanceof SendAuth.Resp) {
                    SendAuth.Resp authResp = (SendAuth.Resp) resp;
                    String code = authResp.code;
                    String state = authResp.state;
                    // Null code or state become empty fields, which keeps the field count at four.
                    sb.append("Auth success!|").append(code != null ? code : "")
                            .append("|").append(state != null ? state : "");
                } else {
                    sb.append("Unknown auth type||");
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                sb.append("User cancel auth||");
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                sb.append("The auth has been decline||");
                break;
            default:
                // Any other code appears twice: once in the first field and once inside the text.
                sb.append("Auth failed , error code : ").append(resp.errCode).append("||");
                break;
        }
        return sb.toString();
    }
}
