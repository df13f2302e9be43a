/**
 * A mutable 2D vector in 16.16 fixed point. set, add, sub, scale and normalize change it in place,
 * while plus, minus and scaled return new vectors. Products go through GameUtil.mul, so a factor
 * of 65536 means 1.0.
 */
final class Vec2
{

    public Vec2(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public final void set(Vec2 v)
    {
        x = v.x;
        y = v.y;
    }

    public final void add(Vec2 v)
    {
        x += v.x;
        y += v.y;
    }

    public final void sub(Vec2 v)
    {
        x -= v.x;
        y -= v.y;
    }

    public final void scale(int f)
    {
        x = GameUtil.mul(x, f);
        y = GameUtil.mul(y, f);
    }

    // Scales to length 1.0; a zero vector stays zero
    public final void normalize()
    {
        // Worked: (3.0, 4.0) has squared length 25.0 and length 5.0, giving about (0.6, 0.8). The
        // check skips the division for a zero vector.
        int length = GameUtil.sqrt(lengthSquared());
        if(length != 0)
        {
            x = GameUtil.divide(x, length);
            y = GameUtil.divide(y, length);
        }
    }

    public final Vec2 plus(Vec2 v)
    {
        return new Vec2(x + v.x, y + v.y);
    }

    public final Vec2 minus(Vec2 v)
    {
        return new Vec2(x - v.x, y - v.y);
    }

    public final Vec2 scaled(int f)
    {
        return new Vec2(GameUtil.mul(x, f), GameUtil.mul(y, f));
    }

    public final int dot(Vec2 v)
    {
        return GameUtil.mul(x, v.x) + GameUtil.mul(y, v.y);
    }

    public final long lengthSquared()
    {
        return GameUtil.lengthSquared(x, y);
    }

    public int x;
    public int y;
}
