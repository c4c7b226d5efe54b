/*
 * Part of the stand-in for the library's server (see StandInServer): the paths of one area, the
 * shop: shop/ano hands out an anonymous shop identity (id and token) for a group and package and
 * keeps the identities it has handed out.
 */
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class BusinessRoutes {
    private BusinessRoutes() {}

    static void register(StandInServer s) {
        Map<Integer, String> anonymous = new ConcurrentHashMap<>();
        s.route("shop/ano", req -> {
            if (req.get("gid").isEmpty() || req.get("pkg").isEmpty()) throw new StandInServer.Fail(400, "gid and pkg are required");
            synchronized (anonymous) {
                int id = anonymous.size() + 1;
                String token = UUID.randomUUID().toString();
                anonymous.put(id, token);
                return StandInServer.body(StandInServer.fields("id", id, "token", token));
            }
        });
    }
}
