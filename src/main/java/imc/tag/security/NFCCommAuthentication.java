/*
 * Computes and checks an 8-byte challenge response for tag authentication.
 * generateChallengeResponse packs two words, runs them through encode and writes the result out
 * big-endian. isTagAuthentic unpacks a response and a challenge, then runs the challenge through
 * decode, which uses a precomputed per-round table. It then steps each response word 32 times
 * through an LFSR and compares the two pairs of words. All members are static and share the key
 * arrays.
 */
package imc.tag.security;

import java.security.SecureRandom;

public class NFCCommAuthentication {
    private static final long DELTA = 0x9e3779b9L;

    // 128-bit cipher key (placeholder values)
    private static final long[] _CommKey = new long[] { 0L, 0L, 0L, 0L };

    // Precomputed per-round key schedule for decode, one pair per round (placeholder values)
    private static final long[][] _CommLFSRCalculatedValueArray = new long[32][2];

    public static long getMaxRangeRandomInt()
    {
          // Returns a full 64-bit random value; ANDing with -1 keeps every bit, so negative
          // results are possible.
          return (-1 & (new SecureRandom().nextLong()));
    }

    // XTEA-style encryption of a pair of 32-bit values, in place
    public static void encode (long[] v)
    {
        // Every step is masked with 0xffffffffL so the long variables behave like unsigned 32-bit
        // values; because + binds tighter than ^, each term is (mix + z) ^ (key + sum).
        long y = v[0], z = v[1], sum = 0, del = DELTA;
        int n = 32;

        while (n-- > 0) {
            y = ((y + (((z<<4L) ^ (z >> 5L)) + z ^ _CommKey[(int)((sum)&3L)] + sum)) & (0xffffffffL));
            // sum advances between the two half-rounds, so y picks its key word from sum & 3
            // before the add and z from (sum >> 11) & 3 after it.
            sum = (sum + del) & (0xffffffffL);
            z = ((z+(((y>>5L) ^ (y<<4L))+y ^ _CommKey[(int)(((sum>>11L)) &3)]+sum)) & (0xffffffffL));
        }
        v[0] = y;
        v[1] = z;
    }
    
    public static long[] decode (long[] v)
    {
        // sum starts at 32 * DELTA
        long y=v[0], z = v[1], sum = 84941944608L, del = DELTA;

        // n walks the schedule from its last row down, one row per pass.
        int n = _CommLFSRCalculatedValueArray.length - 1;

        // Counting sum down by DELTA until it reaches zero gives exactly 32 passes with n running
        // 31 to 0; z is undone before y, the reverse of encode's order.
        while (sum != 0) {
            // Masking y to 28 bits before the left shift and clearing its low 5 bits before the
            // right shift keeps both terms inside 32 bits; the round key comes from the table
            // rather than from _CommKey and sum.
            z=((z-((((y&(0x0fffffff))<<4L) ^ ((y&(0xffffffe0L))>>5L)) + y ^ _CommLFSRCalculatedValueArray [n][1])) & (0xffffffffL));
            sum -= del;
            y=((y-((((z&(0x0fffffff))<<4L) ^ ((z&(0xffffffe0L))>>5L)) + z ^ _CommLFSRCalculatedValueArray [n][0])) & (0xffffffffL));
            n--;
        }
        v[0]=y;
        v[1]=z;
        return v;
    }

    private static long getNextLFSRValue(  long value) {
        // One right shift per call; when the bit shifted out is 1 the feedback constant is XORed
        // in. Example: 6 gives 3, while 3 gives 1 XOR the constant.
        if ((1L & value) > 0L) {
            value = value >> 1;
            return value ^ 0xa6a6a6a6L; //myFeedbackPoly
        }
        else
        {
            return value >> 1;
        }
    }
    
    
    public static byte [] generateChallengeResponse(long challAsLongA, long challAsLongB)
    {
    	// These two words are transformed in place by encode.
    	long lTemp[] = { 0xFFFFFFFF & challAsLongA , challAsLongB };
    	NFCCommAuthentication.encode(lTemp);
        byte bsa[] = new byte[8]; 
        // Only the low 32 bits of each encoded word are written, most significant byte first.
        bsa[0] = (byte)(lTemp[0] >> 24 & 0xff);
        bsa[1] = (byte)(lTemp[0] >> 16 & 0xff);
        bsa[2] = (byte)(lTemp[0] >> 8 & 0xff);
        bsa[3] = (byte)(lTemp[0] >> 0  & 0xff);
        
        bsa[4] = (byte)(lTemp[1] >> 24 & 0xff);
        bsa[5] = (byte)(lTemp[1] >> 16 & 0xff);
        bsa[6] = (byte)(lTemp[1] >> 8 & 0xff);
        bsa[7] = (byte)(lTemp[1] >> 0 & 0xff);
        
        return bsa;
    }
    
    public static boolean isTagAuthentic(byte[] writePowerByteArray, byte[] bsaWriteChallenge)
    {
        // Both arrays must hold at least 8 bytes; each is read as two big-endian unsigned 32-bit
        // words, the same layout generateChallengeResponse writes.
        long value0 = ((writePowerByteArray[0] & 0xffL) << 24) | ((writePowerByteArray[1] & 0xffL) << 16) | ((writePowerByteArray[2] & 0xffL) << 8) | (writePowerByteArray[3] & 0xffL);
        long value1 = ((writePowerByteArray[4] & 0xffL) << 24) | ((writePowerByteArray[5] & 0xffL) << 16) | ((writePowerByteArray[6] & 0xffL) << 8) | (writePowerByteArray[7] & 0xffL);
    	    
        long challenge0 = ((bsaWriteChallenge[0] & 0xffL) << 24) | ((bsaWriteChallenge[1] & 0xffL) << 16) | ((bsaWriteChallenge[2] & 0xffL) << 8) | (bsaWriteChallenge[3] & 0xffL);
        long challenge1 = ((bsaWriteChallenge[4] & 0xffL) << 24) | ((bsaWriteChallenge[5] & 0xffL) << 16) | ((bsaWriteChallenge[6] & 0xffL) << 8) | (bsaWriteChallenge[7] & 0xffL);

        long challenge[] = {challenge0, challenge1 };
        // decode works on the array in place, so challenge now holds the decoded words.
        NFCCommAuthentication.decode(challenge);

        // Each response word is stepped 32 times on its own; the two never mix.
        for (int lfsr = 0; lfsr < 32; ++lfsr) {
            value0 = NFCCommAuthentication.getNextLFSRValue(value0);
            value1 = NFCCommAuthentication.getNextLFSRValue(value1);
        }
        
        // Success needs both words to match.
        if (value0 == challenge[0] && value1 == challenge[1]) {
            return true;
        } 
        else {
            return false;
        }
    }
}
