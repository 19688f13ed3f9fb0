/*
 * Writes a small PRG into a JUnit temporary folder and calls loadPRG on a started instance. It
 * checks where the bytes land, the kernalPaged flag, the end pointer at 45/46, and that SYS prints
 * through CHROUT. A second test checks that a missing file leaves every byte of memory as it was.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** File > Load PRG...: the run loop hands the chosen file's path to loadPRG. */
class LoadPrgTest {
  @TempDir
  Path dir;

  @Test
  void aLoadedProgramRunsThroughSys() throws Exception {
    // Load address $c000, then LDA #'H' JSR $FFD2 LDA #'I' JSR $FFD2 RTS, ending at $c00b.
    Path prg=Files.write(dir.resolve("hi.prg"),new byte[] { 0x00,(byte)0xc0,
      (byte)0xa9,0x48,0x20,(byte)0xd2,(byte)0xff,(byte)0xa9,0x49,0x20,(byte)0xd2,(byte)0xff,0x60 });
    Emulator e=Emulator.started();
    e.call("loadPRG",prg.toString());

    assertEquals(0xa9,e.peek(0xc000));
    assertEquals(0x60,e.peek(0xc00a));
    assertTrue((Boolean)e.get("kernalPaged"));
    assertEquals(0x4c,e.peek(0xffd2)); // the firmware's CHROUT jump is back in
    // 45/46 hold the end address, low byte first: $0B + $C0*256 = $C00B, one past the last loaded
    // byte.
    assertEquals(0xc00b,e.peek(45)+(e.peek(46)<<8));

    // 49152 is $c000, the load address.
    e.typeLine("SYS 49152");
    // Row 2 holds the typed command, so the output and READY. follow on rows 3 and 4.
    assertEquals("HI",e.row(3));
    assertEquals("READY.",e.row(4));
  }

  @Test
  void aMissingFileChangesNothing() throws Exception {
    Emulator e=Emulator.started();
    // clone keeps a copy, since mem() hands back the live array that loadPRG would change.
    byte[] before=e.mem().clone();
    e.call("loadPRG",dir.resolve("missing.prg").toString());
    assertArrayEquals(before,e.mem());
  }
}
