; Stand-in kernal ROM (8 KiB, $e000-$ffff) for Comeback64. It stands in for the C64's own
; kernal, which users supply themselves as roms/kernal.rom. It only clears the screen, prints
; a banner and READY., echoes keys from the keyboard buffer, runs SYS lines, offers CHROUT at
; $ffd2 and serves the IRQ, BRK and NMI vectors.

col	= $d3		; cursor column, 0-39
row	= $d6		; cursor row, 0-24
line	= $d1		; 2 bytes: screen address of the cursor's row
addr	= $14		; 2 bytes: address that a SYS line calls
tmp	= $22		; 3 bytes: work space
count	= 198		; keys waiting in the keyboard buffer
keys	= 631		; the keyboard buffer, 10 keys
irqvec	= $0314
screen	= $0400

	* = $e000

reset	sei
	cld
	ldx #$ff
	txs
	lda #6			; blue background
	sta $d021
	ldx #0
-	lda #14			; light blue text
	sta $d800,x
	sta $d900,x
	sta $da00,x
	sta $dae8,x
	lda #' '
	sta screen,x
	sta screen+$100,x
	sta screen+$200,x
	sta screen+$2e8,x
	inx
	bne -
	lda #<irqdef
	sta irqvec
	lda #>irqdef
	sta irqvec+1
	lda #0
	sta count
	sta col
	sta row
	sta line
	lda #>screen
	sta line+1
	cli
	ldx #banner-msgs
	jsr print

; Takes each key from the keyboard buffer and moves the others down.
wait	lda count
	beq wait
	lda keys
	pha
	ldx #0
-	lda keys+1,x
	sta keys,x
	inx
	cpx #9
	bne -
	dec count
	pla
	cmp #13
	beq enter
	jsr chrout
	jmp wait

; Enter: a line that reads SYS and a decimal address calls it; any other line stays as it is.
enter	lda #0
	sta addr
	sta addr+1
	tay
	tax
-	jsr next
	cmp sys,x
	bne done
	inx
	cpx #3
	bne -
	jsr next
digit	sec
	sbc #'0'
	cmp #10
	bcs done
	sta tmp+2
	lda addr		; addr = addr*10 + digit
	asl
	sta tmp
	lda addr+1
	rol
	sta tmp+1
	asl addr
	rol addr+1
	asl addr
	rol addr+1
	asl addr
	rol addr+1
	clc
	lda addr
	adc tmp
	sta addr
	lda addr+1
	adc tmp+1
	sta addr+1
	clc
	lda addr
	adc tmp+2
	sta addr
	bcc +
	inc addr+1
+	jsr next
	cmp #$ff
	bne digit
	jsr newline
	jsr call
	lda col
	beq +
	jsr newline
+	ldx #ready-msgs
	jsr print
	jmp wait
done	jsr newline
	jmp wait

call	jmp (addr)

; Returns the next screen code of the cursor's row that is not a space, or $ff at its end.
next	cpy #40
	bcs +
	lda (line),y
	iny
	cmp #' '
	beq next
	rts
+	lda #$ff
	rts

; Prints the text at msgs+x up to a zero byte.
print	lda msgs,x
	beq +
	jsr chrout
	inx
	bne print
+	rts

; CHROUT: prints the PETSCII character in A at the cursor (13 starts a new line); keeps A, X, Y.
chrout	pha
	sta tmp
	txa
	pha
	tya
	pha
	lda tmp
	cmp #13
	bne +
	jsr newline
	jmp ++
+	cmp #' '
	bcc ++
	cmp #'@'
	bcc +
	cmp #'_'+1
	bcs ++
	sbc #'@'-1		; carry is clear here: 64-95 become 0-31
+	ldy col
	sta (line),y
	iny
	sty col
	cpy #40
	bcc ++
	jsr newline
++	pla
	tay
	pla
	tax
	pla
	rts

; Moves the cursor to the start of the next row, scrolling the screen up below row 24.
newline	lda #0
	sta col
	lda row
	cmp #24
	bcs scroll
	inc row
	clc
	lda line
	adc #40
	sta line
	bcc +
	inc line+1
+	rts
scroll	!for i, 0, 3 {
	ldx #0
-	lda screen+40+i*240,x
	sta screen+i*240,x
	inx
	cpx #240
	bne -
	}
	lda #' '
	ldx #39
-	sta screen+24*40,x
	dex
	bpl -
	rts

; IRQ and BRK: save A, X and Y and go through the vector at $0314.
irq	pha
	txa
	pha
	tya
	pha
	jmp (irqvec)

irqdef	lda #$ff
	sta $d019
	pla
	tay
	pla
	tax
	pla
nmi	rti

sys	!byte 19, 25, 19	; screen codes of S, Y, S
msgs
banner	!text "STAND-IN FIRMWARE: NO C64 ROMS LOADED", 13	; goes on into READY.
ready	!text "READY.", 13, 0

	* = $ffd2
	jmp chrout

	* = $fffa
	!word nmi, reset, irq
