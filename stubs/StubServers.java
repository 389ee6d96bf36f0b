// Starts every stand-in server on 127.0.0.1, on the ports that stubs/ServerProperties.properties
// names: PriceEngine's timer, the HTTP stand-in (HttpStub, the port of quoteOnlyUrl), the
// application server (AppServer, ASFromPorts..ASToPorts), the quote server (QuoteServer,
// QSPorts "from-to") and the market server (MarketServer, MSFromPorts..MSToPorts), for every
// channel, each port once. startAll() is for tests (idempotent, JVM-wide: Robolectric may load
// this class once per sandbox class loader, so the flag lives in the system properties, which all
// loaders share); main() runs them alone.
package stubs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public final class StubServers {

    private static final String STARTED = "stubs.StubServers.started";

    private StubServers() {
    }

    public static void startAll() {
        Properties system = System.getProperties();
        synchronized (system) {
            if (system.getProperty(STARTED) == null) {
                start();
                system.setProperty(STARTED, "true");
            }
        }
    }

    private static void start() {
        Properties sp;
        try {
            sp = HttpStub.serverPropertiesFile();
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + HttpStub.dataFile("ServerProperties.properties"), e);
        }
        Set<Integer> asPorts = new TreeSet<>(), qsPorts = new TreeSet<>(), msPorts = new TreeSet<>();
        int channels = Integer.parseInt(sp.getProperty("channelNumber", "1"));
        for (int n = 1; n <= channels; n++) {
            ranges(asPorts, sp.getProperty("ASFromPorts_" + n), sp.getProperty("ASToPorts_" + n));
            ranges(msPorts, sp.getProperty("MSFromPorts_" + n), sp.getProperty("MSToPorts_" + n));
            for (String r : sp.getProperty("QSPorts_" + n, "").split(",")) {
                String[] ft = r.split("-");
                ranges(qsPorts, ft[0], ft[1]);
            }
        }
        int httpPort;
        try {
            httpPort = new URL(sp.getProperty("quoteOnlyUrl")).getPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        PriceEngine.get().start();
        new HttpStub(httpPort).start();
        try {
            for (int p : asPorts) new AppServer(p).start();
            for (int p : qsPorts) new QuoteServer(p).start();
            for (int p : msPorts) new MarketServer(p).start();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("cannot start the stand-ins", e);
        }
        System.out.println("[stubs] HTTP " + httpPort + ", AS " + asPorts + ", QS " + qsPorts + ", MS " + msPorts);
    }

    private static void ranges(Set<Integer> into, String from, String to) {
        String[] f = from.split(","), t = to.split(",");
        for (int i = 0; i < f.length; i++) {
            for (int p = Integer.parseInt(f[i].trim()); p <= Integer.parseInt(t[i].trim()); p++) into.add(p);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        startAll();
        Thread.currentThread().join();
    }
}
