package cn.weltaria.note.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Scanner;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    /**
     * Bound in the field initializer, so a port already in use fails test construction rather than
     * a test.
     */
    private final ServerSocket server = new ServerSocket(28989, 50, InetAddress.getByName("127.0.0.1"));

    public WXEntryActivityTest() throws Exception {
    }

    @After
    public void close() throws Exception {
        server.close();
    }

    /**
     * The caller fills the extras, typically with a model's toBundle. The package, SDK version and
     * checksum extras are added after them, and the checksum comes from a.a with that same version
     * and package.
     */
    private static Intent fromWeChat(Consumer<Bundle> message) {
        Bundle extras = new Bundle();
        message.accept(extras);
        return new Intent().setComponent(new ComponentName("cn.weltaria.note", WXEntryActivity.class.getName()))
                .putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra(ConstantsAPI.APP_PACKAGE, "com.tencent.mm")
                .putExtra(ConstantsAPI.SDK_VERSION, Build.SDK_INT)
                .putExtra(ConstantsAPI.CHECK_SUM, a.a(null, Build.SDK_INT, "com.tencent.mm"));
    }

    private String received(int millis) throws Exception {
        // The timeout must be set before accept; if nothing connects within millis, accept throws
        // SocketTimeoutException.
        server.setSoTimeout(millis);
        try (Socket socket = server.accept()) {
            return new Scanner(socket.getInputStream(), "UTF-8").nextLine();
        }
    }

    @Test
    public void answerIsSentToTheServerAsOneLine() throws Exception {
        SendAuth.Resp login = new SendAuth.Resp();
        login.code = "c0de";
        login.state = "st4te";
        Intent intent = fromWeChat(login::toBundle);
        // The intent has to resolve to an exported activity of this package, since it arrives from
        // another app.
        var info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
        assertTrue(info.exported && info.packageName.equals("cn.weltaria.note"));

        var controller = Robolectric.buildActivity(WXEntryActivity.class, intent).create();
        assertEquals("0|Auth success!|c0de|st4te", received(5000));
        assertTrue(controller.get().isFinishing());

        // A response that is not an auth response is reported as an unknown auth type, with empty
        // code and state.
        controller.newIntent(fromWeChat(new SendMessageToWX.Resp()::toBundle));
        assertEquals("0|Unknown auth type||", received(5000));
        for (String line : new String[] {"0|Auth success!||", "-2|User cancel auth||",
                "-4|The auth has been decline||", "-3|Auth failed , error code : -3||"}) {
            SendAuth.Resp resp = new SendAuth.Resp();
            // The first field of each expected line supplies errCode: "-2|User cancel auth||"
            // builds a response with errCode -2 and expects exactly that line back.
            resp.errCode = Integer.parseInt(line.split("\\|")[0]);
            controller.newIntent(fromWeChat(resp::toBundle));
            assertEquals(line, received(5000));
        }
    }

    /**
     * Passes only if no line arrives within 500 ms after a request is handled.
     */
    @Test(expected = SocketTimeoutException.class)
    public void requestFromWeChatOnlyCloses() throws Exception {
        Intent request = fromWeChat(new GetMessageFromWX.Req()::toBundle);
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, request).create().get().isFinishing());
        received(500);
    }
}
