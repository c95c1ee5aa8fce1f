/*
 * Computes and checks a two-byte error-correcting code for a byte block. ComputeECCCode builds
 * even and odd code bytes from per-byte row parity and per-bit column parity. The Is* checks pass
 * a stored code and a recomputed code to _GetECCResult, then classify the result by how many of
 * the 22 combined bits differ. When that count marks a data error, GetECC1BitErrorCorrectData
 * flips the indicated bit in place.
 */
package imc.tag.utils;

public class MedicECC {
	 /**
	  * Positions of the even and odd code bytes in the array ComputeECCCode returns.
	  */
	 public static int ECC_CODE_RESULT_INDEX_EVEN = 0;
	 public static int ECC_CODE_RESULT_INDEX_ODD = 1;
	 
	 public static String bin_byte(int b) {
		 return bin_byte(b, 8);
	 }
	 
	 /**
	  * Gives the low power bits of b as a string, most significant first, cutting off high bits or
	  * left-padding with zeros; e.g. bin_byte(5, 4) gives "0101" and bin_byte(0x1FF, 8) gives
	  * "11111111".
	  */
	 public static String bin_byte(int b, int power) {
		 String val = "";
		 
		 if (b == 0) {
			 return (new String(new char[power])).replace('\0', '0');
		 } else {
			 while (b > 0) {
				 if ((b & 1) == 1) {
					 val = "1" + val;
				 } else {
					 val = "0" + val;
				 }
				 b = b >> 1;
			 }
			 
			 if (val.length() >= power) {
				 val = val.substring(val.length()-power, val.length());
			 } else {
				 String zeros = (new String(new char[(power - val.length())])).replace('\0', '0');
				 val = zeros + val;
			 }
		 }
		 
		 return val;
	 }
	 
	 public static int bin_string_count_1s(String str) {
		 // Counts ones as the length lost when every "1" is removed; e.g. "10110" loses 3.
		 int length1s = str.length() - str.replaceAll("1", "").length();
		 return length1s;
	 }
	 
	 public static int bin_string_count_0s(String str) {
		 int length0s = str.length() - str.replaceAll("0", "").length();
		 return length0s;
	 }

	 public static boolean IsECCCodeAndDataGood(int eccCodeMSB, int eccCodeLSB, int eccEccMSB, int eccEccLSB) {
		 return (_GetECCResult(eccCodeMSB, eccCodeLSB, eccEccMSB, eccEccLSB) == 0);
	 }

	 public static boolean IsECCDataIn1BitError(int eccCodeMSB, int eccCodeLSB, int eccEccMSB, int eccEccLSB) {
		 // Exactly 11 differing bits out of 22 is the pattern taken as one flipped data bit.
		 String bin_word = bin_byte(_GetECCResult(eccCodeMSB, eccCodeLSB, eccEccMSB, eccEccLSB), 22);
		 return (bin_string_count_1s(bin_word) == 11);
	 }

	 public static boolean IsECCCodeIn1BitError(int eccCodeMSB, int eccCodeLSB, int eccEccMSB, int eccEccLSB) {
		 String bin_word = bin_byte(_GetECCResult(eccCodeMSB, eccCodeLSB, eccEccMSB, eccEccLSB), 22);
		 // A single differing bit is taken as a flip in the stored code itself, with the data
		 // intact.
		 return (bin_string_count_1s(bin_word) == 1);
	 }

	 public static boolean IsECCCodeAndDataNonRecoverable(int eccCodeMSB, int eccCodeLSB, int eccEccMSB, int eccEccLSB) {
		 String bin_word = bin_byte(_GetECCResult(eccCodeMSB, eccCodeLSB, eccEccMSB, eccEccLSB), 22);
		 int bin_word_count_1s = bin_string_count_1s(bin_word);
		 // Any nonzero count other than 1 or 11 fits neither single-bit case.
		 return (bin_word_count_1s != 0 && bin_word_count_1s != 1 && bin_word_count_1s != 11);
	 }

	 public static byte[] GetECC1BitErrorCorrectData(byte[] data, int eccCodeMSB, byte eccCodeLSB,
			 int eccEccMSB, byte eccEccLSB) {
		 //call IsECCDataIn1BitError(eccCodeMSB, eccCodeLSB, eccEccMSB, eccEccLSB) to see if correction is needed
		 
		 byte xor = (byte) ((eccCodeLSB ^ eccEccLSB) & (byte)0xFF);
		 
		 // The XOR of the two LSBs is read as a position: bits 7-3 pick the byte and bits 2-0 the
		 // bit, e.g. 0x2B gives byte 5, bit 3.
		 int bit_pattern = (xor & 0xFF) >> 3;
		 byte bit = (byte)(xor & (byte)0x07);

		 // Flips that bit in the caller's array, which is also returned; data must be longer than
		 // the byte index.
		 data[bit_pattern] = (byte)((data[bit_pattern] ^ (1 << bit)) & 0xFF);

		 return data;
	 }
	 
	 public static byte[] ComputeECCCode(byte[] data) {
		 int col = 0; // the column parity
		 int prt = 0; // temp parity 
		 
		 int ecc_even = 0; // hold the even bits of the ECC code
		 int ecc_odd = 0; // hold the odd bits of the ECC code
		 
		 int ecc_even_word = 0; // hold the even bits of the row parity
		 int ecc_odd_word = 0; // hold the odd bits of the row parity
		 
		 int pos = 0;
		 
		 // Each byte is XORed into col, giving per-bit column parity; a byte with odd parity
		 // toggles each of the 8 bits of its index pos, in the odd word where pos has that bit set
		 // and in the even word otherwise.
		 for (byte i: data) {
			 col = col ^ i;
			 prt = getParityBitForByte(i);
			 
			 if (prt > 0) {
				 if ((pos & 0x1) > 0) {
					 ecc_odd_word = ecc_odd_word ^ 0x01;
				 } else {
					 ecc_even_word = ecc_even_word ^ 0x01;
				 }
				 
				 if ((pos & 0x2) > 0) {
					 ecc_odd_word = ecc_odd_word ^ 0x02;
				 } else {
					 ecc_even_word = ecc_even_word ^ 0x02;
				 }
				 
				 if ((pos & 0x4) > 0) {
					 ecc_odd_word = ecc_odd_word ^ 0x04;
				 } else {
					 ecc_even_word = ecc_even_word ^ 0x04;
				 }
				 
				 if ((pos & 0x8) > 0) {
					 ecc_odd_word = ecc_odd_word ^ 0x08;
				 } else {
					 ecc_even_word = ecc_even_word ^ 0x08;
				 }
				 
				 if ((pos & 0x10) > 0) {
					 ecc_odd_word = ecc_odd_word ^ 0x10;
				 } else {
					 ecc_even_word = ecc_even_word ^ 0x10;
				 }
				 
				 if ((pos & 0x20) > 0) {
					 ecc_odd_word = ecc_odd_word ^ 0x20;
				 } else {
					 ecc_even_word = ecc_even_word ^ 0x20;
				 }
				 
				 if ((pos & 0x40) > 0) {
					 ecc_odd_word = ecc_odd_word ^ 0x40;
				 } else {
					 ecc_even_word = ecc_even_word ^ 0x40;
				 }
				 
				 if ((pos & 0x80) > 0) {
					 ecc_odd_word = ecc_odd_word ^ 0x80;
				 } else {
					 ecc_even_word = ecc_even_word ^ 0x80; 
				 }
			 }
			 
			 pos = pos + 1;
		 }
		 
		 // Each set bit of col toggles its 3-bit position in the same way; e.g. bit 5 (101)
		 // toggles 0x01 and 0x04 in ecc_odd and 0x02 in ecc_even.
		 for (byte i = 0; i < 8; ++i) {
			 if ((col & 0x1) > 0) {
				 if ((i & 0x1) > 0) {
					 ecc_odd = ecc_odd ^ 0x01; 
				 } else {
					 ecc_even = ecc_even ^ 0x01;
				 }
				 
				 if ((i & 0x2) > 0) {
					 ecc_odd = ecc_odd ^ 0x02; 
				 } else {
					 ecc_even = ecc_even ^ 0x02;
				 }
				 
				 if ((i & 0x4) > 0) {
					 ecc_odd = ecc_odd ^ 0x04; 
				 } else {
					 ecc_even = ecc_even ^ 0x04;
				 } 
			 }
			 
			 col = col >> 1;
		 }
		 
		// ecc will be a 24-bit int, but we will never use the first 2
		// so just chop after the LSB + 1
		byte[] ecc = new byte[2];
		// Column bits fill bits 0-2 and row bits sit above them, with anything past bit 7 dropped;
		// for data {0x01}, ecc_even is 7 and ecc_even_word is 0xFF, so the even byte is 0xFF and
		// the odd byte 0x00.
		ecc[ECC_CODE_RESULT_INDEX_EVEN] = (byte)((ecc_even | (ecc_even_word << 3)) & 0xFF);
		ecc[ECC_CODE_RESULT_INDEX_ODD] = (byte)((ecc_odd | (ecc_odd_word << 3)) & 0xFF);
		return ecc;
	 }

	 public static int _GetECCResult(int eccCodeMSB, int eccCodeLSB, int eccEccMSB, int eccEccLSB) {
		 int ecc_code_word = eccCodeLSB;
		 // MSB sits above an 11-bit LSB field; the XOR below has a bit set wherever the stored and
		 // computed codes differ, so 0 means they match.
		 ecc_code_word = ecc_code_word | (eccCodeMSB << 11);

		 int ecc_ecc_word = eccEccLSB;
		 ecc_ecc_word = ecc_ecc_word | (eccEccMSB << 11);

		 return (ecc_code_word ^ ecc_ecc_word);
	 }
	 
	 /**
	  * Returns 1 when the low 8 bits of b hold an odd number of ones, e.g. 0x07 gives 1 and 0x03
	  * gives 0.
	  */
	 public static byte getParityBitForByte(int b) {
		 int parity = 0;
		 
		 if ((b & 0x01) > 0) {
			 parity = parity + 1;
		 }
		 
		 if ((b & 0x02) > 0) {
			 parity = parity + 1;
		 }
		 
		 if ((b & 0x04) > 0) {
			 parity = parity + 1;
		 }
		 
		 if ((b & 0x08) > 0) {
			 parity = parity + 1;
		 }
		 
		 if ((b & 0x10) > 0) {
			 parity = parity + 1;
		 }
		 
		 if ((b & 0x20) > 0) {
			 parity = parity + 1;
		 }
		 
		 if ((b & 0x40) > 0) {
			 parity = parity + 1;
		 }
		 
		 if ((b & 0x80) > 0) {
			 parity = parity + 1;
		 }
		 
		 if ((parity & 1) > 0) {
			 return 1;
		 } else {
			 return 0;
		 }
		 
	 }	 
}
