package standin;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: the stand-in servers, then the app's launcher under the host with a media
 * store and a place, for as many seconds as -Dseconds says (30). Each screen reached is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		HubServer server = new HubServer();
		server.warning = System.getProperty("warning");
		Host host = new Host();
		host.media(new File(System.getProperty("media", "src/test/resources/media")));
		host.locate(52.37, 4.89);
		host.launcher();
		host.run(Long.getLong("seconds", 30) * 1000);
		host.close();
		server.stop();
	}
}
