// Stands in for the forex application server (AS): option trading (payout-rate options and the
// general options: PRI/DNT, short-term binary, binary, vanilla).
package stubs;

import java.math.BigDecimal;

final class AsOptions {

    static final class Opt {
        int optionType, expiryType, status = 2;
        long expiry;
        BigDecimal premium, payoutRate, strikeLevel, spot;
        String expiryDesc;
    }

    private final AppServer srv;
    private final AsData d;
    private final AsRecords r;

    AsOptions(AppServer srv, AsData d, AsRecords r) {
        this.srv = srv;
        this.d = d;
        this.r = r;
    }

    static String optionList(AsData.Product p) { return ""; }
    static BigDecimal floating(AsData d, AsData.Position p) { return BigDecimal.ZERO; }
    static BigDecimal longFloating(AsData d, String client) { return BigDecimal.ZERO; }
    static void consFields(AsRecords.Row r, Opt o) { }
    void onTick() { }

    AppServer.Rep payoutRates(AppServer.Req q) { throw new AppServer.Failure("todo"); }
    AppServer.Rep openPayoutOption(AppServer.Req q) { throw new AppServer.Failure("todo"); }
    AppServer.Rep plans(AppServer.Req q) { throw new AppServer.Failure("todo"); }
    AppServer.Rep pricing(AppServer.Req q) { throw new AppServer.Failure("todo"); }
    AppServer.Rep openGeneral(AppServer.Req q) { throw new AppServer.Failure("todo"); }
    AppServer.Rep dntPlans(AppServer.Req q) { throw new AppServer.Failure("todo"); }
    AppServer.Rep dntReturnRates(AppServer.Req q) { throw new AppServer.Failure("todo"); }
    AppServer.Rep stbReturnRates(AppServer.Req q) { throw new AppServer.Failure("todo"); }
    AppServer.Rep settlePricing(AppServer.Req q) { throw new AppServer.Failure("todo"); }
    AppServer.Rep earlySettle(AppServer.Req q) { throw new AppServer.Failure("todo"); }
}
