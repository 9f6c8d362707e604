/*
 * Supplies 20.12 fixed-point arithmetic on plain ints, where 4096 stands for 1.0. It converts to
 * and from ints and decimal strings, rounds, and multiplies and divides by shrinking both operands
 * to stay within 32 bits at the cost of low bits. It also provides a Newton square root and
 * polynomial sine and arcsine, from which cos, acos and atan are built. sqrt and the trig
 * functions all go through multiply and divide, so their precision limits carry over.
 */
package app.trial;

public final class MathUtil {
    
    
    // Fixed point 20:12
    private static int FRAC_BITS   = 12;
    private static int DECIMALS = 4;
    /**
     * ONE is 4096, and FRAC_MASK is 4095, selecting the fraction bits.
     */
    private static int ONE = 1 << FRAC_BITS;
    private static int FRAC_MASK = ONE-1;
    private static int DECIMAL_SCALE = 10000;
    private static int ZERO_SHIFT = 0;

    /**
     * 12868 / 4096 is about 3.1416.
     */
    private static int PI_FIXED = 12868;
    private static int[] SERIES_TERMS = {ONE, 11134, 30266, 82270, 223636};
    
    public static int PI = PI_FIXED;
    
    /**
     * roundAt adds half a unit before the shift; for negative values it subtracts it, and the
     * shift is taken on the magnitude, so halves round away from zero.
     */
    public static int round(int value) {
        // Example: 2.5 is 10240, adding 2048 gives 12288, and shifting gives 3; -2.5 gives -12288
        // and then -3.
        value = roundAt(value, 0);
        return value < 0 ? -(-value >> FRAC_BITS) : value >> FRAC_BITS;
    }
    
    public static int toFixed(int value) {
        // Only ints in -524288..524287 fit without losing high bits.
        return value << FRAC_BITS;
    }

    public static int fromInt(int value) { return toFixed(value); }

    /** Integer part (floor), the same shift as formatFixed. */
    public static int toInt(int value) { return value >> FRAC_BITS; }

    /** Fixed +1.0, 0 or -1.0. */
    public static int sign(int value) { return value > 0 ? ONE : (value < 0 ? -ONE : 0); }

    /**
     * Parses an optional sign, integer digits and up to four decimal digits, padding short
     * fractions with zeros and cutting longer ones. For "1.5", the fraction pads to 5000, adds 1
     * to give 5001, and yields 4096 + (5001 << 12) / 10000 = 4096 + 2048 = 6144. Without a point,
     * decPart stays 1, which adds (1 << 12) / 10000 = 0. An empty string fails at charAt.
     */
    public static int parseFixed(String value) {
        boolean negative = false;
        int decimalIdx = 0;
        int intPart = 0;
        int decPart = 1;

        if (value.charAt(0) == '-') {
            negative = true;
        }

        decimalIdx = value.indexOf('.');

        if (decimalIdx >= 0) {
            String decStr = value.substring(decimalIdx + 1, value.length());

            while (decStr.length() < DECIMALS) {
                decStr = decStr + "0";
            }

            if (decStr.length() > DECIMALS) {
                decStr = decStr.substring(0, DECIMALS);
            }

            decPart = Integer.parseInt(decStr) + 1;
        } else {
            decimalIdx = value.length();
        }

        // Skips the integer parse when no digits precede the point, as in ".5" or "-.5".
        if ((negative ? 1 : 0) != decimalIdx) {
            intPart = Integer.parseInt(value.substring(negative ? 1 : 0, decimalIdx));
        }

        int result =  (intPart << FRAC_BITS) + (decPart << FRAC_BITS ) / DECIMAL_SCALE;

        if (negative == true) {
            result = -result;
        }

        return result;
    }
    
    /**
     * Prints the sign, the integer part and exactly four truncated decimals; for example, -6144
     * becomes 1 and 2048, then 10000 * 2048 >> 12 = 5000, giving -1.5000.
     */
    public static String formatFixed(int value) {
        boolean negative = false;

        if (value < 0) {
            negative = true;
            value = -value;
        }

        int intPart = value >> FRAC_BITS;
        int decPart = (DECIMAL_SCALE * (value & FRAC_MASK)) >> FRAC_BITS;
        
        String decPartStr = Integer.toString(decPart);
        
        while(decPartStr.length() < DECIMALS) {
            decPartStr = "0" + decPartStr;
        }
        
        return (negative ? "-" : "") + Integer.toString(intPart) + "." + decPartStr;
    }
    
    private static int max(int a, int b) {
        return a >= b ? a : b;
    }
    
    private static int roundAt(int value, int decimals) {
        int roundStep = 10;
        
        for(int i = 0; i < decimals; i++) {
            roundStep *= 10;
        }
        
        // Both operands are whole, so divide takes its integer path, 20480 / roundStep; with
        // decimals 0 this is 20480 / 10 = 2048, half a unit.
        int half = divide(toFixed(5), toFixed(roundStep));
        
        if (value < 0) {
            half = -half;
        }
        
        return value + half;
    }
    
    
    /**
     * Example 1.5 * 2.5: 6144 and 10240 split into ah 1, al 2048, bh 2 and bl 2048, and the four
     * partial products give 8192 + 1024 + 2048 + 4096 = 15360, which is 3.75.
     */
    public static int multiply(int a, int b) {
        boolean negative = false;
        
        int shift = FRAC_BITS;
        int mask  = FRAC_MASK;
        
        // A whole-number operand lets a single plain int multiply give the result.
        if ((a & mask) == 0) {
            return (a >> shift) * b;
        }
        
        if ((b & mask) == 0) {
            return a * (b >> shift);
        }
        
        if ((a < 0 && b > 0) || (a > 0 && b < 0))  {
            negative = true;
        }
        
        if (a < 0) {
            a = -a;
        }
        
        if (b < 0) {
            b = -b;
        }
        
        // Halves both operands and drops one fraction bit per pass, which keeps their values but
        // loses a low bit, until both fit below 2^(31 - shift); the shift after the sum restores
        // 12 fraction bits.
        while (max(a, b) >= 1 << (31 - shift)) {
            a >>= 1;
            b >>= 1;

            shift--;
            mask >>= 1;
        }

        int ah = a >> shift;
        int bh = b >> shift;
        int al = a & mask;
        int bl = b & mask;

        int result = (ah * bh << shift) + (al * bl >> shift) + ((a & ~mask) * bl >> shift) + (al * (b & ~mask) >> shift);

        result = result << (FRAC_BITS - shift);

        // With both operands non-negative, a negative sum means the products passed int range; the
        // method then logs and returns a raw 10 or -10 instead of the product.
        if (result < 0) {
            System.out.println("Threw a big wobbly with value of ");
            if (negative) {
                return -10;
            }

            return 10;
        }

        if (negative) {
            return -result;
        }
        
        return result;
    }
    
    /**
     * Example 1.0 / 1.5: (4096 << 12) / 6144 = 2730, about 0.6665. Division by a whole number uses
     * the integer path, where a zero divisor returns 0.
     */
    public static int divide(int a, int b) {
        boolean negative = false;
        
        int shift = FRAC_BITS;
        
        if (b == ONE) {
            return a;
        }
        
        if ((b & FRAC_MASK) == 0) {
            return (b >> shift) == 0 ? 0 : (a / (b >> shift));
        }
        
        if ((a < 0 && b > 0) || (a > 0 && b < 0))  {
            negative = true;
        }
        
        if (a < 0) {
            a = -a;
        }
        
        if (b < 0) {
            b = -b;
        }
        
        // The same scaling as multiply, so that a << shift stays within int range.
        while (max(a, b) >= (1 << (31 - shift))) {
            a >>= 1;
            b >>= 1;
            
            shift--;
        }
        
        int result = (a << shift) / b;
        result <<= (FRAC_BITS - shift);
        
        if (negative) {
            return -result;
        }
        
        return result;
    }
    
    public static int add(int a, int b) {
        return a + b;
    }
    
    public static int subtract(int a, int b) {
        return a - b;   
    }

    public static int abs(int a) {
        if (a < 0) {
            return -a;
        }

        return a;
    }

    /**
     * Newton's iteration for the square root, starting from (value + 1.0) / 2. For 4.0 (16384) it
     * goes 10240, then (10240 + 6553) >> 1 = 8396, approaching 8192. Zero and negative input give
     * 0.
     */
    private static int sqrtIterate(int value, int iterations) {
        if (value < 0) {
            return 0;
        }

        if (value == 0) {
            return 0;
        }

        int result = (value + ONE) >> 1;

        for(int i = 0; i < iterations; i++) {
            result = (result + divide(value, result)) >> 1;
        }

        if (result < 0) {
            return 0;
        }

        return result;
    }

    public static int sqrt(int value) {
        return sqrtIterate(value, 16);
    }

    /**
     * Calculates sine using a polynomial approximation.
     * @param radians angle in radians
     * @return sine in binary fixed format
     */
    public static int sin(int radians) {
        // Converts to degrees by multiplying by 180 / PI, then reduces the result into 0..360.
        int degrees = multiply(radians, divide(toFixed(180), PI));
        int degrees360 = degrees % toFixed(360);
        int mod = 0;

        if (degrees360 < 0) {
            degrees360 = toFixed(360) + degrees360;
        }

        // Folds the angle into -90..90 using sin(180 - d) = sin(d) and sin(d - 360) = sin(d).
        if (degrees360 >= toFixed(90) && degrees360 < toFixed(270)) {
            mod = toFixed(180) - degrees360;
        } else if (degrees360 >= toFixed(270) && degrees360 < toFixed(360)) {
            mod = -(toFixed(360) - degrees360);
        } else {
            mod = degrees360;
        }

        // Integer division of fixed degrees by 90 gives the angle as a fixed fraction of a right
        // angle, from -1.0 to 1.0.
        int param = mod / 90;
        int param2 = multiply(param, param);

        // Odd polynomial in param. At 90 degrees, param is 4096 and each multiply takes its
        // whole-number path, so the steps give -18, 308, -2338 and finally 4096, which is 1.0.
        int result = multiply(-18 >> ZERO_SHIFT, param2);
              result = multiply(result + (326 >> ZERO_SHIFT), param2);
              result = multiply(result - (2646 >> ZERO_SHIFT), param2);
              result = multiply(result + (6434 >> ZERO_SHIFT), param);

        return result;
    }

    private static int asin(int value) {
        // Input outside -1.0..1.0 returns 0.
        if (abs(value) > ONE) {
            return 0;
        }

        boolean neg = value < 0;

        if (value < 0) {
            value = -value;
        }

        int result = multiply(35 >> ZERO_SHIFT, value);
            result = multiply(result - (146 >> ZERO_SHIFT), value);
            result = multiply(result + (347 >> ZERO_SHIFT), value);
            result = multiply(result - (877 >> ZERO_SHIFT), value);
            result = result + (6434 >> ZERO_SHIFT);

            // A polynomial in |x| times sqrt(1 - |x|) is subtracted from PI / 2; at x = 1.0 the
            // root is 0 and the result is PI / 2, which is 6434. The sign is restored for negative
            // input.
            result = (PI / 2) - multiply(sqrt(ONE - value), result);
           
            if (neg) {
                return -result;
            }

        return result;
    }

    public static int cos(int radians) {
        // Uses cos(x) = sin(PI / 2 - x).
        return sin((PI / 2) - radians);
    }

    public static int acos(int value) {
        return (PI / 2) - asin(value);
    }

    public static int atan(int value) {
        // Uses atan(x) = asin(x / sqrt(1 + x * x)), so it shares asin's precision.
        return asin(divide(value, sqrt(ONE + multiply(value, value))));
    }
}
