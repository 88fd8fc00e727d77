package standin;

import java.io.File;

import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * Starts the stand-in server (StandInServer) in the test JVM before the first test and stops it
 * after the last one; surefire registers it as a JUnit listener (pom.xml), so every test run,
 * the start command included, has the server up. The folder comes from -Dstandin.dir (its data/
 * sub-folder, emptied at the start, is what tests fill), the keystore and its password from -Dstandin.keystore and
 * -Dstandin.password.
 */
public class StandInListener extends RunListener {
    private final StandInServer server;

    public StandInListener() throws Exception {
        File data = new File(System.getProperty("standin.dir"), "data");
        delete(data);
        server = new StandInServer(data);
        server.start(new File(System.getProperty("standin.keystore")), System.getProperty("standin.password").toCharArray());
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }

    @Override
    public void testRunFinished(Result result) {
        server.stop();
    }
}
