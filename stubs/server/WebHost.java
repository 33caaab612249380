/*
 * Part of the stand-in servers (see StandIn): the photo service's web host (www.instagram.com),
 * whose home page names the signed-in viewer of the session cookie in its page data, and the
 * meter server's account call (api.meter.example/account), which registers that viewer for the
 * app. The sign-in page itself is not rebuilt: signIn gives the cookies it would leave behind.
 */
package server;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Map;

import static server.Json.obj;

final class WebHost {
    private static final SecureRandom RANDOM = new SecureRandom();

    private WebHost() { }

    /** A new session of the user: the cookies the sign-in page sets for the web host. */
    static String[] signIn(State st, String username) {
        for (State.User u : st.users.values()) {
            if (!u.username.equals(username)) continue;
            String session = u.id + "%3A" + String.format("%080x", new BigInteger(320, RANDOM));
            st.sessions.put(session, u.id);
            return new String[] {"ds_user_id=" + u.id, "sessionid=" + session};
        }
        throw new IllegalArgumentException("no user " + username);
    }

    /**
     * The home page, its data in a script as the service's page has it (the app takes a script's
     * object only with more than 10 keys): the viewer of the sessionid cookie, else none. The
     * page's csrf_token is the viewer's API token, which the app hands on to the meter server.
     */
    static Object[] home(State st, String cookies) {
        State.User u = null;
        for (String c : String.valueOf(cookies).split(";\\s*")) {
            if (c.startsWith("sessionid=")) u = st.users.get(st.sessions.get(c.substring(10)));
        }
        Map<String, Object> viewer = u == null ? null
                : obj("id", u.id, "username", u.username, "full_name", u.fullName, "profile_pic_url", StandIn.image(u.username));
        Map<String, Object> data = obj("config", obj("csrf_token", u == null ? "" : u.token, "viewer", viewer),
                "entry_data", obj(u == null ? "LoginAndSignupPage" : "FeedPage", new ArrayList<>()),
                "country_code", "US", "language_code", "en", "locale", "en_US", "hostname", "www.instagram.com",
                "platform", "web", "is_dev", false, "nonce", String.format("%016x", RANDOM.nextLong()),
                "rollout_hash", "stand-in", "bundle_variant", "es6");
        return new Object[] {200, "<!DOCTYPE html><html><head><title>Instagram</title></head><body>"
                + "<script type=\"text/javascript\">window._sharedData = " + Json.write(data) + ";</script></body></html>"};
    }

    /**
     * Registers the account whose API token the app sends (credentials.instagram): a back-end
     * token the first time, then the account as the service knows it and both tokens.
     */
    @SuppressWarnings("unchecked")
    static Object[] account(State st, String body) {
        Map<String, Object> post = (Map<String, Object>) Json.parse(body);
        Map<String, Object> data = (Map<String, Object>) post.get("data");
        if (!"add".equals(((Map<String, Object>) post.get("request")).get("method"))) return ok(obj("code", 400, "message", "Unknown request"));
        State.User u = st.users.get(((Map<String, Object>) data.get("account")).get("id"));
        if (u == null || !u.token.equals(((Map<String, Object>) data.get("credentials")).get("instagram"))) {
            return ok(obj("code", 401, "message", "Invalid credentials"));
        }
        if (u.back == null) u.back = "back-" + u.username;
        return ok(obj("code", 200, "data", obj("account", obj("id", u.id, "username", u.username, "picture", StandIn.image(u.username)),
                "credentials", obj("server", u.back, "instagram", u.token))));
    }

    private static Object[] ok(Object body) { return new Object[] {200, body}; }
}
