/*
 * Integer modulus whose result takes the divisor's sign: mod(-3, 5) is 2.
 */
package imc.tag.utils;

public class MedicMath {

	public static int mod(int x, int y) {
		if (x == 0)
			return 0;
		int result = x % y;
		if (y < 0 && result > 0)
			return result += y;
		else if (y > 0 && result < 0)
			return result += y;
		else
			return result;
	}

}
