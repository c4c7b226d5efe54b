/*
 * Part of the stand-in for the library's server (see StandInServer): the paths of one area.
 */
package standin;

final class AccountRoutes {
    private AccountRoutes() {}

    static void register(StandInServer s) {
    }
}
