// Stand-in for go.Seq, the gomobile runtime bridge of the proxy core library (libv2ray AAR),
// which is not available here. Plain stand-in: it only keeps the context the app gives it.
package go;

import android.content.Context;

public abstract class Seq {
    private static Context context;

    public static void setContext(Context ctx) {
        context = ctx;
    }
}
