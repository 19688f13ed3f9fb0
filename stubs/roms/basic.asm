; Stand-in BASIC ROM (8 KiB) for Comeback64. It stands in for the C64's own BASIC ROM, which users
; supply themselves as roms/basic.rom. Nothing calls it, so it holds only zeros.

	* = $a000
	!fill $2000, 0
