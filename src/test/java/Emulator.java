/*
 * A test harness around a Comeback64 that finds its private fields and methods by name among those
 * Comeback64 itself declares. started() prepares a standalone instance. run, poke and peek then
 * work on the peekMem array, which these helpers treat as RAM. run points curr_loc at a program
 * and advances whole frames on the test thread. row, press and typeLine drive the firmware through
 * the screen and the keyboard. await serves instances whose own thread is running, polling instead
 * of stepping.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Drives a Comeback64 as its own thread does, initialize() and then frames, without the thread,
 * and reaches its private members by reflection. The working directory is stubs/, so roms/ holds
 * the stand-in firmware.
 */
class Emulator {
  final Comeback64 c64;

  Emulator(Comeback64 c64) {
    this.c64=c64;
  }

  /** A standalone instance (its frame is never shown) with the firmware run up to READY. */
  static Emulator started() throws Exception {
    Emulator e=new Emulator(new Comeback64());
    e.set("frame",new Frame());
    // initialize() returns a Boolean, and false fails the test before any frame runs.
    assertTrue((Boolean)e.call("initialize"));
    e.frames(3);
    return e;
  }

  Object get(String name) throws Exception {
    // getDeclaredField sees only fields declared on Comeback64 itself, not inherited ones, and
    // throws NoSuchFieldException for any other name.
    Field f=Comeback64.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(c64);
  }

  void set(String name,Object value) throws Exception {
    Field f=Comeback64.class.getDeclaredField(name);
    f.setAccessible(true);
    f.set(c64,value);
  }

  Object call(String name,Object... args) throws Exception {
    // A method matches on name and argument count only, and the first declared match wins. Boxed
    // arguments such as Integer are unwrapped by invoke for int parameters.
    for(Method m:Comeback64.class.getDeclaredMethods()) {
      if(m.getName().equals(name)&&m.getParameterCount()==args.length) {
        m.setAccessible(true);
        return m.invoke(c64,args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  void frames(int count) throws Exception {
    // calculateFrame gets one less than the frame count, so frames(3) passes 2.
    call("calculateFrame",count-1);
  }

  byte[] mem() throws Exception {
    return (byte[])get("peekMem");
  }

  int peek(int address) throws Exception {
    // &0xff turns Java's signed byte into 0-255, so a stored $C8 reads 200, not -56.
    return mem()[address]&0xff;
  }

  /** Screen row 0-24 as text: screen codes 1-26 read as A-Z, trailing spaces cut. */
  String row(int row) throws Exception {
    StringBuilder sb=new StringBuilder();
    for(int ii=0;ii<40;ii++) {
      // Screen memory starts at 1024 ($0400) with 40 cells a row, so row 1, column 0 is 1064.
      int code=peek(1024+row*40+ii);
      // Codes below 32 get 64 added, so 1 reads as 'A' and 0 as '@'. Codes of 32 and up, such as
      // space and digits, pass through unchanged.
      sb.append((char)(code<32 ? code+64 : code));
    }
    return sb.toString().stripTrailing();
  }

  void press(int keyCode,char keyChar) {
    c64.keyPressed(new KeyEvent(c64,KeyEvent.KEY_PRESSED,0,0,keyCode,keyChar));
  }

  /** Types text whose characters are their own key codes (A-Z, 0-9, space, comma), then Enter. */
  void typeLine(String text) throws Exception {
    for(char ch:(text+"\n").toCharArray()) {
      press(ch,ch);
      // One frame per key lets the firmware take each key from the buffer before the next arrives,
      // so a long line never overfills it.
      frames(1);
    }
    // Two more frames give the firmware time to act on Enter before the caller reads the screen.
    frames(2);
  }

  /** Writes bytes into RAM at address. */
  void poke(int address,int... bytes) throws Exception {
    for(int ii=0;ii<bytes.length;ii++) mem()[address+ii]=(byte)bytes[ii];
  }

  /** Joins pieces of machine code into one. */
  static int[] join(int[]... pieces) {
    return Stream.of(pieces).flatMapToInt(IntStream::of).toArray();
  }

  /** Runs a program at $c000, which ends in a jump to itself, for the given number of frames. */
  void run(int frames,int... program) throws Exception {
    poke(0xc000,program);
    int end=0xc000+program.length;
    // Appends JMP to its own address. For example, a 10-byte program gets $4C $0A $C0 at $C00A, so
    // the CPU spins there instead of running into whatever follows.
    poke(end,0x4c,end&0xff,end>>8);
    set("curr_loc",0xc000);
    set("skip_cycles",0);
    frames(frames);
  }

  interface Check {
    boolean holds() throws Exception;
  }

  /** Waits up to ten seconds for a running emulator to make the check hold. */
  static void await(Check check) throws Exception {
    // 200 polls 50 ms apart make the ten seconds. The check is run once more after the loop, so a
    // timeout fails as an assertion.
    for(int ii=0;ii<200&&!check.holds();ii++) Thread.sleep(50);
    assertTrue(check.holds());
  }
}
