package standin;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** The stand-in server, started for the app before a test class and stopped after it. */
public abstract class WithServer {
    protected static StandInServer server;

    /**
     * Runs once before each subclass's tests; they all share this one server.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.startForApp();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }
}
