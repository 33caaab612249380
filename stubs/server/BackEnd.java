/*
 * Part of the stand-in servers (see StandIn): the app's back end on backend.example
 * (/instameter_back, /api_back, /api), one form field t naming the request: calc (a score from the
 * figures sent), notifs (purchases, prices, messages, promo, blast, ads toggle), disc, discCount,
 * discRes, discUnRes (discover spots and holds), rel (a follow relayed to the photo service) and
 * set (push settings). Every request carries the account's back-end token t2.
 */
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static server.Json.obj;

final class BackEnd {
    private BackEnd() { }

    static Object[] handle(State st, Map<String, String> q) {
        String t = q.getOrDefault("t", "");
        State.User user = st.users.get(q.getOrDefault(t.equals("calc") ? "t2id" : "id", ""));
        if (user == null || user.back == null || !user.back.equals(q.get("t2"))) {
            Map<String, Object> denied = obj("code", 401, "message", "Invalid token");
            if (t.equals("rel")) denied.put("meta", obj("code", 0)); // the relay's own errors leave meta.code 0
            return ok(denied);
        }
        switch (t) {
            case "calc": return ok(calc(st, q));
            case "notifs": return ok(notifs(st, user, q));
            case "disc": return ok(disc(st));
            case "discCount": return ok(discCount(st));
            case "discRes": return ok(reserve(st, user, q));
            case "discUnRes": return ok(obj("code", 200, "data", st.holds.remove(user.id) != null ? "Success" : "None"));
            case "rel": return ok(relay(st, q));
            case "set":
                if (!user.settings.containsKey(q.getOrDefault("key", ""))) return ok(obj("code", 400, "message", "Unknown setting"));
                user.settings.put(q.get("key"), q.getOrDefault("val", "1"));
                return ok(obj("code", 200, "message", "Success"));
            default: return ok(obj("code", 400, "message", "Unknown request"));
        }
    }

    /**
     * Popularity out of 100 from the figures the app sends: followers (30), engagement, i.e. likes
     * and comments per post per follower (30), likes per post (20), comments per post (10) and
     * posts per week between the first and last post (10). Each part is sent as "points:max".
     */
    private static Map<String, Object> calc(State st, Map<String, String> q) {
        double m, fb, l, c, weeks;
        try {
            m = Double.parseDouble(q.get("m"));
            fb = Double.parseDouble(q.get("fb"));
            l = Double.parseDouble(q.get("l"));
            c = Double.parseDouble(q.get("c"));
            weeks = Math.max(1, (Double.parseDouble(q.get("lp")) - Double.parseDouble(q.get("fp"))) / 604800d);
        } catch (RuntimeException e) {
            return obj("code", 400, "message", "Bad figures");
        }
        double perPost = Math.max(1, m);
        double followers = 30 * Math.min(1, Math.log10(1 + fb) / 4);
        double engagement = 30 * Math.min(1, (l + c) / perPost / Math.max(1, fb) / 0.1);
        double likes = 20 * Math.min(1, Math.log10(1 + l / perPost) / 3);
        double comments = 10 * Math.min(1, Math.log10(1 + c / perPost) / 2);
        double posts = m == 0 ? 0 : 10 * Math.min(1, m / weeks / 3);
        double score = Math.round((followers + engagement + likes + comments + posts) * 10) / 10d;
        st.scores.put(q.get("id"), score);
        Map<String, Object> details = obj("followers", part(followers, 30), "engagement", part(engagement, 30),
                "likes", part(likes, 20), "comments", part(comments, 10), "posts", part(posts, 10));
        return obj("code", 200, "data", obj("id", q.get("id"), "score", score, "details", details));
    }

    private static String part(double points, int max) {
        return String.format(Locale.ROOT, "%.2f:%d", points, max);
    }

    /** Messages waiting for the user (each sent once), and the promo and blast newer than the versions the app has. */
    private static Map<String, Object> notifs(State st, State.User user, Map<String, String> q) {
        List<Object> messages = new ArrayList<>();
        for (String m : user.inbox) messages.add(obj("message", m));
        user.inbox.clear();
        Map<String, Object> data = obj("purchases", obj("i", user.paid.contains("insights") ? 1 : 0, "e", user.paid.contains("engagement") ? 1 : 0),
                "prices", st.prices, "messages", messages);
        if (st.promo != null && newer(st.promo, q.get("bVersion"))) data.put("promo", st.promo);
        if (st.blast != null && newer(st.blast, q.get("mVersion"))) data.put("blast", st.blast);
        if (user.ads != null) data.put("toggle", obj("a", user.ads));
        return obj("code", 200, "data", data);
    }

    private static boolean newer(Map<String, Object> block, String seen) {
        try {
            return Double.parseDouble((String) block.get("version")) > Double.parseDouble(seen);
        } catch (RuntimeException e) {
            return true;
        }
    }

    private static Map<String, Object> disc(State st) {
        List<State.Spot> live = st.liveSpots();
        live.sort((a, b) -> a.plus != b.plus ? b.plus - a.plus : Long.compare(b.time, a.time));
        List<Object> data = new ArrayList<>();
        for (State.Spot s : live) {
            State.User u = st.users.get(s.user);
            Double score = st.scores.get(u.id); // the latest calc, in the app's rank steps, else the seed's rank
            int rank = score == null ? s.rank : score <= 25 ? 0 : score <= 50 ? 1 : score <= 75 ? 2 : 3;
            data.add(obj("id", u.id, "pic", StandIn.image(u.username), "name", u.username, "time", String.valueOf(s.time),
                    "message", s.message, "following", String.valueOf(u.follows.size()),
                    "followed_by", String.valueOf(st.followers(u.id).size()), "plus", String.valueOf(s.plus), "rank", String.valueOf(rank)));
        }
        return obj("code", 200, "data", data);
    }

    /** Spots taken by tier: live ones and unexpired holds. */
    private static Map<String, Object> discCount(State st) {
        int plus = 0, reg = 0;
        List<State.Spot> taken = st.liveSpots();
        taken.addAll(st.liveHolds());
        for (State.Spot s : taken) {
            if (s.plus == 1) plus++;
            else reg++;
        }
        return obj("code", 200, "data", obj("total", String.valueOf(st.spotsTotal), "plus", String.valueOf(plus), "reg", String.valueOf(reg)));
    }

    /** Holds a spot until it is paid for; a hold lapses after the seed's holdMinutes. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> reserve(State st, State.User user, Map<String, String> q) {
        Map<String, Object> count = (Map<String, Object>) discCount(st).get("data");
        int plus = Integer.parseInt((String) count.get("plus")), reg = Integer.parseInt((String) count.get("reg"));
        boolean wantsPlus = "1".equals(q.get("p"));
        for (State.Spot s : st.liveSpots()) if (s.user.equals(user.id)) return obj("code", 200, "data", "Live");
        if (st.holds.containsKey(user.id)) return obj("code", 200, "data", "Held");
        if (plus + reg >= st.spotsTotal || (wantsPlus && plus >= 6)) return obj("code", 200, "data", "Full");
        State.Spot hold = new State.Spot();
        hold.user = user.id;
        hold.message = q.getOrDefault("m", "");
        hold.rank = Integer.parseInt(q.getOrDefault("r", "0"));
        hold.plus = wantsPlus ? 1 : 0;
        hold.time = State.now();
        st.holds.put(user.id, hold);
        return obj("code", 200, "data", "Success");
    }

    /** The photo service's answer to the follow or unfollow, its errors carried in meta. */
    private static Map<String, Object> relay(State st, Map<String, String> q) {
        Map<String, String> call = new LinkedHashMap<>();
        call.put("access_token", q.getOrDefault("access_token", ""));
        call.put("action", q.getOrDefault("action", ""));
        Object[] answer = PhotoApi.handle(st, "POST", "/v1/users/" + q.get("id2") + "/relationship", call);
        @SuppressWarnings("unchecked")
        Map<String, Object> body = (Map<String, Object>) answer[1];
        if (!body.containsKey("meta")) body = obj("meta", obj("code", answer[0], "error_type", body.get("error_type")));
        return body;
    }

    private static Object[] ok(Object body) { return new Object[] {200, body}; }
}
