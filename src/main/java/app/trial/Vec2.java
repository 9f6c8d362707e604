package app.trial;

public final class Vec2 {
    public int x;
    public int y;

    public Vec2() {
        x = MathUtil.toFixed(0);
        y = MathUtil.toFixed(0);
    }

    public Vec2(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void copyFrom(Vec2 other) {
        this.x = other.x;
        this.y = other.y;
    }

    /**
     * The length is sqrt(x^2 + y^2) in fixed point; components must stay small enough that the
     * squares fit in an int.
     */
    public final int length() { return MathUtil.sqrt(MathUtil.add(MathUtil.multiply(x, x), MathUtil.multiply(y, y))); }

    public static int distance(Vec2 va, Vec2 vb)
    {
        int dx = MathUtil.subtract(vb.x, va.x);
        int dy = MathUtil.subtract(vb.y, va.y);

        int squares = MathUtil.add(MathUtil.multiply(dx, dx), MathUtil.multiply(dy, dy));

        // A negative sum means the squares overflowed; 0 is returned in that case.
        if (squares < 0) {
            return 0;
        }

        return MathUtil.sqrt(squares);
    }

    /**
     * Gets angle between two vectors
     *
     * @return angle in degrees
     */

    public final int angleTo(Vec2 other)
    {
        int dot = MathUtil.add(MathUtil.multiply(x, other.x), MathUtil.multiply(y, other.y));

        int this_mag = MathUtil.sqrt(MathUtil.add(MathUtil.multiply(x, x), MathUtil.multiply(y, y)));
        int other_mag = MathUtil.sqrt(MathUtil.add(MathUtil.multiply(other.x, other.x), MathUtil.multiply(other.y, other.y)));
        // The cosine of the angle is dot divided by the product of the magnitudes; a zero vector
        // divides by a zero fixed value.
        int angle = MathUtil.divide(dot, MathUtil.multiply(this_mag, other_mag));

        angle = MathUtil.acos(angle);
        // The angle is divided by pi and multiplied by 180, then rounded to a whole number of
        // degrees.
        angle = MathUtil.divide(angle, MathUtil.parseFixed("3.14159265"));
        angle = MathUtil.multiply(MathUtil.toFixed(180), angle);
        return MathUtil.round(angle);
    }

    public final int bearingTo(Vec2 other) {
        // A target straight above or below is 90 or 270 degrees, as dy / dx has no value there.
        if (other.x == this.x) {
            return MathUtil.toFixed(other.y < this.y ? 90 : 270);
        }
        // atan's result is scaled by 57.2958 to get degrees, and its sign is flipped because
        // screen y grows downward.
        int atan  = MathUtil.atan(MathUtil.divide(MathUtil.subtract(other.y, y), MathUtil.subtract(other.x, x)));
        int angle = MathUtil.multiply(-atan, MathUtil.parseFixed("57.29577951"));

        // These branches bring the angle into 0..360 by quadrant; a target straight to the right
        // falls through to the final +360 case.
        if (other.y < this.y && other.x > this.x) {
            return angle;
        }

        if (other.y <= this.y && other.x < this.x) {
            return MathUtil.add(angle, MathUtil.toFixed(180));
        }

        if (other.y > this.y && other.x < this.x) {
            return MathUtil.add(angle, MathUtil.toFixed(180));
        }

        return MathUtil.add(angle, MathUtil.toFixed(360));
    }

}
