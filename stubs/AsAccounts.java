// Stands in for the forex application server (AS): client money and agents. Account balance of a
// trade date (#47), internal transfer between a user's account types (#48), margin withdrawal
// (#49), the account cluster view (#4), the agent's client list with margins (#18), PAMM mode and
// weights (#19-#21) and activation / deactivation of an agent's clients (#50 #51).
package stubs;

import com.zalrilio.msg.rec.NRecord;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

final class AsAccounts {

    private final AppServer srv;
    private final AsData d;
    private final AsRecords r;

    AsAccounts(AppServer srv, AsData d, AsRecords r) {
        this.srv = srv;
        this.d = d;
        this.r = r;
    }

    /** The accounts of one user group (one person's account types), ordered as loaded. */
    List<AsData.User> group(AsData.User u) {
        List<AsData.User> l = new ArrayList<>();
        for (AsData.User x : d.users.values()) if (x.agent == u.agent && x.group.equals(u.group)) l.add(x);
        return l;
    }

    // #4 GET_USER_CLIENT_CLUSTER_VIEW_GET
    AppServer.Rep clusterView(AppServer.Req q) {
        AsData.Session s = srv.session(q, 0);
        AsData.User me = s.user;
        List<NRecord> rows = new ArrayList<>();
        for (AsData.User u : group(me)) {
            rows.add(new AsRecords.Row().i("nBranchCode", d.branchCode)
                .s("sClientLoginID", u.agent ? null : u.loginId).s("sClientCode", u.agent ? null : u.code)
                .s("sAgentLoginID", u.agent ? u.loginId : null).s("sAgentCode", u.agent ? u.code : u.agentCode)
                .s("sAccountType", u.accountType).s("sServerName", d.serverName).b("bCurrent", u == me)
                .s("sLastAccountType", d.groupLastType.get(me.group)).get());
        }
        return AppServer.Rep.set(AsRecords.rs(rows));
    }

    // #47 GET_ACCOUNT_BALANCE (no session id: the socket's session must hold the client)
    AppServer.Rep accountBalance(AppServer.Req q) {
        AsData.Session s = srv.session(q, -1);
        String client = q.s(0);
        AsData.User c = d.client(client);
        if (c == null || !s.clients.contains(client)) throw new AppServer.Failure("client " + client + " not in session");
        long day = srv.trading.day(q.s(2));
        List<NRecord> rows = new ArrayList<>();
        rows.add(r.accountBackDate(c, day));
        return AppServer.Rep.set(AsRecords.rs(rows));
    }

    // #48 SET_CLIENT_FUND_INTERNAL_TRANSFER: 1 done, 10 session, 12 amount, 13 no such account type, 14 > VM
    AppServer.Rep internalTransfer(AppServer.Req q) {
        AsData.Session s = srv.session(q, 0);
        String client = q.s(2);
        String targetType = q.s(4);
        BigDecimal amount = q.d(5);
        AsData.User c = d.client(client);
        if (c == null || !s.clients.contains(client) || s.otpPending) return AppServer.Rep.integer(10);
        AsData.User target = null;
        for (AsData.User u : group(c)) if (u != c && u.accountType.equals(targetType)) target = u;
        if (target == null) return AppServer.Rep.integer(13);
        if (amount == null || amount.signum() <= 0 || amount.scale() > d.calcDecimal) return AppServer.Rep.integer(12);
        if (amount.compareTo(d.variationMargin(client)) > 0) return AppServer.Rep.integer(14);
        d.book(client, "WITHDRAW", amount.negate(), "transfer to " + target.code);
        d.book(target.code, "DEPOSIT", amount, "transfer from " + client);
        d.touch(client, "account");
        d.touch(target.code, "account");
        return AppServer.Rep.integer(1);
    }

    // #49 SET_CLIENT_FUNDEX (withdrawal): 1 done, 10 session, 11 not allowed, 12 below minimum, 14 > VM
    AppServer.Rep withdraw(AppServer.Req q) {
        AsData.Session s = srv.session(q, 0);
        String client = q.s(2);
        BigDecimal amount = q.d(4);
        AsData.User c = d.client(client);
        if (c == null || !s.clients.contains(client) || s.otpPending) return AppServer.Rep.integer(10);
        if (!d.withdrawalAllowed) return AppServer.Rep.integer(11);
        if (amount == null || amount.signum() <= 0 || amount.compareTo(d.minWithdrawal) < 0 || amount.scale() > d.calcDecimal)
            return AppServer.Rep.integer(12);
        if (amount.compareTo(d.variationMargin(client)) > 0) return AppServer.Rep.integer(14);
        d.book(client, "WITHDRAW", amount.negate(), q.s(5) == null || q.s(5).isEmpty() ? "withdrawal" : q.s(5));
        d.touch(client, "account");
        return AppServer.Rep.integer(1);
    }

    // #18 GET_CLIENT_LIST_WITH_EFFECTIVE_MARGIN_BY_AGENT
    AppServer.Rep agentClients(AppServer.Req q) {
        AsData.Session s = srv.session(q, 0);
        List<NRecord> rows = new ArrayList<>();
        if (s.user.agent) {
            for (AsData.User c : d.clientsOf(s.user)) rows.add(r.clientInfo(c));
        } else {
            rows.add(r.clientInfo(s.user));
        }
        return AppServer.Rep.set(AsRecords.rs(rows));
    }

    // #19 GET_MMMODE_TYPE
    AppServer.Rep mmModeType(AppServer.Req q) {
        AsData.Session s = srv.session(q, 0);
        List<NRecord> rows = new ArrayList<>();
        rows.add(new AsRecords.Row().i("nMMMode", s.user.agent ? s.user.mmMode : 0).get());
        return AppServer.Rep.set(AsRecords.rs(rows));
    }

    // #20 GET_MMMODE
    AppServer.Rep mmMode(AppServer.Req q) {
        AsData.Session s = srv.session(q, 0);
        List<NRecord> rows = new ArrayList<>();
        if (s.user.agent) {
            for (AsData.User c : d.clientsOf(s.user)) {
                rows.add(new AsRecords.Row().s("sClientCode", c.code).i("nParam", c.pammWeight).b("nStatus", c.pammOn)
                    .i("nClientActive", s.clients.contains(c.code) ? 1 : 0).get());
            }
        }
        return AppServer.Rep.set(AsRecords.rs(rows));
    }

    // #21 SET_MMMODE: ";C1;C2;" / "5;3;" / "1;0;" -> row0 field0 = number of clients set (-1 refused)
    AppServer.Rep setMmMode(AppServer.Req q) {
        AsData.Session s = srv.session(q, 0);
        String[] codes = AppServer.list(q.s(1));
        String[] weights = AppServer.list(q.s(2));
        String[] status = AppServer.list(q.s(3));
        int result = codes.length;
        if (!s.user.agent || codes.length != weights.length || codes.length != status.length) result = -1;
        for (int i = 0; result >= 0 && i < codes.length; i++) {
            AsData.User c = d.client(codes[i]);
            if (c == null || !s.user.code.equals(c.agentCode)) result = -1;
        }
        if (result >= 0) {
            for (int i = 0; i < codes.length; i++) {
                AsData.User c = d.client(codes[i]);
                c.pammWeight = Integer.parseInt(weights[i].trim());
                c.pammOn = "1".equals(status[i].trim());
            }
        }
        List<NRecord> rows = new ArrayList<>();
        rows.add(new AsRecords.Row().i("nResult", result).get());
        return AppServer.Rep.set(AsRecords.rs(rows));
    }

    // #50 LOGIN_CLIENT: 0 inactive, 1 activated, 2 active by the client itself, 10 not the agent's,
    // 11 wrong password, 12 client must change its password first, 14 agent may not trade
    AppServer.Rep loginClient(AppServer.Req q) {
        AsData.Session s = srv.session(q, 0);
        String code = q.s(1);
        String password = q.s(3);
        AsData.User c = d.client(code);
        if (!s.user.agent || c == null || !s.user.code.equals(c.agentCode)) return AppServer.Rep.integer(10);
        if (!c.active) return AppServer.Rep.integer(0);
        if (password == null || !password.equals(c.password)) return AppServer.Rep.integer(11);
        int sec = d.securityStatus(c);
        if (sec == -1 || sec == -3) return AppServer.Rep.integer(12);
        if (!s.user.tradeAllowed) return AppServer.Rep.integer(14);
        if (c.clientSession != null && c.clientSession.live()) return AppServer.Rep.integer(2);
        if (c.agentSession != null && c.agentSession != s) c.agentSession.clients.remove(code);
        c.agentSession = s;
        c.overrideStatus = -1;
        if (!s.clients.contains(code)) s.clients.add(code);
        s.synced.remove(code);
        d.touch(code, "account");
        return AppServer.Rep.integer(1);
    }

    // #51 LOGOUT_CLIENT: 1 done, 0 not active under this agent
    AppServer.Rep logoutClient(AppServer.Req q) {
        AsData.Session s = srv.session(q, 0);
        String code = q.s(1);
        AsData.User c = d.client(code);
        if (!s.user.agent || c == null || !s.clients.remove(code)) return AppServer.Rep.integer(0);
        if (c.agentSession == s) c.agentSession = null;
        s.synced.remove(code);
        return AppServer.Rep.integer(1);
    }

    /** Re-activates an agent's clients under a new session (#6 LOGIN_USER_CLIENT_BY_AUTO_SWITCH). */
    AppServer.Rep loginClientsBySwitch(AppServer.Req q) {
        AsData.Session s = srv.session(q, 0);
        if (!s.user.agent) return AppServer.Rep.integer(10);
        int result = 1;
        for (String code : AppServer.list(q.s(1))) {
            AsData.User c = d.client(code);
            if (c == null || !s.user.code.equals(c.agentCode) || (c.clientSession != null && c.clientSession.live())) {
                result = 2;
                continue;
            }
            if (c.agentSession != null && c.agentSession != s) c.agentSession.clients.remove(code);
            c.agentSession = s;
            if (!s.clients.contains(code)) s.clients.add(code);
        }
        return AppServer.Rep.integer(result);
    }
}
