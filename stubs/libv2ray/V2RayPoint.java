// Stand-in for libv2ray.V2RayPoint, the running instance of the proxy core library (libv2ray AAR,
// a whole proxy engine, not available here). Plain stand-in: it starts and stops and reports that
// through its callback, but carries no traffic; measureDelay does real work (times a request).
package libv2ray;

public class V2RayPoint {
    private final V2RayVPNServiceSupportsSet callback;
    private volatile boolean running;
    private String configureFileContent = "";
    private String domainName = "";

    V2RayPoint(V2RayVPNServiceSupportsSet callback) {
        this.callback = callback;
    }

    public boolean getIsRunning() { return running; }

    public String getConfigureFileContent() { return configureFileContent; }

    public void setConfigureFileContent(String v) { configureFileContent = v; }

    public String getDomainName() { return domainName; }

    public void setDomainName(String v) { domainName = v; }

    /** Starts the core: asks the app to set up its device, then reports it runs. */
    public void runLoop(boolean preferIPv6) throws Exception {
        if (running) return;
        if (callback.setup(configureFileContent) != 0) throw new Exception("setup failed");
        running = true;
        callback.onEmitStatus(0, "Running");
    }

    public void stopLoop() throws Exception {
        if (!running) return;
        running = false;
        callback.onEmitStatus(0, "Closed");
    }

    /** Milliseconds (at least 1) for an HTTP GET of url; throws when the request fails. */
    public long measureDelay(String url) throws Exception {
        if (!running) throw new Exception("core not running");
        return Libv2ray.timeRequest(url);
    }
}
