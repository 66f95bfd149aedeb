// Stand-in for libv2ray.V2RayVPNServiceSupportsSet, the callback interface of the proxy core
// library (libv2ray AAR, not available here): how the core calls back into the VPN service.
package libv2ray;

public interface V2RayVPNServiceSupportsSet {
    /** Asked by the core when it starts: the app sets up its tun device; non-zero means failure. */
    long setup(String conf);

    /** The core reports its state changes (0 = started or stopped, with a text). */
    long onEmitStatus(long code, String msg);
}
