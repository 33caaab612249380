/*
 * Part of the stand-in servers (see StandIn): what the photo service and the app's back end
 * know, seeded from seed.json — users with their tokens and rate budgets, who follows whom,
 * who blocked whom, posts with likers and comments, and on the back end's side messages,
 * discover spots and holds, settings, scores and purchases; and the web host's sign-in sessions.
 */
package server;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class State {
    static final class User {
        String id, username, fullName, token, back;
        boolean priv;
        int apiLimit, relLimit;
        final Set<String> follows = new LinkedHashSet<>(), requested = new LinkedHashSet<>(), blocked = new HashSet<>();
        final Deque<Long> apiCalls = new ArrayDeque<>(), relCalls = new ArrayDeque<>();
        final List<String> inbox = new ArrayList<>();
        final Map<String, String> settings = new HashMap<>();
        // Purchases confirmed by the store. Nothing here adds to it: the store's side is not rebuilt.
        final Set<String> paid = new HashSet<>();
        Object ads;
    }

    static final class Post {
        String id, owner;
        long time;
        final List<String> likers = new ArrayList<>();
        final List<String[]> comments = new ArrayList<>();
    }

    static final class Spot {
        String user, message;
        int rank, plus;
        long time;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final List<Post> posts = new ArrayList<>();
    final List<Spot> spots = new ArrayList<>();
    final Map<String, Spot> holds = new HashMap<>();
    final Map<String, Double> scores = new HashMap<>();
    // The web host's sign-in sessions: session id to user id (WebHost.signIn).
    final Map<String, String> sessions = new HashMap<>();
    final int page, spotsTotal;
    final long holdSeconds;
    final Map<String, Object> promo, blast, prices;

    @SuppressWarnings("unchecked")
    State(Map<String, Object> seed) {
        long now = now();
        page = num(seed.get("page"));
        for (Map<String, Object> u : (List<Map<String, Object>>) seed.get("users")) {
            User user = new User();
            user.id = (String) u.get("id");
            user.username = (String) u.get("username");
            user.fullName = (String) u.get("name");
            user.token = (String) u.get("token");
            user.back = (String) u.get("back");
            user.priv = Boolean.TRUE.equals(u.get("private"));
            Map<String, Object> limits = (Map<String, Object>) u.get("limits");
            user.apiLimit = limits == null ? 5000 : num(limits.get("api"));
            user.relLimit = limits == null ? 60 : num(limits.get("rel"));
            user.follows.addAll(list(u.get("follows")));
            user.blocked.addAll(list(u.get("blocks")));
            user.inbox.addAll(list(u.get("inbox")));
            for (String key : new String[] {"nf", "uy", "r"}) user.settings.put(key, "1");
            user.ads = u.get("ads");
            users.put(user.id, user);
        }
        for (Map<String, Object> p : (List<Map<String, Object>>) seed.get("posts")) {
            Post post = new Post();
            post.id = (String) p.get("id");
            post.owner = (String) p.get("owner");
            post.time = ((Number) p.get("time")).longValue();
            post.likers.addAll(list(p.get("likes")));
            for (Object c : (List<Object>) p.get("comments")) post.comments.add(((List<String>) c).toArray(new String[0]));
            posts.add(post);
        }
        posts.sort((a, b) -> Long.compare(b.time, a.time));
        Map<String, Object> discover = (Map<String, Object>) seed.get("discover");
        spotsTotal = num(discover.get("total"));
        holdSeconds = num(discover.get("holdMinutes")) * 60L;
        for (Map<String, Object> s : (List<Map<String, Object>>) discover.get("spots")) {
            Spot spot = new Spot();
            spot.user = (String) s.get("user");
            spot.message = (String) s.get("message");
            spot.rank = num(s.get("rank"));
            spot.plus = num(s.get("plus"));
            spot.time = now - num(s.get("ageMinutes")) * 60L;
            spots.add(spot);
        }
        promo = (Map<String, Object>) seed.get("promo");
        blast = (Map<String, Object>) seed.get("blast");
        prices = (Map<String, Object>) seed.get("prices");
    }

    static long now() { return System.currentTimeMillis() / 1000L; }

    private static int num(Object o) { return ((Number) o).intValue(); }

    @SuppressWarnings("unchecked")
    private static List<String> list(Object o) { return o == null ? new ArrayList<>() : (List<String>) o; }

    User byToken(String token) {
        for (User u : users.values()) if (u.token.equals(token)) return u;
        return null;
    }

    List<User> followers(String id) {
        List<User> l = new ArrayList<>();
        for (User u : users.values()) if (u.follows.contains(id)) l.add(u);
        return l;
    }

    List<User> following(String id) {
        List<User> l = new ArrayList<>();
        for (String f : users.get(id).follows) l.add(users.get(f));
        return l;
    }

    List<Post> postsOf(String id) {
        List<Post> l = new ArrayList<>();
        for (Post p : posts) if (p.owner.equals(id)) l.add(p);
        return l;
    }

    /** Whether viewer may read target's lists and posts: not blocked, and public, self or followed. */
    boolean canSee(User viewer, User target) {
        return !target.blocked.contains(viewer.id)
                && (!target.priv || target == viewer || viewer.follows.contains(target.id));
    }

    /** Takes one call from a rolling hourly budget; false when the budget is spent. */
    static boolean spend(Deque<Long> calls, int limit) {
        long now = now();
        while (!calls.isEmpty() && calls.peekFirst() <= now - 3600) calls.pollFirst();
        if (calls.size() >= limit) return false;
        calls.addLast(now);
        return true;
    }

    /** The viewer's follow or unfollow of the target. */
    void relate(User viewer, User target, String action) {
        if (action.equals("follow")) {
            if (target.priv) target.requested.add(viewer.id); // requests wait for the target's approval
            else viewer.follows.add(target.id);
        } else if (action.equals("unfollow")) {
            viewer.follows.remove(target.id);
            target.requested.remove(viewer.id);
        }
    }

    String status(User viewer, User target) {
        return viewer.follows.contains(target.id) ? "follows" : target.requested.contains(viewer.id) ? "requested" : "none";
    }

    /** Discover spots under a day old. */
    List<Spot> liveSpots() {
        List<Spot> l = new ArrayList<>();
        for (Spot s : spots) if (s.time > now() - 86400) l.add(s);
        return l;
    }

    /** Holds not yet lapsed (the seed's holdMinutes). */
    List<Spot> liveHolds() {
        holds.values().removeIf(h -> h.time <= now() - holdSeconds);
        return new ArrayList<>(holds.values());
    }
}
