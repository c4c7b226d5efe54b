/*
 * Part of the stand-in for the library's server (see StandInServer): the paths of one area.
 */
package standin;

final class AppRoutes {
    private AppRoutes() {}

    static void register(StandInServer s) {
    }
}
