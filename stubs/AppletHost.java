// Stands in for the web browser that hosts Comeback64 as an applet: it passes name=value arguments
// as the applet's parameters, uses this file's folder (stubs/) as code base and document base, and
// serves the one AppletContext call the applet makes, getImage. From the project's root, after the
// build: java -cp target/classes stubs/AppletHost.java scale=2 left=10 top=10
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("removal")
public class AppletHost {
  public static void main(String[] args) throws Exception {
    Map<String,String> params=new HashMap<>();
    for(String arg:args) {
      String[] pair=arg.split("=",2);
      params.put(pair[0],pair.length>1 ? pair[1] : "");
    }
    URL base=new URL(AppletHost.class.getProtectionDomain().getCodeSource().getLocation(),".");

    // One object serves as the applet's stub and as its context.
    Object browser=Proxy.newProxyInstance(AppletHost.class.getClassLoader(),
      new Class<?>[] { AppletStub.class,AppletContext.class },(proxy,method,margs) -> {
        switch(method.getName()) {
        case "getParameter": return params.get(margs[0]);
        case "getCodeBase": case "getDocumentBase": return base;
        case "getAppletContext": return proxy;
        case "getImage": return Toolkit.getDefaultToolkit().getImage((URL)margs[0]);
        case "isActive": return true;
        // Every other call gives null here or does nothing, such as showDocument, showStatus or
        // getAudioClip. A browser would show a page or status text, or load a sound.
        default: return null;
        }
      });

    Comeback64 applet=new Comeback64();
    applet.setStub((AppletStub)browser);
    applet.init();

    // The page gives the picture its scale and offsets, with as much room right of and below it.
    int scale=parse(params.get("scale"));
    if(scale<1||scale>19) scale=1;
    int width=320*scale+2*Math.max(0,parse(params.get("left")));
    int height=200*scale+2*Math.max(0,parse(params.get("top")));
    Frame frame=new Frame("Comeback 64 applet");
    frame.add(applet);
    frame.addNotify();
    Insets insets=frame.getInsets();
    frame.setSize(width+insets.left+insets.right,height+insets.top+insets.bottom);
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent evt) {
        applet.stop();
        System.exit(0);
      }
    });
    frame.setVisible(true);
    applet.start();
  }

  static int parse(String value) {
    try {
      return Integer.parseInt(value);
    }
    catch(Exception e) {
      return 0;
    }
  }
}
