// 8.24 fixed-point maths in a long: 1.0 is 1 << 24, PI is 0x3243f6a
public class MathFP
{
    /**
     * One 8.24 sine per whole degree, so index 0 to 359; sin and cos read it directly and throw
     * ArrayIndexOutOfBoundsException for an index outside that range.
     */
    static long[] sin = new long[360];
    /**
     * Entry k is read by atan as the angle, in radians, whose sine is -1 + k/100, so entry 0
     * stands for sine -1, 100 for 0 and 200 for 1.
     */
    static long[] asin = new long[201];
    
    /**
     * The whole part of a times b is already 8.24, and only the 24-bit fraction product needs the
     * shift back. For example, 1.5 times 2.0 gives 1 * 2.0 plus (0.5 * 2.0), which is 3.0; for a
     * negative a the arithmetic shift and mask still add up to a.
     */
    static long mul(long a, long b)
    {
        // split a so that neither product overflows
        return (a >> 24) * b + (((a & 0xFFFFFF) * b) >> 24);
    }
    
    static long div(long a, long b)
    {
        // Shifting before dividing keeps the 24 fraction bits, so 1.0 / 2.0 is 2^48 / 2^25 = 2^23
        // = 0.5; a must stay under 2^39 in size, and a zero b throws ArithmeticException.
        return (a << 24) / b;
    }
    
    static long sqrt(long a)
    {
        // The 8.24 root is sqrt(a * 2^24); pre-shifting by as much of 24 as fits under 2^62, in
        // even steps, lets the last line shift back by a whole half. For example, 4.0 = 2^26 keeps
        // shift 24, so the root of 2^50 is 2^25 = 2.0.
        int shift = 24;
        while (shift > 0 && a >= 1L << (62 - shift))
        {
            shift -= 2;
        }
        long n = a << shift;
        long root = 0;
        long bit = 1L << 62;
        // Starts from the highest power of four not above n, so the digit-by-digit loop below
        // yields floor(sqrt(n)).
        while (bit > n)
        {
            bit >>= 2;
        }
        while (bit != 0)
        {
            if (n >= root + bit)
            {
                n -= root + bit;
                root = (root >> 1) + bit;
            }
            else
            {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root << ((24 - shift) / 2);
    }
    
    static long sin(int degrees)
    {
        return sin[degrees];
    }
    
    static long cos(int degrees)
    {
        // cos(d) = sin(d + 90), so degrees must be 0 to 359; for example, 300 reads entry 30,
        // which is 0.5.
        return sin[(degrees + 90) % 360];
    }
    
    static long trueSin(long degrees)
    {
        // Java's % keeps the sign of degrees, so the result lies between -360 and 360 before
        // folding into -180 to 180.
        degrees %= (360L << 24);
        if (degrees > (180L << 24))
        {
            degrees -= (360L << 24);
        }
        else if (degrees < -(180L << 24))
        {
            degrees += (360L << 24);
        }
        // sin(180 - d) = sin(d) keeps the series within -90 to 90 degrees
        if (degrees > (90L << 24))
        {
            degrees = (180L << 24) - degrees;
        }
        else if (degrees < -(90L << 24))
        {
            degrees = -(180L << 24) - degrees;
        }
        // Degrees to radians: 90 degrees gives 90 * PI / 180 = PI/2. Each series term is the
        // previous one times -x^2 / ((2n)(2n+1)), so n = 1 gives -x^3/6, and the sum runs to the
        // x^17 term.
        long x = mul(degrees, 0x3243f6a) / 180;
        long x2 = mul(x, x);
        long term = x;
        long sum = x;
        for (int n=1; n < 9; n++)
        {
            term = -mul(term, x2) / (2 * n * (2 * n + 1));
            sum += term;
        }
        return sum;
    }
    
    static long trueAsin(long x)
    {
        // bisect the angle in degrees whose sine is x
        long low = -(90L << 24);
        long high = (90L << 24);
        // Holds only because trueSin rises across -90 to 90; it stops once the interval is 2^-24
        // degree wide, and an x outside -1 to 1 ends at an end point.
        while (high - low > 1)
        {
            long mid = (low + high) >> 1;
            if (trueSin(mid) < x)
            {
                low = mid;
            }
            else
            {
                high = mid;
            }
        }
        return mul(high, 0x3243f6a) / 180;
    }
    
    static long atan(long x)
    {
        // Only one level of recursion happens, since 1/x lies within -1 to 1.
        if (x > (1L << 24) || x < -(1L << 24))
        {
            // atan(x) = +-PI/2 - atan(1/x)
            return (x > 0 ? 0x3243f6a / 2 : -0x3243f6a / 2) - atan(div((1L << 24), x));
        }
        // atan(x) = asin(x / sqrt(1 + x * x)), between the table's steps of 0.01
        long s = div(x, sqrt((1L << 24) + mul(x, x))) * 100 + (100L << 24);
        // s is the sine times 100 plus 100, so its whole part is the table index and its fraction
        // the weight between entries. For example, x = 1.0 gives s = 170.71, which blends entries
        // 170 and 171 by 0.71.
        int k = (int) (s >> 24);
        return asin[k] + mul(asin[k + 1] - asin[k], s & 0xFFFFFF);
    }
}
