// Stand-in for libv2ray.Libv2ray, the entry point of the proxy core library (libv2ray AAR, a whole
// proxy engine built with gomobile, not available here). Plain stand-in: its delay calls do real
// work on their input; measureOutboundDelay times a TCP connection to the address and port of the
// server in the given config (outbounds[0].settings.vnext[0]) and throws when that cannot be
// reached.
package libv2ray;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import org.json.JSONObject;

public abstract class Libv2ray {
    static final int TIMEOUT_MS = 10000;

    public static void initV2Env(String assetPath, String xudpBaseKey) {
    }

    public static V2RayPoint newV2RayPoint(V2RayVPNServiceSupportsSet callback, boolean isAndroid11Above) {
        return new V2RayPoint(callback);
    }

    public static long measureOutboundDelay(String config, String url) throws Exception {
        JSONObject server = new JSONObject(config).getJSONArray("outbounds").getJSONObject(0)
                .getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(server.getString("address"), server.getInt("port")), TIMEOUT_MS);
        }
        return elapsed(start);
    }

    static long timeRequest(String url) throws Exception {
        long start = System.nanoTime();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(TIMEOUT_MS);
        c.setReadTimeout(TIMEOUT_MS);
        try {
            int code = c.getResponseCode();
            if (code >= 400) throw new Exception("HTTP " + code);
            return elapsed(start);
        } finally {
            c.disconnect();
        }
    }

    private static long elapsed(long startNanos) {
        return Math.max(1, (System.nanoTime() - startNanos + 999_999) / 1_000_000);
    }
}
