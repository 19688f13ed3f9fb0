/*
 * Emulates an 8-bit home computer inside an AWT component that runs either as a browser applet or,
 * through main, in its own frame. A background thread loads three ROM images once. It then calls
 * calculateFrame over and over. calculateFrame interprets a 6502-style instruction set against a
 * 64 KB array, moves the VIC raster and CIA timers, raises interrupts and renders the 40x25 text
 * screen into a pixel buffer that the thread draws, scaled and offset. AWT event handlers talk to
 * that thread only through fields: a concurrent queue of typed keys, a load-dialog flag, drag
 * coordinates, scale and a border-redraw flag. The File menu flag makes the thread open a dialog
 * and load a PRG image between frames.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One instance is the whole machine. It is the visible component, the window and input listener,
 * and the Runnable for the emulation thread, and every CPU, memory and chip value is an instance
 * field.
 */
public class Comeback64 extends Applet implements WindowListener,Runnable,
						  ImageObserver,MouseListener,MouseMotionListener,
						  KeyListener,ActionListener {

  /**
   * Standalone entry: the frame it builds is what later makes openInputStream read local files and
   * run() skip the logo. main never calls init(), so scale, left and top keep their defaults of 1,
   * 0 and 0 here.
   */
  public static void main(String args[]) {
    Comeback64 comeback64 = new Comeback64();

    comeback64.frame = new Frame("Comeback 64");
    comeback64.frame.addWindowListener(comeback64);
    MenuBar menubar = new MenuBar();
    comeback64.frame.setMenuBar(menubar);
    Menu filemenu = new Menu("File");
    menubar.add(filemenu);
    // The listener sits on the whole menu. actionPerformed only sets a flag, so the single item
    // "Load PRG..." is all it has to tell apart.
    filemenu.addActionListener(comeback64);
    filemenu.add("Load PRG...");

    comeback64.frame.add(comeback64);
    // pack() sizes the frame from getPreferredSize, that is one unscaled 320x200 screen plus the
    // frame's insets.
    comeback64.frame.pack();

    // Showing the window fires windowOpened, and that is what starts the emulation thread in
    // standalone mode.
    comeback64.frame.show();
  }

  private Frame frame;

  /**
   * Sixteen ARGB colors indexed by the 4-bit color numbers taken from color RAM and the background
   * register. putCBMChar indexes it directly, so every color it receives must already lie in
   * 0..15.
   */
  private final int[] palette = new int[] {
    0xff000000,
    0xffffffff,
    0xffad524a,
    0xff73f7f7,
    0xffbd6bbd,
    0xff73e773,
    0xff4242c6,
    0xffffff7b,
    0xffc88e2f,
    0xff846339,
    0xffff9c9c,
    0xff7b7b7b,
    0xff949494,
    0xffa5ffa5,
    0xff9c9cf7,
    0xffcecece
  };

  public Dimension getPreferredSize() {
    return new Dimension(320,200);
  }

  /**
   * Called by AWT for exposes and resizes. It blanks the whole area and, once the ROMs are loaded,
   * draws the last finished buffer at the current offset and scale. Per-frame drawing does not
   * come through here; the emulation thread draws through getGraphics.
   */
  public void paint(Graphics g) {
    g.setColor(Color.black);
    g.fillRect(0,0,getSize().width,getSize().height);

    if(initialized) {
      g.drawImage(bufferImage,left,top,320*scale,200*scale,this);
    }
  }

  public void repaint(Graphics g) {
  }

  /**
   * Stops further notifications only when the flags are exactly ALLBITS. Any other combination,
   * including ALLBITS together with other bits, keeps updates coming.
   */
  public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
    if(flags == ImageObserver.ALLBITS) return false;
    return true;
  }

  private Thread thread;
  private boolean initialized=false;
  /**
   * One int per pixel, 320x200, row-major with a stride of 320. The MemoryImageSource created in
   * run() reads this array, and putCBMChar writes into it.
   */
  private int pixelBuffer[]=new int[64000];

  private Image bufferImage;
  /**
   * These drag fields are written by mouse handlers on the AWT thread and read by the emulation
   * loop, which applies the pending move once per frame.
   */
  private boolean bufferDragged=false;
  private int dragOriginX,dragOriginY,dragCurrentX,dragCurrentY;
  private int scale=1;
  private int left,top;
  /**
   * Starts true so the first painted frame blanks everything around the screen rectangle. Later it
   * is set again whenever the offset or a smaller scale leaves stale pixels behind.
   */
  private boolean drawBorders=true;

  /**
   * Set by the menu action and cleared by the emulation thread, so the file dialog opens between
   * frames and never in the middle of an instruction.
   */
  private boolean loadDialog=false;
  // Keys wait here until the emulation thread puts them into the keyboard queue.
  private Queue<Byte> typedKeys=new ConcurrentLinkedQueue<Byte>();

  /**
   * Taking focus on activation keeps key events going to this component, because keyPressed is the
   * only path into the emulated keyboard queue.
   */
  public void windowActivated(WindowEvent evt) {
    requestFocus();
  }

  /**
   * windowClosing disposes the frame, and disposal fires windowClosed, which ends the JVM. That
   * order is why closing the window exits the program.
   */
  public void windowClosed(WindowEvent evt) {
    System.exit(0);
  }

  public void windowClosing(WindowEvent evt) {
    frame.dispose();
  }

  public void windowDeactivated(WindowEvent evt) {
  }

  public void windowDeiconified(WindowEvent evt) {
  }

  public void windowIconified(WindowEvent evt) {
  }

  /**
   * In standalone mode this is the only caller of start(). In a browser the applet runtime calls
   * start() itself.
   */
  public void windowOpened(WindowEvent evt) {
    start();
  }

  /**
   * Reads the optional applet parameters. A missing parameter gives null, and Integer.parseInt
   * then throws, which the empty catch turns into keeping the default. scale is accepted only in
   * 1..19, while left and top take any integer, including negative ones.
   */
  public void init() {
    try {
      int parsedScale=Integer.parseInt(getParameter("scale"));

      if((parsedScale>0)&&(parsedScale<20)) {
	scale=parsedScale;
      }
    }
    catch(Exception e) {
    }

    try {
      left=Integer.parseInt(getParameter("left"));
    }
    catch(Exception e) {
    }

    try {
      top=Integer.parseInt(getParameter("top"));
    }
    catch(Exception e) {
    }
  }

  /**
   * Each call makes a new thread. Because run() checks initialized, a thread started again after
   * stop() skips ROM loading and goes on from the machine state held in the fields.
   */
  public void start() {
    thread=new Thread(this);
    thread.start();
  }

  public void stop() {
    thread.stop();
  }

  /**
   * The one-time setup runs only while initialized is false. After it, the loop emulates and draws
   * without sleeping, so speed depends only on the host. The thread leaves when setup fails or
   * when it is interrupted during the logo wait.
   */
  public void run() {
    try {

      if(!initialized) {

	// The logo shows only in applet mode, where frame is null. MediaTracker blocks until logo.gif
	// is fully loaded so drawImage has pixels to paint, and the two-second sleep keeps it on
	// screen.
	if(frame==null) {
	  Graphics g=getGraphics();
	  if(g!=null) {
	    // draw logo
	    MediaTracker mt=new MediaTracker(this);
	    Image logo=getImage(getCodeBase(),"logo.gif");
	    mt.addImage(logo,0);
	    mt.waitForAll();
	    g.drawImage(logo,0,0,this);
	    Thread.sleep(2000);
	  }
	}

	requestFocus();
	// Listeners are added inside the one-time block, so a thread restarted after a successful
	// setup does not register them a second time.
	addMouseListener(this);
	addMouseMotionListener(this);
	addKeyListener(this);

	// The image takes its pixels from pixelBuffer (width 320, height 200, offset 0, scan 320). It
	// only picks up later writes to the array when it is flushed before drawing.
	bufferImage=createImage(new MemoryImageSource(320,200,pixelBuffer,0,320));

	// load roms and initialize comeback64...
	if(!initialize()) return;

	// Set only after initialize() succeeds. paint() checks it, so the buffer image is never drawn
	// before the ROMs and memory are ready.
	initialized=true;
      }

      while(true) {
	// The dialog opens on the emulation thread. FileDialog is modal, so show() blocks and
	// emulation pauses until it closes. getFile() is null on cancel, and then nothing is loaded.
	if(loadDialog) {
	  // display load file dialog
	  loadDialog=false;
	  FileDialog fd = new FileDialog(frame);
	  fd.show();
	  String filename=fd.getFile();
	  if(filename!=null) {
	    loadPRG(fd.getDirectory()+filename);
	  }
	}

	// animate frame
	calculateFrame(9);

	// paint screen
	Graphics g=getGraphics();
	// getGraphics() is null while the component is not displayable. The frame is then simply not
	// drawn, but emulation has already advanced.
	if(g!=null) {
	  // Discards the image's cached pixels so this draw reads what calculateFrame just wrote into
	  // pixelBuffer.
	  bufferImage.flush();
	  if(scale==1) g.drawImage(bufferImage,left,top,this);
	  else g.drawImage(bufferImage,left,top,320*scale,200*scale,this);

	  // Applies the accumulated drag on this thread and moves the origin up to the current point,
	  // so the next drag event adds only new movement. Example: press at (10,10) and drag to
	  // (15,12): left += 5, top += 2 and the origin becomes (15,12). A further drag to (20,12)
	  // adds 5 more to left.
	  if(bufferDragged) {
	    bufferDragged=false;
	    left+=(dragCurrentX-dragOriginX); dragOriginX=dragCurrentX;
	    top+=(dragCurrentY-dragOriginY); dragOriginY=dragCurrentY;
	    drawBorders=true;
	  }

	  // Fills only the four strips outside the screen rectangle, and only when asked. Example:
	  // scale 2 with left 10 gives right = 650, so a 700-pixel-wide component gets a black strip
	  // from x 650 to 700.
	  if(drawBorders) {
	    drawBorders=false;
	    Dimension d=getSize();
	    int width=d.width;
	    int height=d.height;
	    int right=left+scale*320;
	    int bottom=top+scale*200;
	    g.setColor(Color.black);
	    if(left>0) g.fillRect(0,0,left,height);
	    if(top>0) g.fillRect(0,0,width,top);
	    if(right<width) g.fillRect(right,0,width-right,height);
	    if(bottom<height) g.fillRect(0,bottom,width,height-bottom);
	  }

	}
      }
    }
    catch(InterruptedException e) {
      // In the shown code only the logo wait and sleep throw this. Disposing the frame, when there
      // is one, leads through windowClosed to System.exit.
      System.out.println("ERROR. Main thread interrupted.");
      if(frame!=null) frame.dispose();
      return;
    }
  }

  /**
   * Records where a drag starts. Focus is requested here too, so clicking the screen brings back
   * keyboard input.
   */
  public void mousePressed(MouseEvent evt) {
    requestFocus();
    dragOriginX=evt.getX();
    dragOriginY=evt.getY();
  }

  /**
   * Only stores the latest point. Several drag events between two frames merge into one move when
   * run() next applies them.
   */
  public void mouseDragged(MouseEvent evt) {
    dragCurrentX=evt.getX();
    dragCurrentY=evt.getY();
    bufferDragged=true;
  }

  public void mouseReleased(MouseEvent evt) {
  }

  public void mouseClicked(MouseEvent evt) {
  }

  public void mouseEntered(MouseEvent evt) {
  }

  public void mouseExited(MouseEvent evt) {
  }

  public void mouseMoved(MouseEvent evt) {
  }

  /**
   * '+' and '-' change the zoom and are not passed on. '-' at scale 1 falls through to the key
   * mapping, where its key code matches no case and is dropped. Every other key becomes at most
   * one byte in typedKeys, and the limit of 10 counts bytes already in emulated memory plus bytes
   * still waiting.
   */
  public void keyPressed(KeyEvent evt) {
    switch(evt.getKeyChar()) {
    case '+':
      scale++;
      return;
    case '-':
      if(scale!=1) {
	scale--;
	drawBorders=true;
	return;
      }
      break;
    default: break;
    }

    int queueSize=peekMem[198]+typedKeys.size(); // keyboard queue size, with keys not yet stored
    if(queueSize>=10) return; // keyboard queue full

    int keycode=evt.getKeyCode();

    int peekCode;

    // Java's VK_A..VK_Z are 65..90 and VK_0..VK_9 are 48..57, the same as the ASCII codes of
    // 'A'..'Z' and '0'..'9'. So both ranges pass through unchanged. Example: VK_C (67) gives 67.
    if((keycode>=KeyEvent.VK_A)&&(keycode<=KeyEvent.VK_Z)) { // letters
      peekCode=65+keycode-KeyEvent.VK_A;
    }
    else if((keycode>=KeyEvent.VK_0)&&(keycode<=KeyEvent.VK_9)) { // numbers
    peekCode=keycode;
    }
    else switch(keycode) { //special keys
    // Only these four extra keys are mapped. NUMPAD7 gives the double-quote code 34, and any key
    // with no case here returns without queueing anything.
    case KeyEvent.VK_NUMPAD7: peekCode='"'; break;
    case KeyEvent.VK_ENTER: peekCode=13; break;
    case KeyEvent.VK_SPACE: peekCode=32; break;
    case KeyEvent.VK_COMMA: peekCode=44; break;
    default: return;
    }

    // Every mapped value is below 128, so the byte cast keeps it unchanged.
    typedKeys.add((byte)peekCode); // calculateFrame stores it in the queue
  }

  public void keyReleased(KeyEvent evt) {
    switch(evt.getKeyCode()) {
    default: return;
    }
  }

  public void keyTyped(KeyEvent evt) {
  }

  public void actionPerformed(ActionEvent evt) {
    loadDialog=true;
  }

  /**
   * The caller must close the returned stream. With a frame the path is a local file. In an applet
   * it is resolved as a URL relative to the code base, so "roms/basic.rom" is fetched from beside
   * the applet classes.
   */
  private final InputStream openInputStream(String pathname) throws Exception {
    InputStream bis;

    FileInputStream fis; /*non-applet part*/
    if(frame!=null) {
      fis=new FileInputStream(new File(pathname));
      bis=new BufferedInputStream(fis);
    }
    else {
      URL url=new URL(getCodeBase(),pathname);
      bis=new BufferedInputStream(url.openStream());
    }

    return bis;
  }

  /**
   * Makes one read call, whose count may be smaller than length and is -1 when the stream is
   * empty. Callers compare the returned count themselves.
   */
  private final int readFile(String pathname,byte[] buf,int ofs,int length) throws Exception {
    InputStream in=openInputStream(pathname);
    int bytesRead=in.read(buf,ofs,length);
    in.close();

    return bytesRead;
  }

  private final void loadROM(String romName, byte[] buf) throws Exception {
    // A ROM must fill its buffer in that single read: 8192 bytes for basic and kernal and 4096 for
    // char. Any other count becomes an exception, which initialize() reports as a load failure.
    int bytesRead=readFile("roms/"+romName+".rom",buf,0,buf.length);

    if(bytesRead!=buf.length) throw new Exception();
  }

  private final void loadPRG(String prgName) {
    // The paging state is saved first so the same swaps can be repeated afterwards. Each swap is a
    // toggle, so calling it twice puts things back. Hardware and char share 0xd000, which is why
    // only one of them is ever swapped.
    boolean sbp=basicPaged,skp=kernalPaged,shp=hardwarePaged,scp=charPaged;
    if(sbp) swapBasic(); if(skp) swapKernal();
    if(shp) swapHardware(); else if(scp) swapChar();

    int loadAddress,ptr=0;
    try {
      InputStream in=openInputStream(prgName);
      // PRG layout: a little-endian load address followed by the data. Example: header bytes 0x01
      // 0x08 give loadAddress 0x0801, and the data goes straight into peekMem, which holds plain
      // RAM at this point.
      loadAddress=in.read()&0xff;
      loadAddress+=(in.read()&0xff)<<8;
      // ptr becomes the address just past the last byte copied in this one read. If the file has
      // no data after the header, read returns -1 and ptr ends one below loadAddress.
      ptr=loadAddress+in.read(peekMem,loadAddress,65536-loadAddress);
      in.close();
    }
    catch(Exception e) {
      // Any failure, such as a missing file or a bad path, leaves -1 here so the memory pointers
      // below are left alone. The paging is restored either way.
      loadAddress=-1;
    }

    if(sbp) swapBasic(); if(skp) swapKernal();
    if(shp) swapHardware(); else if(scp) swapChar();

    // The three address pairs all get values built from ptr, which marks the end of the loaded
    // data.
    if(loadAddress>=0) {
      // ptr is the end of the loaded data. Example: 31 bytes loaded at 0x0801 give ptr 0x0820, so
      // 45/46 = 20/08, 47 = 21 and 49 = 22. All three high bytes are the same.
      peekMem[46]=peekMem[48]=peekMem[50]=(byte)(ptr>>8);
      peekMem[45]=(byte)ptr;
      peekMem[47]=(byte)(ptr+1);
      peekMem[49]=(byte)(ptr+2);
    }
  }

  // Comeback64
  // -------

  boolean irq=false,nmi=false;
  /**
   * skip_cycles counts idle steps still owed by the last instruction. curr_loc is the program
   * counter. vic_rasirq starts at 0xffff, which no raster line (0..311) matches, so there is no
   * raster interrupt until register 0x11 or 0x12 is written.
   */
  int skip_cycles,curr_loc,vic_rasirq=0xffff;
  /**
   * stack_ptr starts at -1, that is 0xff, the top of page 1. cpuport holds the last value the CPU
   * wrote to address 1.
   */
  byte a_reg,x_reg,y_reg,stack_ptr=-1,cpuport;

  /**
   * The enable flags say which CIA timers count. The vic_ flags are decoded from writes to VIC
   * registers 0x11 and 0x16.
   */
  boolean enable1a,enable1b,enable2a,enable2b,vic_den,vic_ecm,vic_bmm,
    vic_mcm,vic_rsel,vic_csel;

  /**
   * Derived from register 0x18 writes: vic_vm is bits 4-7 times 1024 and vic_cb is bits 1-3 times
   * 2048.
   */
  int vic_vm,vic_cb;

  byte vic_yscrl,vic_xscrl,vic_ec,vic_b0c,vic_b1c,vic_b2c,vic_b3c;

  /**
   * vic_bank is set from CIA 2 port A in 16 KB steps. vic_y is declared here only.
   */
  int vic_y,vic_bank;

  /**
   * The counters hold full 16-bit values and the latches keep the reload values written through
   * registers 4-7 of each CIA. icr1set and icr2set hold the interrupt mask bits set through
   * register 0x0d.
   */
  int t1a,t1b,t2a,t2b;
  byte icr1set,icr2set;
  int latch1a,latch1b,latch2a,latch2b;

  private boolean initialize() {
    try {
      loadROM("basic",basicMem);
      loadROM("kernal",kernalMem);
      loadROM("char",charMem);
    }
    catch(Exception e) {
      System.out.println("ERROR. Couldn't load rom files.");
      return false;
    }

    // Reads the reset vector from the kernal image before any paging, at offset 0xfffc-0xe000 =
    // 0x1ffc. The &0xff and &0xff00 masks undo Java's sign extension of bytes. Example: low 0x34
    // and high 0x12 give 0x1234.
    curr_loc=(kernalMem[0xfffc-0xe000]&0xff)+((kernalMem[0xfffd-0xe000]<<8)&0xff00); // powerup

    // Must come after the vector read, because clearMem ends by swapping the kernal image into
    // peekMem and RAM into kernalMem.
    clearMem();

    return true;
  }

  private final void clearMem() {
    if(basicPaged) swapBasic();
    if(kernalPaged) swapKernal();
    if(charPaged) swapChar();
    if(hardwarePaged) swapHardware();
    // Swapping everything out first means this fill writes RAM and leaves the ROM arrays
    // untouched. Bit 7 of the address picks the byte, so the pattern alternates in blocks of 128:
    // 0x99 for 0x00-0x7f, 0x66 for 0x80-0xff, and so on.
    for(int ii=0;ii<0xffff;ii++) { // loop to simulate memory initialization
      if((ii&0x80)==0) peekMem[ii]=(byte)0x99;
      else peekMem[ii]=0x66;
    }
    for(int ii=0;ii<0x2f;ii++) vicRegs[ii]=0; // clear VIC registers
    // Sets the data direction value at address 0 and the port value at address 1 directly, without
    // the banking logic of the write path. clearMem's own swaps set up the matching banks.
    peekMem[0]=0x2f; peekMem[1]=0x37; // b6510 initialization
    vic_den=false; enable2b=false; enable2a=false; enable1b=false;
    enable1a=false; vic_b0c=0; vic_ec=0;

    // hardwareMem is built as the I/O page image before it is paged in: register 0x19 starts at
    // 0x06, and the ranges outside the used VIC, SID and color RAM areas read as 0xff.
    for(int ii=0;ii<4096;ii++) hardwareMem[ii]=0;  // clear hardware buffer
    hardwareMem[0x19]=0x6;
    for(int ii=0x2f;ii<0x400;ii++) hardwareMem[ii]=(byte)255;
    for(int ii=0x41d;ii<0x800;ii++) hardwareMem[ii]=(byte)255;
    for(int ii=0xbe8;ii<0xc00;ii++) hardwareMem[ii]=(byte)255;
    for(int ii=0xe00;ii<0xfa0;ii++) hardwareMem[ii]=(byte)255;

    // After this, basic, kernal and the hardware image sit in peekMem, the arrays hold the RAM
    // they hide, and regs points at peekMem with offset 0xd000.
    swapBasic(); swapKernal(); swapHardware();
  }

  private final void calculateFrame(int frameTime) {
    byte tmp;
    boolean tmpCarry;
    int addr,ptr;

    // Typed keys enter the keyboard queue on this thread, between instructions.
    for(Byte key;(peekMem[198]<10)&&((key=typedKeys.poll())!=null);peekMem[198]++)
      peekMem[631+peekMem[198]]=key;

    // Runs frameTime + 1 raster frames, then draws the screen once. Example: calculateFrame(9)
    // emulates 10 frames per displayed picture.
    while(frameTime-->=0) {
      int cycle_count=506;
      int line=-1;
      regs[regsOff+0x11]&=0x7f;

      while(true) {
	// Each step adds 8, so a line covers the steps at 0, 8, ... 504, which is 64 steps. A frame is
	// 312 lines, numbered 0..311.
	cycle_count+=8;

	if(cycle_count>=506) { // new line
	  cycle_count=0; line++;
	  if(line==312) break;
	  if(line==256) regs[regsOff+0x11]|=0x80;
	  regs[regsOff+0x12]=(byte)line;

	  // On a compare match the latch bit 0 of 0x19 is always set. Only when the enable bit 0 of
	  // 0x1a is set does irq go up and bit 7 get marked.
	  if(line==vic_rasirq) { // raster interrupt
	    if((vicRegs[0x1a]&0x1)!=0) {
	      irq=true;
	      vicRegs[0x19]|=0x81;
	    }
	    else vicRegs[0x19]|=0x01;

	    // make sure other interrupts are set as well
	    regs[regsOff+0x19]=vicRegs[0x19]|=0x06;
	  }
	}

	// While steps are owed, the CPU does nothing this step. The timer code after this block still
	// runs, so timers keep counting during long instructions.
	if(skip_cycles>0) skip_cycles--;
	else {

	//
	// interrupt simulation
	//
	boolean blocked=false;

	if(irq) { // IRQ
	  irq=false;

	  // The return address is pushed high byte first, then the flags with bit 4 cleared.
	  // stack_ptr&0xff keeps every stack index inside 0x100-0x1ff when the byte wraps.
	  if(!int_flag) {
	    // push state onto stack and set IRQ vector (only if IRQ's are allowed)
	    peekMem[0x100+(stack_ptr&0xff)]=(byte)(curr_loc>>8); stack_ptr--;
	    peekMem[0x100+(stack_ptr&0xff)]=(byte)curr_loc; stack_ptr--;
	    peekMem[0x100+(stack_ptr&0xff)]=(byte)(get_flags()&0xef); stack_ptr--;

	    // Reads the vector straight from peekMem, which holds the kernal image at 0xfffe while
	    // kernalPaged is true.
	    curr_loc=(peekMem[0xfffe]&0xff)+((peekMem[0xffff]<<8)&0xff00);
	    int_flag=true;
	  }
	  else blocked=true;
	}

	// An NMI pushes the flags with bit 4 as get_flags gives it, jumps through 0xfffa, and leaves
	// int_flag as it is.
	if(nmi && !blocked) { // NMI
	  nmi=false;

	  peekMem[0x100+(stack_ptr&0xff)]=(byte)(curr_loc>>8); stack_ptr--;
	  peekMem[0x100+(stack_ptr&0xff)]=(byte)curr_loc; stack_ptr--;
	  peekMem[0x100+(stack_ptr&0xff)]=get_flags(); stack_ptr--;

	  curr_loc=(peekMem[0xfffa]&0xff)+((peekMem[0xfffb]<<8)&0xff00);
	}

	// Reads go straight to peekMem with no side effects. Instructions that write only set mem_loc
	// and mem_val, and the shared write path after the switch applies banking and I/O effects. -1
	// means no write.
	int mem_loc=-1; byte mem_val=0;

	//
	// opcode execution
	//
	switch (peekMem[curr_loc++]&0xff) {
      // curr_loc already points past the opcode, so the pushed return address curr_loc+1 also
      // skips the byte after BRK.
      case 0x00:
      peekMem[0x100+(stack_ptr&0xff)]=(byte)((curr_loc+1)>>8); stack_ptr--;
      peekMem[0x100+(stack_ptr&0xff)]=(byte)(curr_loc+1); stack_ptr--;
      peekMem[0x100+(stack_ptr&0xff)]=get_flags(); stack_ptr--;
      int_flag=true;
      curr_loc=(peekMem[0xfffe]&0xff)+((peekMem[0xffff]<<8)&0xff00);
      skip_cycles=5; break;
      // Indexed-indirect addressing: (operand + X) & 0xff picks a pointer in page zero, whose two
      // bytes give the address. Example: operand 0x10 and X 0x05 read the pointer from 0x15 and
      // 0x16.
      case 0x01: ptr=(peekMem[curr_loc++]+x_reg)&0xff; addr=(peekMem[ptr]&0xff)+((peekMem[ptr+1]<<8)&0xff00); a_reg|=peekMem[addr]; neg_zero_flags=a_reg; skip_cycles=4; break;
      // These opcodes only skip their one operand byte. The three-byte group below skips two. Any
      // opcode with no case falls to default and only uses up its opcode fetch.
      case 0x04: case 0x14: case 0x34: case 0x44: case 0x54: case 0x64: case 0x74:
      case 0x80: case 0x82: case 0x89: case 0xc2: case 0xd4: case 0xe2: case 0xf4: curr_loc++; break;
      case 0x05: a_reg|=peekMem[peekMem[curr_loc++]&0xff]; neg_zero_flags=a_reg; skip_cycles=1; break;
      // Carry takes the old bit 7, tested as tmp < 0. The shifted byte goes out through mem_loc,
      // so a shift on a register address gets its write effects.
      case 0x06: addr=peekMem[curr_loc++]&0xff; tmp=peekMem[addr]; carry_flag=tmp<0; tmp<<=1; mem_loc=addr; mem_val=tmp; neg_zero_flags=tmp; skip_cycles=3; break;
      case 0x08: peekMem[0x100+(stack_ptr&0xff)]=get_flags(); stack_ptr--; skip_cycles=1; break;
      case 0x09: a_reg|=peekMem[curr_loc++]; neg_zero_flags=a_reg; break;
      case 0x0a: carry_flag=a_reg<0; a_reg<<=1; neg_zero_flags=a_reg; break;
      case 0x0b: tmp=peekMem[curr_loc++]; if(tmp<0) carry_flag=true; a_reg|=(byte)(tmp<<1); neg_zero_flags=a_reg; skip_cycles=3; break;
      case 0x0c: case 0x1c: case 0x3c: case 0x5c: case 0x7c: case 0xdc: case 0xfc: curr_loc+=2; break;
      // The two curr_loc++ reads depend on Java's left-to-right evaluation: the first fetches the
      // low byte and the second the high byte.
      case 0x0d: a_reg|=peekMem[(peekMem[curr_loc++]&0xff)+((peekMem[curr_loc++]<<8)&0xff00)]; neg_zero_flags=a_reg; skip_cycles=2; break;
      case 0x0e: addr=(peekMem[curr_loc++]&0xff)+((peekMem[curr_loc++]<<8)&0xff00); tmp=peekMem[addr]; carry_flag=tmp<0; tmp<<=1; mem_loc=addr; mem_val=tmp; neg_zero_flags=tmp; skip_cycles=4; break;
      // The branch offset is a signed Java byte added while curr_loc points at it, and the
      // curr_loc++ then moves past it. Example: BPL at 0x1000 with offset 0xfe (-2) goes 0x1001 →
      // 0x0fff → 0x1000, back to itself. A taken branch costs one extra step.
      case 0x10: if(neg_zero_flags>=0) { skip_cycles=1; curr_loc+=peekMem[curr_loc]; } curr_loc++; break;
      case 0x11: ptr=peekMem[curr_loc++]&0xff; addr=(peekMem[ptr]&0xff)+((peekMem[ptr+1]<<8)&0xff00)+(y_reg&0xff); a_reg|=peekMem[addr]; neg_zero_flags=a_reg; skip_cycles=3; break;
      case 0x15: a_reg|=peekMem[(peekMem[curr_loc++]+x_reg)&0xff]; neg_zero_flags=a_reg; skip_cycles=2; break;
      case 0x16: addr=(peekMem[curr_loc++]+x_reg)&0xff; tmp=peekMem[addr]; carry_flag=tmp<0; tmp<<=1; mem_loc=addr; mem_val=tmp; neg_zero_flags=tmp; skip_cycles=4; break;
      case 0x18: carry_flag=false; break;
      // Compares the page of the base address with the page of the indexed result, and a crossing
      // costs one more step. Example: base 0x12f0 with Y 0x20 gives 0x1310, pages 0x12 and 0x13,
      // so 4 steps instead of 3.
      case 0x19: addr=(peekMem[curr_loc]&0xff)+((peekMem[curr_loc+1]<<8)&0xff00)+(y_reg&0xff); curr_loc+=2; a_reg|=peekMem[addr]; neg_zero_flags=a_reg; if((addr-(y_reg&0xff))/256==addr/256) skip_cycles=3; else skip_cycles=4; break;
      case 0x1d: addr=(peekMem[curr_loc]&0xff)+((peekMem[curr_loc+1]<<8)&0xff00)+(x_reg&0xff); curr_loc+=2; a_reg|=peekMem[addr]; neg_zero_flags=a_reg; if((addr-(x_reg&0xff))/256==addr/256) skip_cycles=3; else skip_cycles=4; break;
      case 0x1e: addr=(peekMem[curr_loc]&0xff)+((peekMem[curr_loc+1]<<8)&0xff00)+(x_reg&0xff); curr_loc+=2; tmp=peekMem[addr]; carry_flag=tmp<0; tmp<<=1; mem_loc=addr; mem_val=tmp; neg_zero_flags=tmp; skip_cycles=5; break;
      case 0x1f: addr=(peekMem[curr_loc]&0xff)+((peekMem[curr_loc+1]<<8)&0xff00)+(x_reg&0xff); curr_loc+=2; tmp=peekMem[addr]; carry_flag=tmp<0; tmp<<=1; mem_loc=addr; mem_val=tmp; a_reg|=tmp; neg_zero_flags=a_reg; skip_cycles=7; break;
      // After curr_loc++ the pushed value points at the high operand byte. RTS pulls it and adds
      // 1. Example: JSR at 0xc000 pushes 0xc002, and RTS resumes at 0xc003.
      case 0x20: curr_loc++; peekMem[0x100+(stack_ptr&0xff)]=(byte)(curr_loc>>8); stack_ptr--; peekMem[0x100+(stack_ptr&0xff)]=(byte)curr_loc; stack_ptr--; addr=curr_loc-1; curr_loc=(peekMem[addr]&0xff)+((peekMem[addr+1]<<8)&0xff00); break;
      case 0x21: ptr=(peekMem[curr_loc++]+x_reg)&0xff; addr=(peekMem[ptr]&0xff)+((peekMem[ptr+1]<<8)&0xff00); a_reg&=peekMem[addr]; neg_zero_flags=a_reg; skip_cycles=4; break;
      // BIT: N and V come from the memory byte, Z from A AND memory. Where N is set it wins, since
      // neg_zero_flags cannot hold N and Z at once.
      case 0x24: tmp=peekMem[peekMem[curr_loc++]&0xff]; overflow_flag=((tmp & 0x40)!=0); if(tmp>=0) tmp&=a_reg; neg_zero_flags=tmp; skip_cycles=1; break;
      case 0x25: a_reg&=peekMem[peekMem[curr_loc++]&0xff]; neg_zero_flags=a_reg; skip_cycles=1; break;
      // tmpCarry saves the old bit 7 before the carry comes in at bit 0, so the flag and the
      // rotated byte both use the value from before the shift.
      case 0x26: mem_loc=peekMem[curr_loc++]&0xff; tmp=peekMem[mem_loc]; tmpCarry=tmp<0; tmp<<=1; if(carry_flag) tmp++; carry_flag=tmpCarry; neg_zero_flags=tmp; mem_val=tmp; skip_cycles=3; break;
      // Bits 4 and 5 are forced on the pulled value, so break_flag is always true after PLP.
      case 0x28: set_flags((byte)(peekMem[0x100+((++stack_ptr)&0xff)]|0x30)); skip_cycles=2; break;
      case 0x29: a_reg&=peekMem[curr_loc++]; neg_zero_flags=a_reg; break;
      case 0x2a: tmpCarry=a_reg<0; a_reg<<=1; if(carry_flag) a_reg++; carry_flag=tmpCarry; neg_zero_flags=a_reg; break;
      case 0x2c: tmp=peekMem[(peekMem[curr_loc++]&0xff)+((peekMem[curr_loc++]<<8)&0xff00)]; overflow_flag=((tmp & 0x40)!=0); if(tmp>=0) tmp&=a_reg; neg_zero_flags=tmp; skip_cycles=2; break;
      case 0x2d: a_reg&=peekMem[(peekMem[curr_loc++]&0xff)+((peekMem[curr_loc++]<<8)&0xff00)]; neg_zero_flags=a_reg; skip_cycles=2; break;
      case 0x2e: mem_loc=(peekMem[curr_loc++]&0xff)+((peekMem[curr_loc++]<<8)&0xff00); tmp=peekMem[mem_loc]; tmpCarry=tmp<0; tmp<<=1; if(carry_flag) tmp++; carry_flag=tmpCarry; neg_zero_flags=tmp; mem_val=tmp; skip_cycles=4; break;
      case 0x30: if(neg_zero_flags<0) { skip_cycles=1; curr_loc+=peekMem[curr_loc]; } curr_loc++; break;
      case 0x31: ptr=peekMem[curr_loc++]&0xff; addr=(peekMem[ptr]&0xff)+((peekMem[ptr+1]<<8)&0xff00)+(y_reg&0xff); a_reg&=peekMem[addr]; neg_zero_flags=a_reg; skip_cycles=3; break;
      case 0x35: a_reg&=peekMem[(peekMem[curr_loc++]+x_reg)&0xff]; neg_zero_flags=a_reg; skip_cycles=2; break;
      case 0x36: mem_loc=(peekMem[curr_loc++]+x_reg)&0xff; tmp=peekMem[mem_loc]; tmpCarry=tmp<0; tmp<<=1; if(carry_flag) tmp++; carry_flag=tmpCarry; neg_zero_flags=tmp; mem_val=tmp; skip_cycles=3; break;
      case 0x38: carry_flag=true; break;
      case 0x39: addr=(peekMem[curr_loc]&0xff)+((peekMem[curr_loc+1]<<8)&0xff00)+(y_reg&0xff); curr_loc+=2; a_reg&=peekMem[addr]; neg_zero_flags=a_reg; if((addr-(y_reg&0xff))/256==addr/256) skip_cycles=3; else skip_cycles=4; break;
      case 0x3d: addr=(peekMem[curr_loc]&0xff)+((peekMem[curr_loc+1]<<8)&0xff00)+(x_reg&0xff); curr_loc+=2; a_reg&=peekMem[addr]; neg_zero_flags=a_reg; if((addr-(x_reg&0xff))/256==addr/256) skip_cycles=3; else skip_cycles=4; break;
      case 0x3e: mem_loc=(peekMem[curr_loc]&0xff)+((peekMem[curr_loc+1]<<8)&0xff00)+(x_reg&0xff); curr_loc+=2; tmp=peekMem[mem_loc]; tmpCarry=tmp<0; tmp<<=1; if(carry_flag) tmp++; carry_flag=tmpCarry; neg_zero_flags=tmp; mem_val=tmp; skip_cycles=4; break;
      // RTI pulls the flags, then the low and the high address byte. Unlike RTS it does not add 1.
      case 0x40: set_flags((byte)(peekMem[0x100+((++stack_ptr)&0xff)]|0x30)); curr_loc=peekMem[0x100+((++stack_ptr)&0xff)]&0xff; curr_loc+=(peekMem[0x100+((++stack_ptr)&0xff)]<<8)&0xff00; skip_cycles=4; break;
      case 0x41: ptr=(peekMem[curr_loc++]+x_reg)&0xff; addr=(peekMem[ptr]&0xff)+((peekMem[ptr+1]<<8)&0xff00); a_reg^=peekMem[addr]; neg_zero_flags=a_reg; skip_cycles=4; break;
      case 0x45: a_reg^=peekMem[peekMem[curr_loc++]&0xff]; neg_zero_flags=a_reg; skip_cycles=1; break;
      // Java shifts a byte arithmetically after widening it, so & 0x7f clears the copied sign bit.
      // Example: 0x80 (-128) >> 1 gives 0xc0, and masking leaves 0x40.
      case 0x46: mem_loc=peekMem[curr_loc++]&0xff; tmp=peekMem[mem_loc]; carry_flag=((tmp & 0x1)!=0); tmp=(byte)(tmp>>1);tmp&=0x7f; neg_zero_flags=tmp; mem_val=tmp; skip_cycles=3; break;
      case 0x48: peekMem[0x100+(stack_ptr&0xff)]=a_reg; stack_ptr--; skip_cycles=1; break;
      case 0x49: a_reg^=peekMem[curr_loc++]; neg_zero_flags=a_reg; break;
      case 0x4a: carry_flag=((a_reg & 0x1)!=0); a_reg=(byte)(a_reg>>1);a_reg&=0x7f; neg_zero_flags=a_reg; break;
      // The operand is read at curr_loc and curr_loc+1 without stepping past it, because the
      // target replaces the program counter.
      case 0x4c: curr_loc=(peekMem[curr_loc]&0xff)+((peekMem[curr_loc+1]<<8)&0xff00); skip_cycles=1; break;
      case 0x4d: a_reg^=peekMem[(peekMem[curr_loc++]&0xff)+((peekMem[curr_loc++]<<8)&0xff00)]; neg_zero_flags=a_reg; skip_cycles=2; break;
      case 0x4e: mem_loc=(peekMem[curr_loc++]&0xff)+((peekMem[curr_loc++]<<8)&0xff00); tmp=peekMem[mem_loc]; carry_flag=((tmp & 0x1)!=0); tmp=(byte)(tmp>>1);tmp&=0x7f; neg_zero_flags=tmp; mem_val=tmp; skip_cycles=4; break;
      case 0x50: if(!overflow_flag) { skip_cycles=1; curr_loc+=peekMem[curr_loc]; } curr_loc++; break;
      case 0x51: ptr=peekMem[curr_loc++]&0xff; addr=(peekMem[ptr]&0xff)+((peekMem[ptr+1]<<8)&0xff00)+(y_reg&0xff); a_reg^=peekMem[addr]; neg_zero_flags=a_reg; skip_cycles=3; break;
      case 0x55: a_reg^=peekMem[(peekMem[curr_loc++]+x_reg)&0xff]; neg_zero_flags=a_reg; skip_cycles=2; break;
      case 0x56: mem_loc=(peekMem[curr_loc++]+x_reg)&0xff; tmp=peekMem[mem_loc]; carry_flag=((tmp & 0x1)!=0); tmp=(byte)(tmp>>1);tmp&=0x7f; neg_zero_flags=tmp; mem_val=tmp; skip_cycles=4; break;
      case 0x58: int_flag=false; break;
      case 0x59: addr=(peekMem[curr_loc]&0xff)+((peekMem[curr_loc+1]<<8)&0xff00)+(y_reg&0xff); curr_loc+=2; a_reg^=peekMem[addr]; neg_zero_flags=a_reg; if((addr-(y_reg&0xff))/256==addr/256) skip_cycles=3; else skip_cycles=4; break;
      case 0x5d: addr=(peekMem[curr_loc]&0xff)+((peekMem[curr_loc+1]<<8)&0xff00)+(x_reg&0xff); curr_loc+=2; a_reg^=peekMem[addr]; neg_zero_flags=a_reg; if((addr-(x_reg&0xff))/256==addr/256) skip_cycles=3; else skip_cycles=4; break;
      case 0x5e: mem_loc=(peekMem[curr_loc]&0xff)+((peekMem[curr_loc+1]<<8)&0xff00)+(x_reg&0xff); curr_loc+=2; tmp=peekMem[mem_loc]; carry_flag=((tmp & 0x1)!=0); tmp=(byte)(tmp>>1);tmp&=0x7f; neg_zero_flags=tmp; mem_val=tmp; skip_cycles=4; break;
      case 0x60: curr_loc=peekMem[0x100+((++stack_ptr)&0xff)]&0xff; curr_loc+=(peekMem[0x100+((++stack_ptr)&0xff)]<<8)&0xff00; curr_loc++; skip_cycles=4; break;
      case 0x61: ptr=(peekMem[curr_loc++]+x_reg)&0xff; ADC(peekMem[(peekMem[ptr]&0xff)+((peekMem[ptr+1]<<8)&0xff00)]); skip_cycles=4; break;
      case 0x65: ADC(peekMem[peekMem[curr_loc++]&0xff]); skip_cycles=1; break;
      // After the arithmetic shift, bit 7 is either set from the old carry or cleared, which
      // undoes the sign copy.
      case 0x66: mem_loc=peekMem[curr_loc++]&0xff; tmp=peekMem[mem_loc]; tmpCarry=(tmp & 0x1)!=0; tmp>>=1; if(carry_flag) tmp|=0x80; else tmp&=0x7F; carry_flag=tmpCarry; neg_zero_flags=tmp; mem_val=tmp; skip_cycles=3; break;
      case 0x67: mem_loc=peekMem[curr_loc++]&0xff; tmp=peekMem[mem_loc]; tmpCarry=(tmp & 0x1)!=0; tmp>>=1; if(carry_flag) tmp|=0x80; else tmp&=0x7F; carry_flag=tmpCarry; neg_zero_flags=tmp; mem_val=tmp; ADC(tmp); skip_cycles=4; break;
      case 0x68: a_reg=peekMem[0x100+((++stack_ptr)&0xff)]; neg_zero_flags=a_reg; skip_cycles=2; break;
      case 0x69: ADC(peekMem[curr_loc++]); break;
      case 0x6a: tmpCarry=(a_reg & 0x1)!=0; a_reg>>=1; if(carry_flag) a_reg|=0x80; else a_reg&=0x7F; carry_flag=tmpCarry; neg_zero_flags=a_reg; break;
      // When the pointer's low byte is 0xff, the high byte comes from the start of the same page.
      // Example: pointer 0x30ff reads its low byte from 0x30ff and its high byte from 0x3000. The
      // final & 0xffff removes the sign that a high byte of 0x80 or more brings in.
      case 0x6c: addr=(peekMem[curr_loc]&0xff)+((peekMem[curr_loc+1]<<8)&0xff00); curr_loc=peekMem[addr]&0xff; addr++; if((addr&0xff)==0) addr-=256; curr_loc+=peekMem[addr]<<8; curr_loc&=0xffff; skip_cycles=3; break;
      case 0x6d: ADC(peekMem[(peekMem[curr_loc++]&0xff)+((peekMem[curr_loc++]<<8)&0xff00)]); skip_cycles=2; break;
      case 0x6e: mem_loc=(peekMem[curr_loc++]&0xff)+((peekMem[curr_loc++]<<8)&0xff00); tmp=peekMem[mem_loc]; tmpCarry=(tmp & 0x1)!=0; tmp>>=1; if(carry_flag) tmp|=0x80; else tmp&=0x7F; carry_flag=tmpCarry; neg_zero_flags=tmp; mem_val=tmp; skip_cycles=4; break;
      case 0x70: if(overflow_flag) { skip_cycles=1; curr_loc+=peekMem[curr_loc]; } curr_loc++; break;
      case 0x71: ptr=peekMem[curr_loc++]&0xff; ADC(peekMem[(peekMem[ptr]&0xff)+((peekMem[ptr+1]<<8)&0xff00)+(y_reg&0xff)]); skip_cycles=3; break;
      case 0x75: ADC(peekMem[(peekMem[curr_loc++]+x_reg)&0xff]); skip_cycles=2; break;
      case 0x76: mem_loc=(peekMem[curr_loc++]+x_reg)&0xff; tmp=peekMem[mem_loc]; tmpCarry=(tmp & 0x1)!=0; tmp>>=1; if(carry_flag) tmp|=0x80; else tmp&=0x7F; carry_flag=tmpCarry; neg_zero_flags=tmp; mem_val=tmp; skip_cycles=3; break;
      case 0x78: int_flag=true; break;
      case 0x79: addr=(peekMem[curr_loc]&0xff)+((peekMem[curr_loc+1]<<8)&0xff00)+(y_reg&0xff); curr_loc+=2; ADC(peekMem[addr]); if((addr-(y_reg&0xff))/256==addr/256) skip_cycles=3; else skip_cycles=4; break;
      case 0x7d: addr=(peekMem[curr_loc]&0xff)+((peekMem[curr_loc+1]<<8)&0xff00)+(x_reg&0xff); curr_loc+=2; ADC(peekMem[addr]); if((addr-(x_reg&0xff))/256==addr/256) skip_cycles=3; else skip_cycles=4; break;
      case 0x7e: mem_loc=(peekMem[curr_loc]&0xff)+((peekMem[curr_loc+1]<<8)&0xff00)+(x_reg&0xff); curr_loc+=2; tmp=peekMem[mem_loc]; tmpCarry=(tmp & 0x1)!=0; tmp>>=1; if(carry_flag) tmp|=0x80; else tmp&=0x7F; carry_flag=tmpCarry; neg_zero_flags=tmp; mem_val=tmp; skip_cycles=4; break;
      // Stores read no operand value. They only name the target and the byte for the write path.
      case 0x81: ptr=(peekMem[curr_loc++]+x_reg)&0xff; mem_loc=(peekMem[ptr]&0xff)+((peekMem[ptr+1]<<8)&0xff00); mem_val=a_reg; skip_cycles=4; break;
      case 0x84: mem_loc=peekMem[curr_loc++]&0xff; mem_val=y_reg; skip_cycles=1; break;
      case 0x85: mem_loc=peekMem[curr_loc++]&0xff; mem_val=a_reg; skip_cycles=1; break;
      case 0x86: mem_loc=peekMem[curr_loc++]&0xff; mem_val=x_reg; skip_cycles=1; break;
      case 0x87: mem_loc=peekMem[curr_loc++]&0xff; mem_val=(byte)(a_reg & x_reg); skip_cycles=4; break;
      // Transfers, increments and decrements set neg_zero_flags to the resulting register byte,
      // which gives both N and Z in one assignment.
      case 0x88: neg_zero_flags=--y_reg; break;
      case 0x8a: neg_zero_flags=a_reg=x_reg; break;
      case 0x8c: mem_loc=(peekMem[curr_loc++]&0xff)+((peekMem[curr_loc++]<<8)&0xff00); mem_val=y_reg; skip_cycles=2; break;
      case 0x8d: mem_loc=(peekMem[curr_loc++]&0xff)+((peekMem[curr_loc++]<<8)&0xff00); mem_val=a_reg; skip_cycles=2; break;
      case 0x8e: mem_loc=(peekMem[curr_loc++]&0xff)+((peekMem[curr_loc++]<<8)&0xff00); mem_val=x_reg; skip_cycles=2; break;
      case 0x90: if(!carry_flag) { skip_cycles=1; curr_loc+=peekMem[curr_loc]; } curr_loc++; break;
      case 0x91: ptr=peekMem[curr_loc++]&0xff; mem_loc=(peekMem[ptr]&0xff)+((peekMem[ptr+1]<<8)&0xff00)+(y_reg&0xff); mem_val=a_reg; skip_cycles=4; break;
      case 0x94: mem_loc=(peekMem[curr_loc++]+x_reg)&0xff; mem_val=y_reg; skip_cycles=2; break;
      case 0x95: mem_loc=(peekMem[curr_loc++]+x_reg)&0xff; mem_val=a_reg; skip_cycles=2; break;
      case 0x96: mem_loc=(peekMem[curr_loc++]+y_reg)&0xff; mem_val=x_reg; skip_cycles=2; break;
      case 0x98: neg_zero_flags=a_reg=y_reg; break;
      case 0x99: mem_loc=(peekMem[curr_loc]&0xff)+((peekMem[curr_loc+1]<<8)&0xff00)+(y_reg&0xff); mem_val=a_reg; curr_loc+=2; skip_cycles=3; break;
      // TXS copies X into the stack pointer and, unlike TSX, changes no flags.
      case 0x9a: stack_ptr=x_reg; break;
      case 0x9d: mem_loc=(peekMem[curr_loc]&0xff)+((peekMem[curr_loc+1]<<8)&0xff00)+(x_reg&0xff); mem_val=a_reg; curr_loc+=2; skip_cycles=3; break;
      case 0xa0: neg_zero_flags=y_reg=peekMem[curr_loc++]; break;
      case 0xa1: ptr=(peekMem[curr_loc++]+x_reg)&0xff; neg_zero_flags=a_reg=peekMem[(peekMem[ptr]&0xff)+((peekMem[ptr+1]<<8)&0xff00)]; skip_cycles=4; break;
      case 0xa2: neg_zero_flags=x_reg=peekMem[curr_loc++]; break;
      case 0xa4: neg_zero_flags=y_reg=peekMem[peekMem[curr_loc++]&0xff]; skip_cycles=1; break;
      case 0xa5: neg_zero_flags=a_reg=peekMem[peekMem[curr_loc++]&0xff]; skip_cycles=1; break;
      case 0xa6: neg_zero_flags=x_reg=peekMem[peekMem[curr_loc++]&0xff]; skip_cycles=1; break;
      case 0xa8: neg_zero_flags=y_reg=a_reg; break;
      case 0xa9: neg_zero_flags=a_reg=peekMem[curr_loc++]; break;
      case 0xaa: neg_zero_flags=x_reg=a_reg; break;
      case 0xac: neg_zero_flags=y_reg=peekMem[(peekMem[curr_loc++]&0xff)+((peekMem[curr_loc++]<<8)&0xff00)]; skip_cycles=2; break;
      case 0xad: neg_zero_flags=a_reg=peekMem[(peekMem[curr_loc++]&0xff)+((peekMem[curr_loc++]<<8)&0xff00)]; skip_cycles=2; break;
      case 0xae: neg_zero_flags=x_reg=peekMem[(peekMem[curr_loc++]&0xff)+((peekMem[curr_loc++]<<8)&0xff00)]; skip_cycles=2; break;
      case 0xb0: if(carry_flag) { skip_cycles=1; curr_loc+=peekMem[curr_loc]; } curr_loc++; break;
      case 0xb1: ptr=peekMem[curr_loc++]&0xff; addr=(peekMem[ptr]&0xff)+((peekMem[ptr+1]<<8)&0xff00)+(y_reg&0xff); neg_zero_flags=a_reg=peekMem[addr]; if((addr-(y_reg&0xff))/256==addr/256) skip_cycles=3; else skip_cycles=4; break;
      case 0xb4: neg_zero_flags=y_reg=peekMem[(peekMem[curr_loc++]+x_reg)&0xff]; skip_cycles=2; break;
      case 0xb5: neg_zero_flags=a_reg=peekMem[(peekMem[curr_loc++]+x_reg)&0xff]; skip_cycles=2; break;
      case 0xb6: neg_zero_flags=x_reg=peekMem[(peekMem[curr_loc++]+y_reg)&0xff]; skip_cycles=2; break;
      case 0xb8: overflow_flag=false; break;
      case 0xb9: addr=(peekMem[curr_loc]&0xff)+((peekMem[curr_loc+1]<<8)&0xff00)+(y_reg&0xff); curr_loc+=2; neg_zero_flags=a_reg=peekMem[addr]; if((addr-(y_reg&0xff))/256==addr/256) skip_cycles=3; else skip_cycles=4; break;
      case 0xba: neg_zero_flags=x_reg=stack_ptr; break;
      case 0xbc: addr=(peekMem[curr_loc]&0xff)+((peekMem[curr_loc+1]<<8)&0xff00)+(x_reg&0xff); curr_loc+=2; neg_zero_flags=y_reg=peekMem[addr]; if((addr-(x_reg&0xff))/256==addr/256) skip_cycles=3; else skip_cycles=4; break;
      case 0xbd: addr=(peekMem[curr_loc]&0xff)+((peekMem[curr_loc+1]<<8)&0xff00)+(x_reg&0xff); curr_loc+=2; neg_zero_flags=a_reg=peekMem[addr]; if((addr-(x_reg&0xff))/256==addr/256) skip_cycles=3; else skip_cycles=4; break;
      case 0xbe: addr=(peekMem[curr_loc]&0xff)+((peekMem[curr_loc+1]<<8)&0xff00)+(y_reg&0xff); curr_loc+=2; neg_zero_flags=x_reg=peekMem[addr]; if((addr-(y_reg&0xff))/256==addr/256) skip_cycles=3; else skip_cycles=4; break;
      case 0xbf: a_reg=x_reg=peekMem[(peekMem[curr_loc]&0xff)+((peekMem[curr_loc+1]<<8)&0xff00)+(y_reg&0xff)]; neg_zero_flags=a_reg; curr_loc+=2; break;
      // Compare: carry means the register is at least the operand, unsigned, and the difference
      // byte gives Z and N. Example: Y 0x10 against 0x20 clears carry and gives 0xf0, so N is set.
      case 0xc0: tmp=peekMem[curr_loc++]; carry_flag=(tmp&0xff)<=(y_reg&0xff); neg_zero_flags=(byte)(y_reg-tmp); break;
      case 0xc1: ptr=(peekMem[curr_loc++]+x_reg)&0xff; tmp=peekMem[(peekMem[ptr]&0xff)+((peekMem[ptr+1]<<8)&0xff00)]; carry_flag=(tmp&0xff)<=(a_reg&0xff); neg_zero_flags=(byte)(a_reg-tmp); skip_cycles=4; break;
      case 0xc3: ptr=(peekMem[curr_loc++]+x_reg)&0xff; mem_loc=(peekMem[ptr]&0xff)+((peekMem[ptr+1]<<8)&0xff00); tmp=(byte)(peekMem[mem_loc]-1); mem_val=tmp; carry_flag=(tmp&0xff)<=(a_reg&0xff); neg_zero_flags=(byte)(a_reg-tmp); skip_cycles=7; break;
      case 0xc4: tmp=peekMem[peekMem[curr_loc++]&0xff]; carry_flag=(tmp&0xff)<=(y_reg&0xff); neg_zero_flags=(byte)(y_reg-tmp); skip_cycles=2; break;
      case 0xc5: tmp=peekMem[peekMem[curr_loc++]&0xff]; carry_flag=(tmp&0xff)<=(a_reg&0xff); neg_zero_flags=(byte)(a_reg-tmp); skip_cycles=1; break;
      case 0xc6: mem_loc=peekMem[curr_loc++]&0xff; tmp=(byte)(peekMem[mem_loc]-1); neg_zero_flags=tmp; mem_val=tmp; skip_cycles=3; break;
      case 0xc7: mem_loc=peekMem[curr_loc++]&0xff; tmp=(byte)(peekMem[mem_loc]-1); mem_val=tmp; carry_flag=(tmp&0xff)<=(a_reg&0xff); neg_zero_flags=(byte)(a_reg-tmp); skip_cycles=5; break;
      case 0xc8: neg_zero_flags=++y_reg; break;
      case 0xc9: tmp=peekMem[curr_loc++]; carry_flag=(tmp&0xff)<=(a_reg&0xff); neg_zero_flags=(byte)(a_reg-tmp); break;
      case 0xca: neg_zero_flags=--x_reg; break;
      case 0xcc: tmp=peekMem[(peekMem[curr_loc++]&0xff)+((peekMem[curr_loc++]<<8)&0xff00)]; carry_flag=(tmp&0xff)<=(y_reg&0xff); neg_zero_flags=(byte)(y_reg-tmp); skip_cycles=2; break;
      case 0xcd: tmp=peekMem[(peekMem[curr_loc++]&0xff)+((peekMem[curr_loc++]<<8)&0xff00)]; carry_flag=(tmp&0xff)<=(a_reg&0xff); neg_zero_flags=(byte)(a_reg-tmp); skip_cycles=2; break;
      case 0xce: mem_loc=(peekMem[curr_loc++]&0xff)+((peekMem[curr_loc++]<<8)&0xff00); tmp=(byte)(peekMem[mem_loc]-1); neg_zero_flags=tmp; mem_val=tmp; skip_cycles=4; break;
      case 0xd0: if(neg_zero_flags!=0) { skip_cycles=1; curr_loc+=peekMem[curr_loc]; } curr_loc++; break;
      case 0xd1: ptr=peekMem[curr_loc++]&0xff; addr=(peekMem[ptr]&0xff)+((peekMem[ptr+1]<<8)&0xff00)+(y_reg&0xff); tmp=peekMem[addr]; carry_flag=(tmp&0xff)<=(a_reg&0xff); neg_zero_flags=(byte)(a_reg-tmp); if((addr-(y_reg&0xff))/256==addr/256) skip_cycles=3; else skip_cycles=4; break;
      case 0xd5: tmp=peekMem[(peekMem[curr_loc++]+x_reg)&0xff]; carry_flag=(tmp&0xff)<=(a_reg&0xff); neg_zero_flags=(byte)(a_reg-tmp); skip_cycles=2; break;
      case 0xd6: mem_loc=(peekMem[curr_loc++]+x_reg)&0xff; tmp=(byte)(peekMem[mem_loc]-1); neg_zero_flags=tmp; mem_val=tmp; skip_cycles=4; break;
      case 0xd8: decimal_flag=false; break;
      case 0xd9: addr=(peekMem[curr_loc]&0xff)+((peekMem[curr_loc+1]<<8)&0xff00)+(y_reg&0xff); curr_loc+=2; tmp=peekMem[addr]; carry_flag=(tmp&0xff)<=(a_reg&0xff); neg_zero_flags=(byte)(a_reg-tmp); if((addr-(y_reg&0xff))/256!=addr/256) skip_cycles=3; else skip_cycles=2; break;
      case 0xdd: addr=(peekMem[curr_loc]&0xff)+((peekMem[curr_loc+1]<<8)&0xff00)+(x_reg&0xff); curr_loc+=2; tmp=peekMem[addr]; carry_flag=(tmp&0xff)<=(a_reg&0xff); neg_zero_flags=(byte)(a_reg-tmp); if((addr-(x_reg&0xff))/256!=addr/256) skip_cycles=3; else skip_cycles=2; break;
      case 0xde: mem_loc=(peekMem[curr_loc]&0xff)+((peekMem[curr_loc+1]<<8)&0xff00)+(x_reg&0xff); curr_loc+=2; tmp=(byte)(peekMem[mem_loc]-1); neg_zero_flags=tmp; mem_val=tmp; skip_cycles=5; break;
      case 0xe0: tmp=peekMem[curr_loc++]; carry_flag=(tmp&0xff)<=(x_reg&0xff); neg_zero_flags=(byte)(x_reg-tmp); break;
      case 0xe1: ptr=(peekMem[curr_loc++]+x_reg)&0xff; SBC(peekMem[(peekMem[ptr]&0xff)+((peekMem[ptr+1]<<8)&0xff00)]); skip_cycles=4; break;
      case 0xe4: tmp=peekMem[peekMem[curr_loc++]&0xff]; carry_flag=(tmp&0xff)<=(x_reg&0xff); neg_zero_flags=(byte)(x_reg-tmp); skip_cycles=1; break;
      case 0xe5: SBC(peekMem[peekMem[curr_loc++]&0xff]); skip_cycles=1; break;
      case 0xe6: mem_loc=peekMem[curr_loc++]&0xff; tmp=(byte)(peekMem[mem_loc]+1); neg_zero_flags=tmp; mem_val=tmp; skip_cycles=3; break;
      case 0xe8: neg_zero_flags=++x_reg; break;
      case 0xe9: SBC(peekMem[curr_loc++]); break;
      case 0xec: tmp=peekMem[(peekMem[curr_loc++]&0xff)+((peekMem[curr_loc++]<<8)&0xff00)]; carry_flag=(tmp&0xff)<=(x_reg&0xff); neg_zero_flags=(byte)(x_reg-tmp); skip_cycles=2; break;
      case 0xed: SBC(peekMem[(peekMem[curr_loc++]&0xff)+((peekMem[curr_loc++]<<8)&0xff00)]); skip_cycles=2; break;
      case 0xee: mem_loc=(peekMem[curr_loc++]&0xff)+((peekMem[curr_loc++]<<8)&0xff00); tmp=(byte)(peekMem[mem_loc]+1); neg_zero_flags=tmp; mem_val=tmp; skip_cycles=4; break;
      case 0xf0: if(neg_zero_flags==0) { skip_cycles=1; curr_loc+=peekMem[curr_loc]; } curr_loc++; break;
      case 0xf1: ptr=peekMem[curr_loc++]&0xff; SBC(peekMem[(peekMem[ptr]&0xff)+((peekMem[ptr+1]<<8)&0xff00)+(y_reg&0xff)]); skip_cycles=3; break;
      case 0xf5: SBC(peekMem[(peekMem[curr_loc++]+x_reg)&0xff]); skip_cycles=2; break;
      case 0xf6: mem_loc=(peekMem[curr_loc++]+x_reg)&0xff; tmp=(byte)(peekMem[mem_loc]+1); neg_zero_flags=tmp; mem_val=tmp; skip_cycles=4; break;
      case 0xf8: decimal_flag=true; break;
      case 0xf9: addr=(peekMem[curr_loc]&0xff)+((peekMem[curr_loc+1]<<8)&0xff00)+(y_reg&0xff); curr_loc+=2; SBC(peekMem[addr]); if((addr-(y_reg&0xff))/256==addr/256) skip_cycles=3; else skip_cycles=4; break;
      case 0xfd: addr=(peekMem[curr_loc]&0xff)+((peekMem[curr_loc+1]<<8)&0xff00)+(x_reg&0xff); curr_loc+=2; SBC(peekMem[addr]); if((addr-(x_reg&0xff))/256==addr/256) skip_cycles=3; else skip_cycles=4; break;
      case 0xfe: mem_loc=(peekMem[curr_loc]&0xff)+((peekMem[curr_loc+1]<<8)&0xff00)+(x_reg&0xff); curr_loc+=2; tmp=(byte)(peekMem[mem_loc]+1); neg_zero_flags=tmp; mem_val=tmp; skip_cycles=5; break;
      case 0xff: mem_loc=(peekMem[curr_loc]&0xff)+((peekMem[curr_loc+1]<<8)&0xff00)+(x_reg&0xff); curr_loc+=2; tmp=(byte)(peekMem[mem_loc]+1); mem_val=tmp; SBC(tmp); skip_cycles=7; break;

	  // Opcodes with no case, including the ones that jam a real CPU, act as one-byte no-ops here.
	  default: break;
	}

	// The labeled block lets a plain RAM write below 0xa000 leave at once with break store. Writes
	// to 0 and 1 fall through to the port logic.
	if(mem_loc>=0) { // store memory
	  store: {

	  if(mem_loc<0xa000) {
	    switch(mem_loc) {
	    case 0: break;
	    // After this line mem_val always holds the data direction byte, for writes to 0 as well as
	    // to 1. The code below combines it with the saved port value.
	    case 1: cpuport=mem_val; mem_val=peekMem[0]; break;
	    default:
	      peekMem[mem_loc]=mem_val;
	      break store;
	    }

	    // processor port: recompute banking
	    peekMem[0]=mem_val;
	    // Clears the bits that are outputs, plus bit 5. Then outputs come from cpuport and inputs
	    // read as bits of 0x17. Example: direction 0x2f and port 0x37 leave the low three bits as
	    // 0x7.
	    peekMem[1]&=~(mem_val|0x20);
	    peekMem[1]|=(cpuport&mem_val)|(0x17&~mem_val);

	    // Bank selection uses the port's low bits. BASIC is in only when bits 0 and 1 are both
	    // set, and the kernal when bit 1 is set. XOR with the current flag calls a swap only on a
	    // change, which matters because swaps toggle.
	    if(((peekMem[1]&0x03)==0x03) ^ basicPaged) swapBasic();

	    if(((peekMem[1]&0x02)!=0) ^ kernalPaged) swapKernal();

	    // With bits 0-1 clear, neither the I/O nor the char image may stay paged. Otherwise bit 2
	    // picks I/O (set) or char (clear), and the other is swapped out first because both share
	    // 0xd000-0xdfff.
	    if((peekMem[1]&0x03)==0) {
	      if(hardwarePaged) swapHardware();
	      else if (charPaged) swapChar();
	    }
	    else {
	      if((peekMem[1]&0x04)==0) {
		if(!charPaged) {
		  if(hardwarePaged) swapHardware();
		  swapChar();
		}
	      }
	      else {
		if(!hardwarePaged) {
		  if(charPaged) swapChar();
		  swapHardware();
		}
	      }
	    }

	  }
	  else { // >= $a000
	    // While BASIC is paged, peekMem holds the ROM copy, so the write goes to the RAM kept in
	    // basicMem and the ROM bytes stay untouched.
	    if(mem_loc<0xc000) { // BASIC
	      if(basicPaged) {
		basicMem[mem_loc&0x1fff]=mem_val;
	      }
	      else peekMem[mem_loc]=mem_val;
	    }
	    else { // >= $c000

	      // 0xc000-0xcfff is never banked here, so writes go straight to peekMem.
	      if(mem_loc<0xd000) peekMem[mem_loc]=mem_val;
	      else { // hardware

		// The kernal range is handled like BASIC: while paged, writes land in kernalMem, the RAM
		// hidden under the ROM image.
		if(mem_loc>=0xe000) {
		  if(kernalPaged) {
		    kernalMem[mem_loc&0x1fff]=mem_val;
		  }
		  else peekMem[mem_loc]=mem_val;
		}
		else {
		  // With port bits 0-1 both clear, 0xd000-0xdfff is plain RAM, as the banking above leaves
		  // it, and writes bypass the chip handling.
		  if((peekMem[1]&0x03)==0) peekMem[mem_loc]=mem_val;
		  else if(mem_loc<0xd400) {
		    // VIC
		    int reg=mem_loc&0x3f;

		    // VIC registers repeat every 64 bytes through 0xd3ff. Example: a write to 0xd051
		    // reaches register 0x11.
		    switch(reg) {
		    case 0x11:
		      if((mem_val & 0x40)!=0) vic_ecm=true; else vic_ecm=false;
		      if((mem_val & 0x20)!=0) vic_bmm=true; else vic_bmm=false;
		      if((mem_val & 0x10)!=0) vic_den=true; else vic_den=false;
		      if((mem_val & 0x08)!=0) vic_rsel=true; else vic_rsel=false;
		      vic_yscrl=(byte)(mem_val & 0x07);
		      vic_rasirq=vicRegs[0x12]&0xff;
		      if((mem_val & 0x80)!=0) vic_rasirq|=0x100;
		      break;
		    // Takes bit 8 of the compare line from the stored 0x11, so the two registers can be
		    // written in either order.
		    case 0x12:
		      vic_rasirq=mem_val&0xff;
		      if((vicRegs[0x11] & 0x80)!=0) vic_rasirq|=0x100;
		      break;
		    // Bits 6 and 7 are forced on before the value is stored.
		    case 0x16:
		      mem_val|=0xc0;
		      if((mem_val & 0x10)!=0) vic_mcm=true; else vic_mcm=false;
		      if((mem_val & 0x08)!=0) vic_csel=true; else vic_csel=false;
		      vic_xscrl=(byte)(mem_val & 0x07);
		      break;
		    // Bit 0 is forced on. Example: writing 0x14 stores 0x15 and gives vic_vm 0x400 and
		    // vic_cb 0x1000.
		    case 0x18:
		      mem_val|=0x01;
		      vic_vm=(mem_val & 0xf0)<<6;
		      vic_cb=(mem_val & 0x0e)<<10;
		      break;
		    // A 1 in the low four bits clears that latch bit. When no enabled source is left, the
		    // pending irq is withdrawn and bit 7 cleared, and bits 4-6 always read as 1. Example:
		    // latch 0x81, enable 0x01, write 0x01 → 0x80 → 0x00 → stored 0x70.
		    case 0x19:  // interrupt
		      mem_val= (byte)((~(mem_val & 0x0f) & vicRegs[0x19]));
		      if(((mem_val & vicRegs[0x1a] & 0x0f)==0) && ((mem_val & 0x80)!=0)) {
			irq=false;
			mem_val&=~0x80;
		      }
		      mem_val|=0x70;
		      break;
		    case 0x1a:
		      mem_val|=0xf0;
		      break;
		    // The color registers keep only their low nibble, and the stored byte has its upper
		    // nibble forced on.
		    case 0x20:
		      vic_ec=(byte)(mem_val & 0x0f);
		      mem_val|=0xf0;
		      break;
		    case 0x21:
		      vic_b0c=(byte)(mem_val & 0x0f);
		      mem_val|=0xf0;
		      break;
		    case 0x22:
		      vic_b1c=(byte)(mem_val & 0x0f);
		      mem_val|=0xf0;
		      break;
		    case 0x23:
		      vic_b2c=(byte)(mem_val & 0x0f);
		      mem_val|=0xf0;
		      break;
		    case 0x24:
		      vic_b3c=(byte)(mem_val & 0x0f);
		      mem_val|=0xf0;
		      break;
		    }

		    // vicRegs keeps the written values. The CPU-visible copy in regs skips 0x12 because it
		    // shows the current line, takes bit 7 of 0x11 from the current line, and always has
		    // bits 1-2 of 0x19 set.
		    if(reg<0x2f) {
		      vicRegs[reg]=mem_val;
		      if(reg!=0x12) {
			if(reg==0x11) {
			  if((line & 0x100)!=0) mem_val|=0x80;
			  else mem_val&=0x7f;
			}
			else if(reg==0x19) mem_val|=0x06;
			regs[regsOff+reg]=mem_val;
		      }
		    }

		  }
		  else if (mem_loc<0xd800) { // SID
		    // SID registers repeat every 32 bytes. Only indexes below 0x1d are stored, at offset
		    // 0x400 of the register image.
		    int loc=mem_loc&0x1f;
		    if(loc<0x1d) regs[regsOff+0x400+loc]=mem_val;
		  }
		  else if (mem_loc<0xdbe8) { // color ram
		    // Color RAM keeps 4 bits per cell at offsets 0x800-0xbe7. Example: 0xd800 & 0xbff is
		    // 0x800. Writes to 0xdbe8-0xdbff match no branch and are dropped.
		    regs[regsOff+(mem_loc&0xbff)]=(byte)(mem_val&0xf);
		  }
		  else if (mem_loc>=0xdc00) {
		    // CIA 1 registers repeat every 16 bytes. The raw value is stored first, and the switch
		    // then applies latch, control and mask effects.
		    if (mem_loc<0xdd00) { // CIA 1
		      int reg=mem_loc&0x0f;
		      regs[regsOff+0xc00+reg]=mem_val;

		      switch(reg) {
		      case 0x0e:
			if((mem_val&0x10)!=0) {
			  // Bit 4 forces the counter to reload from the latch and takes the run state from bit
			  // 0. Counters hold the whole 16-bit latch, and the low-byte register shows their low byte.
			  regs[regsOff+0xc04]=(byte)(t1a=latch1a);
			  if((mem_val & 0x01)!=0) enable1a=true; else enable1a=false;
			}
			break;
		      case 0x0f:
			if((mem_val&0x10)!=0) {
			  regs[regsOff+0xc06]=(byte)(t1b=latch1b);
			  if((mem_val & 0x01)!=0) enable1b=true; else enable1b=false;
			}
			break;
		      // A latch write does not touch the running counter. The value takes effect on the
		      // next underflow or forced load. Example: writing 0x25 to register 4 and 0x40 to
		      // register 5 gives latch 0x4025.
		      case 0x04:
			latch1a&=0xff00;
			latch1a|=(mem_val&0xff);
			break;
		      case 0x05:
			latch1a&=0x00ff;
			latch1a|=((mem_val&0xff)<<8);
			break;
		      case 0x06:
			latch1b&=0xff00;
			latch1b|=mem_val&0xff;
			break;
		      case 0x07:
			latch1b&=0x00ff;
			latch1b|=((mem_val&0xff)<<8);
			break;
		      // Bit 7 says whether each mask bit named in bits 0-4 is set or cleared. Example:
		      // 0x81 sets bit 0 and 0x01 clears it, and mask bits not named keep their value.
		      case 0x0d:
			if((mem_val & 0x01)!=0) {
			  if((mem_val & 0x80)!=0) {
			    icr1set|=0x01;
			  }
			  else icr1set&=0xfe;
			}
			if((mem_val & 0x02)!=0) {
			  if((mem_val & 0x80)!=0) {
			    icr1set|=0x02;
			  }
			  else icr1set&=0xfd;
			}
			if((mem_val & 0x04)!=0) {
			  if((mem_val & 0x80)!=0) {
			    icr1set|=0x04;
			  }
			  else icr1set&=0xfb;
			}
			if((mem_val & 0x08)!=0) {
			  if((mem_val & 0x80)!=0) {
			    icr1set|=0x08;
			  }
			  else icr1set&=0xf7;
			}
			if((mem_val & 0x10)!=0) {
			  if((mem_val & 0x80)!=0) {
			    icr1set|=0x10;
			  }
			  else icr1set&=0xef;
			}
			break;
		      }
		    }
		    else if(mem_loc<0xde00) { // CIA 2

		      // Register 0 of CIA 2 is not copied into the register image. It is only decoded into
		      // vic_bank.
		      int reg=mem_loc&0x0f;
		      if(reg!=0) regs[regsOff+0xd00+reg]=mem_val;

		      switch(reg) {
		      case 0x00:
			// The two low port bits are inverted and scaled by 16 KB. Example: 0x03 gives bank 0
			// and 0x00 gives 0xc000.
			vic_bank=(~mem_val&0x03)<<14;
			break;
		      case 0x04:
			latch2a&=0xff00;
			latch2a|=(mem_val&0xff);
			break;
		      case 0x05:
			latch2a&=0x00ff;
			latch2a|=((mem_val&0xff)<<8);
			break;
		      case 0x06:
			latch2b&=0xff00;
			latch2b|=mem_val&0xff;
			break;
		      case 0x07:
			latch2b&=0x00ff;
			latch2b|=((mem_val&0xff)<<8);
			break;
		      case 0x0d:
			if((mem_val & 0x01)!=0) {
			  if((mem_val & 0x80)!=0) icr2set|=0x01;
			  else icr2set&=0xfe;
			}
			if((mem_val & 0x02)!=0) {
			  if((mem_val & 0x80)!=0) icr2set|=0x02;
			  else icr2set&=0xfd;
			}
			if((mem_val & 0x04)!=0) {
			  if((mem_val & 0x80)!=0) icr2set|=0x04;
			  else icr2set&=0xfb;
			}
			if((mem_val & 0x08)!=0) {
			  if((mem_val & 0x80)!=0) icr2set|=0x08;
			  else icr2set&=0xf7;
			}
			if((mem_val & 0x10)!=0) {
			  if((mem_val & 0x80)!=0) icr2set|=0x10;
			  else icr2set&=0xef;
			}
			break;
		      case 0x0e:
			if((mem_val&0x10)!=0) {
			  regs[regsOff+0xd04]=(byte)(t2a=latch2a);
			  if((mem_val & 0x01)!=0) enable2a=true; else enable2a=false;
			}
			break;
		      case 0x0f:
			if((mem_val&0x10)!=0) {
			  regs[regsOff+0xd06]=(byte)(t2b=latch2b);
			  if((mem_val & 0x01)!=0) enable2b=true; else enable2b=false;
			}
			break;
		      }
		    }
		  }

		}
	      }
	    }
	  }

	  }
	  mem_loc=-1;
	}

	}

	//
	// timer simulation
	//

	if(enable1a) {
	  // Timer A counts one per step. At zero it reloads from the latch and counts down in the same
	  // step, so with latch 3 it underflows every 3 steps. Only the low byte of the counter is
	  // shown in the register image.
	  if(t1a==0) {
	    t1a=latch1a;

	    // With the start and one-shot bits both set (0x09), the decrement clears the start bit in
	    // the image. Example: control 0x19 becomes 0x18.
	    if((regs[regsOff+0xc0e]&0x09)==0x09) regs[regsOff+0xc0e]--;

	    // A masked-in underflow raises irq and writes 0x81 over the status image. A masked-out one
	    // only adds bit 0 to it.
	    if((icr1set&0x01)!=0) {
	      irq=true;
	      regs[regsOff+0xc0d]=(byte)0x81;
	    }
	    else regs[regsOff+0xc0d]|=0x01;

	    // With control B bits 5-6 equal to 0x40, timer B counts timer A underflows instead of
	    // steps.
	    if((regs[regsOff+0xc0f]&0x60)==0x40) regs[regsOff+0xc06]=(byte)(t1b=(t1b-1)&0xffff);
	  }
	  regs[regsOff+0xc04]=(byte)(t1a=(t1a-1)&0xffff);
	}

	if(enable1b) {
	  if(t1b==0) {
	    // At zero timer B reloads and does not count in that step, so with latch 3 it underflows
	    // every 4 steps.
	    regs[regsOff+0xc06]=(byte)(t1b=latch1b);

	    if((regs[regsOff+0xc0f]&0x09)==0x09) regs[regsOff+0xc0f]--;

	    if((icr1set&0x02)!=0) {
	      irq=true;
	      regs[regsOff+0xc0d]=(byte)0x82;
	    }
	    else regs[regsOff+0xc0d]|=0x02;

	  }
	  else {
	    // Counting steps requires bits 5-6 of control B to be zero. In other modes B changes only
	    // at its reload or through timer A.
	    if((regs[regsOff+0xc0f]&0x60)==0) regs[regsOff+0xc06]=(byte)(t1b=(t1b-1)&0xffff);
	  }
	}

	// CIA 2's timers mirror CIA 1's, but their interrupts set nmi instead of irq.
	if(enable2a) {
	  if(t2a==0) {
	    t2a=latch2a;

	    if((regs[regsOff+0xd0e]&0x09)==0x09) regs[regsOff+0xd0e]--;

	    if((icr2set&0x01)!=0) {
	      nmi=true; regs[regsOff+0xd0d]=(byte)0x81;
	    }
	    else regs[regsOff+0xd0d]|=0x01;

	    if((regs[regsOff+0xd0f]&0x60)==0x40) regs[regsOff+0xd06]=(byte)(t2b=(t2b-1)&0xffff);
	  }
	  regs[regsOff+0xd04]=(byte)(t2a=(t2a-1)&0xffff);
	}

	if(enable2b) {
	  if(t2b==0) {
	    regs[regsOff+0xd06]=(byte)(t2b=latch2b);

	    if((regs[regsOff+0xd0f]&0x09)==0x09) regs[regsOff+0xd0f]--;

	    if((icr2set&0x02)!=0) {
	      nmi=true; regs[regsOff+0xd0d]=(byte)0x82;
	    }
	    else regs[regsOff+0xd0d]|=0x02;

	  }
	  else {
	    if((regs[regsOff+0xd0f]&0x60)==0) regs[regsOff+0xd06]=(byte)(t2b=(t2b-1)&0xffff);
	  }
	}

      }
    }

    // draw the text screen with colors from color ram
    int am=1024;
    // Renders after all frames of this call: screen codes from 1024-2023 of peekMem, each cell's
    // color from the matching color RAM offset (0x400 + 1024 = 0x800), and the background from the
    // low nibble of VIC register 0x21.
    for(int jj=0;jj<25;jj++)
      for(int ii=0;ii<40;ii++) {
	// Glyphs come from charMem, and the color bytes were masked to 4 bits when stored, so both
	// palette indexes stay within 0..15.
	putCBMChar(0xff&peekMem[am],ii,jj,regs[regsOff+0x400+am],0xf&regs[regsOff+0x21]);
	am++;
      }

  }

  // Pack flags to a register value
  private final byte get_flags() {
    byte rg;

    if (neg_zero_flags==0) { rg=0x22; }
    else { rg=(byte)(0x20+(neg_zero_flags&0x80)); }

    if (overflow_flag) {  rg+=0x40; }
    if (break_flag) {  rg+=0x10; }
    if (decimal_flag) {  rg+=0x08; }
    if (int_flag) {  rg+=0x04; }
    if (carry_flag) { rg++; }

    return rg;
  }

  // Set flags from a register value
  private final void set_flags(byte rg) {
    // Z becomes 0 and N becomes 0x81 or 0x01. Both are non-zero and keep bit 7, so a value with N
    // and Z both set comes back with Z only.
    if((rg&0x02)!=0) { neg_zero_flags=0; }
    else { neg_zero_flags=(byte)((rg&0x80)+1); }

    overflow_flag=(rg&0x40)!=0;
    break_flag=(rg&0x10)!=0;
    decimal_flag=(rg&0x08)!=0;
    int_flag=(rg&0x04)!=0;
    carry_flag=(rg&1)!=0;
  }

  /**
   * break_flag starts true, and every set_flags call in the shown code ORs in 0x30, so it stays
   * true. get_flags therefore always has bit 4 set, and the IRQ entry masks it off.
   */
  private boolean overflow_flag=false,break_flag=true,
    decimal_flag=false,int_flag=false,carry_flag=false;

  // zero when the Z flag is set, otherwise bit 7 holds the N flag
  private byte neg_zero_flags=1;

  /**
   * Reads a little-endian word from peekMem, masking the bytes so that high values do not go
   * negative. addr must be at most 0xfffe.
   */
  private final int deek(int addr) {
    return (peekMem[addr]&0xff)+((peekMem[addr+1]<<8)&0xff00);
  }

  private final void ADC(byte byt) {
    int p=0;
    if(carry_flag) p=1;

    // Decimal mode adds digit by digit, while Z comes from the plain binary sum. Example: 0x19 +
    // 0x28 with carry clear: low digits 9+8=17, ≥10 so +6 → 0x17, then the tens add up to 0x47.
    if(decimal_flag) {
      int result=(a_reg&0xf)+(byt&0xf)+p;

      if((result&0xff)>=10) result=(result&0xff00)+((result+6)&0xff);
      // Keeps the carry out of the low digit at one, by rebuilding the result as the low nibble
      // plus 0x10 when the adjusted sum reaches 0x20.
      if((result&0xff)>=0x20) result=(result&0xff0f)+0x10;
      result=result+((a_reg&0xf0)+(byt&0xf0));

      boolean neg=(result&0x80)!=0;
      boolean zero=(((a_reg&0xff)+(byt&0xff)+p)&0xff)==0;

      if (neg&&zero) System.out.println("negative zero fuckup in ADC");

      neg_zero_flags=(byte)result;
      if(zero) neg_zero_flags=0;
      else if(neg_zero_flags==0) neg_zero_flags++;
      overflow_flag=(~((a_reg & 0xff)^(byt & 0xff))&((a_reg & 0xff)^(result&0xff)) & 0x80)!=0;

      // A result of 0xa0 or more means the tens digit overflowed. The +0x60 turns it into the next
      // hundred. Example: 0x55 + 0x55 → 0xb0 → carry, 0x110, and A = 0x10.
      if(result>=0xa0) carry_flag=true; else carry_flag=false;

      if(carry_flag) result+=0x60;

      a_reg=(byte)result;
    }
    else {
      // Binary add: carry is bit 8 of the 9-bit sum. Example: 0x50 + 0x50 gives 0xa0 with carry
      // clear, N set and V set, because two positive operands produced a negative result.
      int result=(a_reg&0xff)+(byt&0xff)+p;

      neg_zero_flags=(byte)result;
      overflow_flag=(~((a_reg & 0xff)^(byt & 0xff))&((a_reg & 0xff)^(result&0xff)) & 0x80)!=0;

      if((result & 0xff00)!=0) carry_flag=true; else carry_flag=false;

      a_reg=(byte)result;
    }
  }

  /**
   * The borrow is the inverse of carry. Both modes add 256 first, so bit 8 of the result means no
   * borrow happened.
   */
  private final void SBC(byte byt) {
    int p=0;
    if(!carry_flag) p=1;

    if(decimal_flag) {
      // Example: 0x42 - 0x15 with carry set: 2+256-5 = 253, below 256 so -6 → 247, then +0x40-0x10
      // → 0x127. Carry is set and A becomes 0x27.
      int result=(a_reg&0xf)+256-((byt&0xf)+p);

      if(result<256) result-=6; if(result<240) result+=16; result=result+(a_reg&0xf0)-(byt&0xf0);

      boolean neg=(result&0x80)!=0;
      boolean zero=(((a_reg&0xff)-(byt&0xff)-p)&0xff)==0;

      if(neg&&zero) System.out.println("negative zero fuckup in SBC");
      neg_zero_flags=(byte)result;
      if(zero) neg_zero_flags=0;
      else if(neg_zero_flags==0) neg_zero_flags++;

      overflow_flag=(~((result&0xff)^(byt&0xff))&((a_reg&0xff)^(byt&0xff))&0x80)!=0;

      if((result&0xff00)!=0) carry_flag=true; else carry_flag=false;

      // When a borrow happened, the tens digit is adjusted by 0x60 inside the low byte only.
      if(!carry_flag) result=(result&0xff00)+(((result&0xff)-0x60)&0xff);

      a_reg=(byte)result;
    }
    else {
      // Example: 0x10 - 0x20 with carry set: 256+16-32 = 240 (0xf0), so carry clears and N sets. V
      // is set when A and the operand differ in sign and the result takes the operand's sign.
      int result=256+(a_reg&0xff)-(byt&0xff)-p;

      neg_zero_flags=(byte)result;

      overflow_flag=(~((result&0xff)^(byt&0xff))&((a_reg&0xff)^(byt&0xff))&0x80)!=0;

      if((result&0xff00)!=0) carry_flag=true; else carry_flag=false;
      a_reg=(byte)result;
    }
  }


  // Memory
  // ------

  private byte peekMem[]=new byte[0x10000];
  /**
   * true means the ROM or I/O image sits inside peekMem, so the CPU reads it directly, and the
   * matching array below holds the RAM it hides. false means the reverse.
   */
  private boolean basicPaged=false,kernalPaged=false,charPaged=false,hardwarePaged=false;

  /**
   * These arrays load as ROM images. Once clearMem has paged basic, kernal and hardware in, those
   * three hold the hidden RAM instead, while charMem keeps the char ROM until port bit 2 is
   * cleared.
   */
  private byte basicMem[]=new byte[0x2000];
  private byte kernalMem[]=new byte[0x2000];
  private byte charMem[]=new byte[0x1000];
  private byte hardwareMem[]=new byte[0x1000];

  // VIC
  // ---

  private byte vicRegs[]=new byte[0x002f];

  // hardware registers live in peekMem while paged in, otherwise in hardwareMem
  private byte[] regs=hardwareMem;
  /**
   * Together with regs, this addresses the I/O page: register n sits at regs[regsOff+n] in either
   * place. Example: regsOff+0xc04 is CIA 1 register 4. Only swapHardware changes both.
   */
  private int regsOff;

  /**
   * Exchanges the 4 KB at 0xd000 with hardwareMem and points regs at whichever array now holds the
   * register image. Callers swap char out first, since both images use the same range of peekMem.
   */
  private final void swapHardware() {
    byte tmp;
    for(int ii=0;ii<0x1000;ii++) {
      tmp=hardwareMem[ii]; hardwareMem[ii]=peekMem[0xd000+ii]; peekMem[0xd000+ii]=tmp;
    }
    hardwarePaged=!hardwarePaged;

    if(hardwarePaged) { regs=peekMem; regsOff=0xd000; }
    else { regs=hardwareMem; regsOff=0; }
  }

  /**
   * A toggle: one call pages the BASIC image in, the next pages it out again. The same holds for
   * the kernal and char swaps below.
   */
  private final void swapBasic() {
    byte tmp;
    for(int ii=0;ii<0x2000;ii++) {
      tmp=basicMem[ii]; basicMem[ii]=peekMem[0xa000+ii]; peekMem[0xa000+ii]=tmp;
    }
    basicPaged=!basicPaged;
  }

  private final void swapKernal() {
    byte tmp;
    for(int ii=0;ii<0x2000;ii++) {
      tmp=kernalMem[ii]; kernalMem[ii]=peekMem[0xe000+ii]; peekMem[0xe000+ii]=tmp;
    }
    kernalPaged=!kernalPaged;
  }

  private final void swapChar() {
    byte tmp;
    for(int ii=0;ii<0x1000;ii++) {
      tmp=charMem[ii]; charMem[ii]=peekMem[0xd000+ii]; peekMem[0xd000+ii]=tmp;
    }
    charPaged=!charPaged;
  }

  // text output into the pixel buffer

  private final void putCBMChar(int ch,int chx,int chy,int fglcol,int bgpcol) {
    // The cell's top-left pixel is chx*8 + 320*chy*8. Example: column 2, row 1 starts at 16 + 2560
    // = 2576. Each glyph row is one byte of charMem at ch*8, with bit 7 as the leftmost pixel.
    int bb,mask;
    byte fgpcol=(byte)fglcol;
    bgpcol=(byte)bgpcol;
    int adr=chx*8+320*chy*8;
    for(int jj=0;jj<8;jj++) {
      bb=0xff&charMem[ch*8+jj];
      mask=128;
      for(int ii=0;ii<8;ii++) {
	// Subtracting each mask in turn, from 128 down, peels bits from high to low, so bb >= mask
	// tests exactly the current bit.
	if(bb>=mask) { bb-=mask; pixelBuffer[ii+320*jj+adr]=palette[fgpcol]; }
	else { pixelBuffer[ii+320*jj+adr]=palette[bgpcol]; }
	mask=mask>>1;
      }
    }
  }

  /**
   * Text longer than the row is cut at column 40. Each character is reduced with & 0x3f: 'A' (65)
   * becomes 1, and digits and space keep their codes.
   */
  private final void putCBMStr(String st,int chx,int chy,int fglcol,int bgpcol) {
    int l=st.length();
    if(chx+l>40) l=40-chx;

    for(int ii=0;ii<l;ii++) putCBMChar(st.charAt(ii)&0x3f,chx++,chy,fglcol,bgpcol);
  }

  private final String hexToString(int n,int length) {
    String str=Integer.toHexString(n).toUpperCase();

    // Pads with zeros or keeps the rightmost digits. A negative value comes as eight hex digits,
    // so a byte -1 with length 2 prints as FF.
    if(str.length()<=length) {
      while(str.length()<length) str="0"+str;
    }
    else str=str.substring(str.length()-length);

    return str;
  }

  /**
   * Indexed by opcode byte. In the patterns, "a" takes the byte after the opcode, "b" the byte
   * after that, and "*a" a branch target; putInst fills them in.
   */
  private final String[] instNames={
    "BRK","ORA ($a,X)","???","??? ($a,X)","??? $a","ORA $a","ASL $a","??? $a",
    "PHP","ORA #$a","ASL","??? #$a","??? $ba","ORA $ba","ASL $ba","??? $ba",
    "BPL $*a","ORA ($a),Y","???","??? ($a),Y","??? $a,X","ORA $a,X","ASL $a,X",
    "??? $a,X","CLC","ORA $ba,Y","???","??? $ba,Y","??? $a","ORA $ba,X",
    "ASL $ba,X","??? $ba,X","JSR $ba","AND ($a,X)","NOP","??? ($a,X)","BIT $a",
    "AND $a","ROL $a","??? $a","PLP","AND #$a","ROL","??? #$a","BIT $ba","AND $ba",
    "ROL $ba","??? $ba","BMI $*a","AND ($a),Y","???","??? ($a),Y","??? $a,X",
    "AND $a,X","ROL $a,X","??? $a,X","SEC","AND $ba,Y","???","??? $ba,Y","??? $ba,X",
    "AND $ba,X","ROL $ba,X","??? $ba,X","RTI","EOR ($a,X)","???","??? ($a,X)",
    "??? $a","EOR $a","LSR $a","??? $a","PHA","EOR #$a","LSR","??? #$a","JMP $ba",
    "EOR $ba","LSR $ba","??? $ba","BVC $*a","EOR ($a),Y","???","??? ($a),Y","??? $a,X",
    "EOR $a,X","LSR $a,X","??? $a,X","CLI","EOR $ba,Y","???","??? $ba,Y","??? $ba,X",
    "EOR $ba,X","LSR $ba,X","??? $ba,X","RTS","ADC ($a,X)","???","??? ($a,X)","??? $a",
    "ADC $a","ROR $a","??? $a","PLA","ADC #$a","ROR","??? #$a","JMP ($ba)","ADC $ba",
    "ROR $ba","??? $ba","BVS $*a","ADC ($a),Y","???","??? ($a),Y","??? $a,X","ADC $a,X",
    "ROR $a,X","??? $a,X","SEI","ADC $ba,Y","???","??? $ba,Y","??? $ba,X","ADC $ba,X",
    "ROR $ba,X","??? $ba,X","??? #$a","STA ($a,X)","??? #$a","??? ($a,X)","STY $a",
    "STA $a","STX $a","??? $a","DEY","??? #$a","TXA","??? #$a","STY $ba","STA $ba",
    "STX $ba","??? $ba","BCC $*a","STA ($a),Y","???","??? ($a),Y","STY $a,X","STA $a,X",
    "STX $a,Y","??? $a,Y","TYA","STA $ba,Y","TXS","??? $ba,Y","??? $ba,X","STA $ba,X",
    "??? $ba,Y","??? $ba,Y","LDY #$a","LDA ($a,X)","LDX #$a","??? ($a,X)","LDY $a",
    "LDA $a","LDX $a","??? $a","TAY","LDA #$a","TAX","??? #$a","LDY $ba","LDA $ba",
    "LDX $ba","??? $ba","BCS $*a","LDA ($a),Y","???","??? ($a),Y","LDY $a,X",
    "LDA $a,X","LDX $a,Y","??? $a,Y","CLV","LDA $ba,Y","TSX","??? $ba,Y","LDY $ba,X",
    "LDA $ba,X","LDX $ba,Y","??? $ba,Y","CPY #$a","CMP ($a,X)","??? #$a","??? ($a,X)",
    "CPY $a","CMP $a","DEC $a","??? $a","INY","CMP #$a","DEX","??? #$a","CPY $ba","CMP $ba",
    "DEC $ba","??? $ba","BNE $*a","CMP ($a),Y","???","??? ($a),Y","??? $a,X","CMP $a,X",
    "DEC $a,X","??? $a,X","CLD","CMP $ba,Y","???","??? $ba,Y","??? $ba,X","CMP $ba,X",
    "DEC $ba,X","??? $ba,X","CPX #$a","SBC ($a,X)","??? #$a","??? ($a,X)","CPX $a","SBC $a",
    "INC $a","??? $a","INX","SBC #$a","NOP","??? #$a","CPX $ba","SBC $ba","INC $ba",
    "??? $ba","BEQ $*a","SBC ($a),Y","???","??? ($a),Y","??? $a,X","SBC $a,X","INC $a,X",
    "??? $a,X","SED","SBC $ba,Y","???","??? $ba,Y","??? $ba,X","SBC $ba,X","INC $ba,X",
    "??? $ba,X"
  };

  /**
   * Draws one disassembly row on text row ch: address at column 0, three raw bytes at columns 5, 8
   * and 11, and the mnemonic at column 14. It returns the instruction's length in bytes, so a
   * caller can step to the next one.
   */
  private final int putInst(int addr,int ch) {
    // address
    putCBMStr(hexToString(addr,4),0,ch,1,0);

    // args
    putCBMStr(hexToString(peekMem[addr],2),5,ch,2,0);
    putCBMStr(hexToString(peekMem[addr+1],2),8,ch,2,0);
    putCBMStr(hexToString(peekMem[addr+2],2),11,ch,2,0);

    // instruction name
    String str=instNames[peekMem[addr]&0xff];
    int inc,pos;

    // A branch target is addr + 2 + the signed offset byte. Example: D0 FE at 0x1000 prints "BNE
    // $1000".
    if((pos=str.indexOf('*'))>=0) {
      inc=2; str=str.substring(0,pos)+hexToString(addr+2+peekMem[addr+1],4)+str.substring(pos+2);
    }
    else if((pos=str.indexOf('a'))>=0) {
      // Mnemonics are upper case, so lowercase a and b can only be placeholders. Example: 4C 00 C0
      // gives "JMP $b00" and then "JMP $C000", high byte before low.
      inc=2; str=str.substring(0,pos)+hexToString(peekMem[addr+1],2)+str.substring(pos+1);
      if((pos=str.indexOf('b'))>=0) {
	inc=3; str=str.substring(0,pos)+hexToString(peekMem[addr+2],2)+str.substring(pos+1);
      }
    }
    else inc=1;

    putCBMStr(str,14,ch,1,0);

    return inc;
  }

}
