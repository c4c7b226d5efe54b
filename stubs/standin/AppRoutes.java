/*
 * Part of the stand-in for the library's server (see StandInServer): the paths of one area, the
 * library's core: the statistics check-in, the web pages (terms of use, privacy policy, FAQ) and
 * the author's product list, which holds the products posted to products/put. lastCheckIn(pkg)
 * gives the last check-in an app made, as the server's statistics would show it.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AppRoutes {
    private static final List<Map<String, String>> CHECK_INS = Collections.synchronizedList(new ArrayList<>());

    private AppRoutes() {}

    /** The fields of the last check-in of the package, or null. */
    public static Map<String, String> lastCheckIn(String pkg) {
        synchronized (CHECK_INS) {
            for (int i = CHECK_INS.size() - 1; i >= 0; i--) {
                if (pkg.equals(CHECK_INS.get(i).get("pkg"))) return CHECK_INS.get(i);
            }
        }
        return null;
    }

    static void register(StandInServer s) {
        s.route("stat/checkIn", req -> {
            CHECK_INS.add(new HashMap<>(req.params));
            return StandInServer.fields("count", CHECK_INS.size());
        });

        List<Map<String, Object>> products = Collections.synchronizedList(new ArrayList<>());
        s.route("products/put", req -> {
            if (req.get("name").isEmpty() || req.get("pkg").isEmpty()) throw new StandInServer.Fail(400, "name and pkg are required");
            products.add(StandInServer.fields("name", req.get("name"), "brief", req.get("brief"),
                    "logo", req.get("logo"), "pkg", req.get("pkg"), "url", req.get("url")));
            return StandInServer.body(products.size());
        });
        s.route("products/ls", req -> {
            synchronized (products) {
                return StandInServer.body(StandInServer.fields("list", new ArrayList<>(products)));
            }
        });

        s.route("groups/web", req -> {
            String title;
            switch (req.get("page")) {
                case "tos": title = "Terms of use"; break;
                case "privacy": title = "Privacy policy"; break;
                case "faq": title = "FAQ"; break;
                default: throw new StandInServer.Fail(404, "no such page: " + req.get("page"));
            }
            return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                    + "</h1><p>" + req.get("pkg") + "</p></body></html>";
        });
    }
}
