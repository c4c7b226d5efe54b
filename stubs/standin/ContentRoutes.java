/*
 * Part of the stand-in for the library's server (see StandInServer): the paths of one area.
 * Content: the discovery articles. The server serves the articles it holds (added with
 * addArticle), newest first: articles/ls a page of them, articles/check how many are newer than
 * the client's last seen time.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ContentRoutes {
    private ContentRoutes() {}

    private static final List<Map<String, Object>> sArticles = new ArrayList<>();

    /**
     * Holds one more article. url and cover are relative to the server's base address (or
     * absolute http addresses); updatedAt is in epoch seconds.
     */
    public static void addArticle(String name, String url, String cover, String wxUrl, int updatedAt) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("name", name);
        a.put("url", url);
        a.put("cover", cover);
        a.put("wx_url", wxUrl);
        a.put("updated_at", updatedAt);
        synchronized (sArticles) {
            sArticles.add(a);
        }
    }

    private static List<Map<String, Object>> newestFirst() {
        List<Map<String, Object>> list;
        synchronized (sArticles) {
            list = new ArrayList<>(sArticles);
        }
        list.sort((a, b) -> Integer.compare((int) b.get("updated_at"), (int) a.get("updated_at")));
        return list;
    }

    private static int intParam(StandInServer.Request req, String key) throws StandInServer.Fail {
        try {
            return Integer.parseInt(req.get(key));
        } catch (NumberFormatException e) {
            throw new StandInServer.Fail(1, "bad " + key);
        }
    }

    static void register(StandInServer s) {
        // start: index of the first article, total: page size; pages counts the pages of that size.
        s.route("articles/ls", req -> {
            int start = intParam(req, "start");
            int size = intParam(req, "total");
            if (start < 0 || size <= 0) throw new StandInServer.Fail(1, "bad range");
            List<Map<String, Object>> all = newestFirst();
            List<Map<String, Object>> page = start < all.size()
                    ? all.subList(start, Math.min(all.size(), start + size)) : new ArrayList<>();
            return StandInServer.body(StandInServer.fields(
                    "pages", (all.size() + size - 1) / size,
                    "total", all.size(),
                    "list", page));
        });
        // last: the newest update time the client has seen; count is a top-level field.
        s.route("articles/check", req -> {
            int last = intParam(req, "last");
            int count = 0;
            for (Map<String, Object> a : newestFirst()) {
                if ((int) a.get("updated_at") > last) count++;
            }
            return StandInServer.fields("count", count);
        });
    }
}
