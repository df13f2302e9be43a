final class Stick
{

    public Stick(Joint first, Joint second)
    {
        pointA = first;
        pointB = second;
        Vec2 posA = first.pos;
        Vec2 posB = second.pos;
        restLength = GameUtil.sqrt(GameUtil.lengthSquared(posA.x - posB.x, posA.y - posB.y));
        lengthFactor = (int)GameUtil.square(restLength);
    }

    // Pulls both ends toward the rest length using a square-root-free approximation
    public final void constrain()
    {
        int i = pointA.pos.x - pointB.pos.x;
            int j = pointA.pos.y - pointB.pos.y;
        int k = (int)GameUtil.lengthSquared(i, j);
        k = GameUtil.divide(lengthFactor, k + lengthFactor) - 32768;
        i = GameUtil.mul(i, k);
        k = GameUtil.mul(j, k);
        pointA.pos.x += i;
        pointA.pos.y += k;
        pointB.pos.x -= i;
        pointB.pos.y -= k;
    }

    private Joint pointA;
    private Joint pointB;
    private int restLength;
    private int lengthFactor;
}
