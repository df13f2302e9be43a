final class Joint
{

    public Joint(int x, int y)
    {
        this(x, y, true);
    }

    // A joint that does not roll loses its velocity along the ground while it touches it
    public Joint(int x, int y, boolean rolls)
    {
        pos = new Vec2(x, y);
        prevPos = new Vec2(x, y);
        this.rolls = rolls;
    }

    public Vec2 pos;
    public Vec2 prevPos;
    public final boolean rolls;
    public boolean onGround;
    public boolean onRail;
    /**
     * Steps in a row spent on the ground, set back to 0 by the first step in the air.
     */
    public int contact;
    public boolean collided;
}
