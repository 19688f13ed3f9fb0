/*
 * Builds a Comeback64 the way a browser would, behind an anonymous AppletStub that answers
 * getParameter from a map and gives the working directory as code and document base. It calls
 * init() and wraps the applet in an Emulator so tests can read its private fields. One test checks
 * the scale, left and top parameters. The other runs start(), waits for READY. on row 1, then
 * checks that stop() ends the emulation thread.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The applet's entry points, called as a browser calls them, with stubs/ as code base. */
@SuppressWarnings("removal")
class AppletTest {
  static Emulator applet(Map<String,String> params) throws Exception {
    // new File("") resolves against the working directory, and toURI gives a directory a trailing
    // slash, so URLs resolved against this base land inside that folder.
    URL base=new File("").getAbsoluteFile().toURI().toURL();
    Comeback64 c64=new Comeback64();
    c64.setStub(new AppletStub() {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return base; }
      public URL getCodeBase() { return base; }
      public String getParameter(String name) { return params.get(name); }
      public AppletContext getAppletContext() { return null; }
      public void appletResize(int width,int height) { }
    });
    c64.init();
    return new Emulator(c64);
  }

  @Test
  void initReadsScaleLeftAndTop() throws Exception {
    Emulator e=applet(Map.of("scale","2","left","10","top","5"));
    assertEquals(2,e.get("scale"));
    assertEquals(10,e.get("left"));
    assertEquals(5,e.get("top"));
    // 0 and 20 fall outside the accepted scales and x does not parse, and each of them must still
    // give scale 1.
    for(String scale:new String[] { "0","20","x" })
      assertEquals(1,applet(Map.of("scale",scale)).get("scale"));
  }

  @Test
  void startLoadsTheFirmwareThroughUrlsAndStopEndsTheThread() throws Exception {
    Emulator e=applet(Map.of());
    e.c64.start();
    Emulator.await(() -> e.row(1).equals("READY."));
    // The thread is read before stop(), so the test still holds a reference to join.
    Thread thread=(Thread)e.get("thread");
    e.c64.stop();
    // join waits at most five seconds, and isAlive then tells an ended thread from a wait that
    // timed out.
    thread.join(5000);
    assertFalse(thread.isAlive());
  }
}
