/*
 * The program's start under the stand-in host (see Host): runs the stand-in cloud server, starts
 * the app from its manifest (GtoApplication, then the launcher activity), lets it run, then prints
 * the foreground activity and the texts on its screen and writes target/start.png. A user's taps
 * may be given, in order, as the texts of what to tap: -Dgto.start.tap=OK,...
 * Run: mvn -B test -Dtest=ProgramStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin.host;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStart {
    @Test
    public void start() throws Exception {
        CloudServer server = CloudServer.launch();
        try {
            long millis = Long.getLong("gto.start.millis", 5000);
            Host host = Host.start().run(millis);
            for (String text : System.getProperty("gto.start.tap", "").split(",")) {
                if (!text.isEmpty()) {
                    host.tap(text).run(millis);
                }
            }
            System.out.println("Foreground: " + host.foreground().getClass().getName());
            System.out.println("Screen:\n" + host.screenText());
            File png = new File("target/start.png");
            host.screenshot(png);
            System.out.println("Window written to " + png.getAbsolutePath());
        } finally {
            server.shutdown();
        }
    }
}
