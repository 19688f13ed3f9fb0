/*
 * Each test loads a small 6502 program into RAM through Emulator.run and counts interrupts with a
 * handler at $c100 that raises the 16-bit counter in $FB/$FC. The IRQ tests route the vector at
 * $0314/$0315 to that handler, program CIA 1 timer A, and run 50 frames. The NMI test maps RAM
 * under the kernal so it can write the vector at $FFFA/$FFFB itself. The last test reads a VIC
 * register back.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The CIA and VIC registers as programs in RAM write them. */
class ChipsTest {
  // At $c100: INC $FB, BNE +2, INC $FC, counting interrupts in $FB/$FC.
  static final int[] COUNT={ 0xe6,0xfb,0xd0,0x02,0xe6,0xfc };

  static int count(Emulator e) throws Exception {
    // Low byte plus high byte times 256: for example $05 and $01 give 261.
    return e.peek(0xfb)+(e.peek(0xfc)<<8);
  }

  /** CIA 1 timer A with latch $4025 and its interrupt enabled, then the given code, for 50 frames. */
  static int irqsIn50Frames(int... afterEnabling) throws Exception {
    Emulator e=Emulator.started();
    // After counting, the IRQ handler pops Y, X and A back (PLA TAY, PLA TAX, PLA) before RTI.
    e.poke(0xc100,Emulator.join(COUNT,new int[] { 0x68,0xa8,0x68,0xaa,0x68,0x40 }));
    // The counter is zeroed before any interrupt is enabled.
    e.poke(0xfb,0,0);
    // SEI, $0314/$0315 = $c100, latch $4025, LDA #$81 STA $DC0D
    int[] enable={ 0x78,0xa9,0x00,0x8d,0x14,0x03,0xa9,0xc1,0x8d,0x15,0x03,0xa9,0x25,0x8d,0x04,0xdc,
      0xa9,0x40,0x8d,0x05,0xdc,0xa9,0x81,0x8d,0x0d,0xdc };
    // LDA #$11 STA $DC0E (force load and start) CLI
    int[] start={ 0xa9,0x11,0x8d,0x0e,0xdc,0x58 };
    // Any extra code runs after the interrupt is enabled but before the timer starts, so it can
    // disturb the setup before the first count.
    e.run(50,Emulator.join(enable,afterEnabling,start));
    return count(e);
  }

  @Test
  void cia1TimerAReloadsTheWholeLatch() throws Exception {
    int irqs=irqsIn50Frames();
    // A latch of $4025 is 16421 steps, against 19968 steps a frame, so 50 frames should give about
    // 61 IRQs.
    assertTrue(irqs>=40&&irqs<=80,irqs+" IRQs");
  }

  @Test
  void cia2TimerARaisesNmis() throws Exception {
    Emulator e=Emulator.started();
    // INC leaves A, X and Y alone and RTI restores the status, so this NMI handler needs no pushes
    // or pops.
    e.poke(0xc100,Emulator.join(COUNT,new int[] { 0x40 }));
    e.poke(0xfb,0,0);
    // SEI, $01 = $35 puts RAM under the kernal, $FFFA/$FFFB = $c100, latch $0200, enable,
    // $7F to the timer B latch's high byte $DD07, start
    e.run(10,0x78,0xa9,0x35,0x85,0x01,0xa9,0x00,0x8d,0xfa,0xff,0xa9,0xc1,0x8d,0xfb,0xff,
      0xa9,0x00,0x8d,0x04,0xdd,0xa9,0x02,0x8d,0x05,0xdd,0xa9,0x81,0x8d,0x0d,0xdd,0xa9,0x7f,0x8d,0x07,0xdd,
      0xa9,0x11,0x8d,0x0e,0xdd);
    int nmis=count(e); // an NMI every 513 steps, 19968 steps a frame: about 389
    // The $DD07 write comes after the NMI is enabled, so this count also shows that the write left
    // timer A and its mask alone.
    assertTrue(nmis>=300&&nmis<=480,nmis+" NMIs");
  }

  @Test
  void aTimerBLatchWriteLeavesTheInterruptMask() throws Exception {
    // $7F written to $DC0D would clear every mask bit, but written to the timer B latch it must
    // leave timer A's IRQ enabled, so the count matches the plain run.
    int irqs=irqsIn50Frames(0xa9,0x7f,0x8d,0x07,0xdc); // LDA #$7F STA $DC07
    assertTrue(irqs>=40&&irqs<=80,irqs+" IRQs");
  }

  @Test
  void d016ReadsBackWithItsUnusedBitsSet() throws Exception {
    Emulator e=Emulator.started();
    e.run(1,0xa9,0x08,0x8d,0x16,0xd0,0xad,0x16,0xd0,0x85,0xfb); // LDA #$08 STA $D016 LDA $D016 STA $FB
    // $08 with the unused bits 7 and 6 reading as 1 gives $C8.
    assertEquals(0xc8,e.peek(0xfb));
  }
}
