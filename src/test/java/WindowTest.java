/*
 * Starts the desktop program once for the whole class through main() and finds its window among
 * Frame.getFrames() by its title. It wraps the emulator component inside that window for
 * reflection access. The tests run against the live emulation thread, so checks on the state it
 * changes poll through Emulator.await. @AfterAll only stops the emulation.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Frame;
import java.awt.Menu;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The desktop program as main() starts it, in stubs/. The window is never closed: that ends the process. */
class WindowTest {
  static Frame frame;
  static Emulator running;

  @BeforeAll
  static void startProgram() throws Exception {
    Comeback64.main(new String[0]);
    Emulator.await(() -> {
      // The window is searched for by polling, so it has time to appear, and the last frame with
      // the title wins.
      for(Frame f:Frame.getFrames()) if(f.getTitle().equals("Comeback 64")) frame=f;
      return frame!=null;
    });
    // The cast needs the emulator to be the window's first component.
    running=new Emulator((Comeback64)frame.getComponent(0));
  }

  @AfterAll
  static void stopEmulation() {
    running.c64.stop();
  }

  @Test
  void startsWithTheFirmwaresBannerOnScreen() throws Exception {
    Menu file=frame.getMenuBar().getMenu(0);
    assertEquals("File",file.getLabel());
    assertEquals("Load PRG...",file.getItem(0).getLabel());

    Emulator.await(() -> running.row(1).equals("READY."));
    // Row 0 holds the firmware's banner once row 1 shows READY.
    assertEquals("STAND-IN FIRMWARE: NO C64 ROMS LOADED",running.row(0));

    // The first cell's glyph, S, in the pixel buffer: colour RAM's colour on the background colour.
    byte[] regs=(byte[])running.get("regs");
    int regsOff=(Integer)running.get("regsOff");
    int[] palette=(int[])running.get("palette");
    // The foreground comes from colour RAM's first cell at regsOff+$800 and the background from
    // register $21. Each is masked to a 0-15 palette index.
    int fg=palette[regs[regsOff+0x800]&0xf],bg=palette[regs[regsOff+0x21]&0xf];
    byte[] glyph=(byte[])running.get("charMem");
    // Screen code 19 is S (19+64, as row() reads it), so its glyph starts at byte 152 of charMem.
    // The pixel buffer is 320 wide, so the cell's rows sit at y*320.
    Emulator.await(() -> {
      int[] pixels=(int[])running.get("pixelBuffer");
      for(int y=0;y<8;y++)
        for(int x=0;x<8;x++)
          if(pixels[y*320+x]!=(((glyph[19*8+y]<<x)&0x80)!=0 ? fg : bg)) return false;
      // fg!=bg stops a cell drawn in one colour from passing.
      return fg!=bg;
    });
  }

  void pressChar(char keyChar) {
    // Each listener gets the event directly with VK_UNDEFINED, so zooming must work from keyChar
    // alone.
    for(KeyListener l:running.c64.getKeyListeners())
      l.keyPressed(new KeyEvent(running.c64,KeyEvent.KEY_PRESSED,0,0,KeyEvent.VK_UNDEFINED,keyChar));
  }

  @Test
  void plusAndMinusZoomDownToOne() throws Exception {
    Emulator.await(() -> running.get("bufferImage")!=null);
    int scale=(Integer)running.get("scale");
    pressChar('+');
    assertEquals(scale+1,running.get("scale"));
    // scale+1 presses of '-' after one '+' would reach 0 without a floor. From 2, for example, '+'
    // gives 3 and three '-' must stop at 1.
    for(int ii=0;ii<=scale;ii++) pressChar('-');
    assertEquals(1,running.get("scale"));
  }

  @Test
  void aDragMovesThePicture() throws Exception {
    Emulator.await(() -> running.get("bufferImage")!=null);
    int left=(Integer)running.get("left"),top=(Integer)running.get("top");
    Comeback64 c=running.c64;
    // A press at (10,10) and a drag to (30,25) should move the picture 20 right and 15 down. The
    // check polls because the offsets are read from the running program.
    c.dispatchEvent(new MouseEvent(c,MouseEvent.MOUSE_PRESSED,0,0,10,10,1,false));
    c.dispatchEvent(new MouseEvent(c,MouseEvent.MOUSE_DRAGGED,0,0,30,25,0,false));
    Emulator.await(() -> (Integer)running.get("left")==left+20&&(Integer)running.get("top")==top+15);
  }
}
