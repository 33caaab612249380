/*
 * Part of the stand-in servers (see StandIn): the photo service's v1 API on api.instagram.com —
 * users, their followers and follows, posts, likes, comments, the posts a user liked, and
 * relationships, plus the liking, following and unfollowing other users do — answered
 * from State for the holder of access_token, with the service's errors: a bad token, a spent
 * hourly budget (429) and the not-allowed answer for blocked or private users.
 */
package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static server.Json.obj;

final class PhotoApi {
    static final String HOST = "https://api.instagram.com";

    private PhotoApi() { }

    static Object[] handle(State st, String method, String path, Map<String, String> q) {
        State.User viewer = st.byToken(q.getOrDefault("access_token", ""));
        if (viewer == null) return error(400, "OAuthAccessTokenException", "The access_token provided is invalid.");
        if (!State.spend(viewer.apiCalls, viewer.apiLimit)) {
            // The app reads this one's error_type at the top level (MainActivityFragment.refresh1).
            return new Object[] {429, obj("code", 429, "error_type", "OAuthRateLimitException",
                    "error_message", "The maximum number of requests per hour has been exceeded.")};
        }
        String[] p = path.split("/"); // "", "v1", kind, id, list
        if (p.length < 4 || !p[1].equals("v1")) return error(404, "APINotFoundError", "invalid path");
        String list = p.length > 4 ? p[4] + (p.length > 5 ? "/" + p[5] : "") : "";
        if (p[2].equals("media")) {
            State.Post post = null;
            for (State.Post x : st.posts) if (x.id.equals(p[3])) post = x;
            if (post == null) return error(400, "APINotFoundError", "invalid media id");
            if (!st.canSee(viewer, st.users.get(post.owner))) return notAllowed();
            List<Object> data = new ArrayList<>();
            if (list.equals("likes")) {
                if (method.equals("POST") && !post.likers.contains(viewer.id)) post.likers.add(viewer.id);
                for (String id : post.likers) data.add(user(st.users.get(id)));
            } else if (list.equals("comments")) {
                int n = 0;
                for (String[] c : post.comments) {
                    data.add(obj("id", post.id + "-c" + n++, "text", c[1], "created_time", String.valueOf(post.time + n * 60),
                            "from", user(st.users.get(c[0]))));
                }
            } else return error(404, "APINotFoundError", "invalid path");
            return ok(obj("meta", obj("code", 200), "data", data));
        }
        String id = p[3].equals("self") ? viewer.id : p[3];
        State.User target = st.users.get(id);
        if (list.equals("media/liked") && id.equals(viewer.id)) {
            List<Object> liked = new ArrayList<>();
            for (State.Post post : st.posts) {
                if (post.likers.contains(viewer.id) && st.canSee(viewer, st.users.get(post.owner))) liked.add(media(st, post));
            }
            return ok(page(st, liked, q, HOST + path, viewer.token));
        }
        if (target == null) return error(400, "APINotFoundError", "this user does not exist");
        if (target.blocked.contains(viewer.id)) return notAllowed();
        switch (list) {
            case "":
                Map<String, Object> u = user(target);
                u.put("counts", obj("media", st.postsOf(id).size(), "follows", target.follows.size(), "followed_by", st.followers(id).size()));
                return ok(obj("meta", obj("code", 200), "data", u));
            case "relationship":
                if (method.equals("POST")) {
                    if (viewer.blocked.contains(id)) return notAllowed();
                    if (!State.spend(viewer.relCalls, viewer.relLimit)) {
                        return error(429, "OAuthRateLimitException", "The maximum number of follow requests per hour has been exceeded.");
                    }
                    st.relate(viewer, target, q.getOrDefault("action", ""));
                }
                return ok(obj("meta", obj("code", 200), "data", obj("outgoing_status", st.status(viewer, target),
                        "incoming_status", target.follows.contains(viewer.id) ? "followed_by" : viewer.requested.contains(id) ? "requested_by" : "none",
                        "target_user_is_private", target.priv)));
            case "follows":
            case "followed-by":
            case "media/recent":
                if (!st.canSee(viewer, target)) return notAllowed();
                List<Object> data = new ArrayList<>();
                if (list.equals("media/recent")) {
                    for (State.Post post : st.postsOf(id)) data.add(media(st, post));
                } else {
                    for (State.User x : list.equals("follows") ? st.following(id) : st.followers(id)) data.add(user(x));
                }
                return ok(page(st, data, q, HOST + path, viewer.token));
            default:
                return error(404, "APINotFoundError", "invalid path");
        }
    }

    static Map<String, Object> user(State.User u) {
        return obj("id", u.id, "username", u.username, "full_name", u.fullName, "profile_picture", StandIn.image(u.username));
    }

    static Map<String, Object> media(State st, State.Post post) {
        Map<String, Object> image = obj("url", StandIn.image("p/" + post.id), "width", 320, "height", 320);
        return obj("id", post.id, "type", "image", "created_time", String.valueOf(post.time),
                "link", "https://www.instagram.com/p/" + post.id + "/",
                "likes", obj("count", post.likers.size()), "comments", obj("count", post.comments.size()),
                "images", obj("low_resolution", image, "thumbnail", image, "standard_resolution", image),
                "user", user(st.users.get(post.owner)));
    }

    /** One page of at most min(count, the seed's page size) items, and a next_url while more are left. */
    private static Map<String, Object> page(State st, List<Object> all, Map<String, String> q, String url, String token) {
        int from = Integer.parseInt(q.getOrDefault("cursor", "0"));
        int count = Integer.parseInt(q.getOrDefault("count", "20"));
        int to = Math.min(all.size(), from + Math.min(count, st.page));
        Map<String, Object> pagination = obj();
        if (to < all.size()) pagination.put("next_url", url + "?access_token=" + token + "&count=" + count + "&cursor=" + to);
        return obj("pagination", pagination, "meta", obj("code", 200), "data", new ArrayList<>(all.subList(from, to)));
    }

    private static Object[] ok(Object body) { return new Object[] {200, body}; }

    private static Object[] notAllowed() {
        return error(400, "APINotAllowedError", "you cannot view this resource");
    }

    private static Object[] error(int code, String type, String message) {
        return new Object[] {code, obj("meta", obj("code", code, "error_type", type, "error_message", message))};
    }
}
