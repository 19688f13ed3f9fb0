/*
 * Feeds keys through Emulator.press and reads the echoed text back from screen rows.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Keys go through the keyboard buffer at 198 and 631 to the firmware, which echoes them. */
class TypingTest {
  @Test
  void typedKeysReachTheScreen() throws Exception {
    Emulator e=Emulator.started();
    e.typeLine("HELLO, WORLD 1290");
    e.press(103,'7'); // the numeric keypad's 7 gives the quote mark
    e.frames(1);
    // Row 2 is the line below READY. on row 1.
    assertEquals("HELLO, WORLD 1290",e.row(2));
    assertEquals("\"",e.row(3));
  }

  @Test
  void aKeyPressedWhileTenWaitIsDropped() throws Exception {
    Emulator e=Emulator.started();
    // All eleven keys arrive before any frame runs, so only ten fit and K is lost.
    for(char ch:"ABCDEFGHIJK".toCharArray()) e.press(ch,ch);
    e.frames(2);
    assertEquals("ABCDEFGHIJ",e.row(2));
  }
}
