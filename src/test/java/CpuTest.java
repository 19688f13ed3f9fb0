/*
 * Runs each BIT case through a fresh started instance and reads the status that PHP pushed, after
 * PLA has stored it in $FC.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Instructions run through calculateFrame from a program in RAM. */
class CpuTest {
  @Test
  void bitTakesNAndVFromMemoryAndZFromAAndMemory() throws Exception {
    // memory, A, then the N, V and Z bits of the status that PHP pushes after BIT
    int[][] cases={ { 0x80,0x00,0x80 },{ 0x40,0x01,0x42 },{ 0xc1,0x01,0xc0 } };
    // Zero-page BIT $FB and absolute BIT $00FB read the same byte, so both opcodes share the
    // cases.
    for(int[] bit:new int[][] { { 0x24,0xfb },{ 0x2c,0xfb,0x00 } }) {
      for(int[] c:cases) {
        Emulator e=Emulator.started();
        // LDA #memory STA $FB LDA #a, BIT $FB, PHP PLA STA $FC
        e.run(1,Emulator.join(new int[] { 0xa9,c[0],0x85,0xfb,0xa9,c[1] },bit,new int[] { 0x08,0x68,0x85,0xfc }));
        // The mask $C2 keeps only N, V and Z. For example, memory $40 with A=1 gives V, and A AND
        // memory is 0, so Z is set: $42.
        assertEquals(c[2],e.peek(0xfc)&0xc2,"BIT opcode "+bit[0]+" on "+c[0]+" with A="+c[1]);
      }
    }
  }
}
