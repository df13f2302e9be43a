/**
 * Holds a distance constraint between two joints whose rest length comes from their positions at
 * construction. constrain computes k = rest²/(len²+rest²) minus one half (32768) in fixed point,
 * which is zero at the rest length. It then moves each end by k times the offset, so a stretched
 * stick gets a negative k and both ends close in equally.
 */
final class Stick
{

    public Stick(Joint first, Joint second)
    {
        pointA = first;
        pointB = second;
        Vec2 posA = first.pos;
        Vec2 posB = second.pos;
        restLength = GameUtil.sqrt(GameUtil.lengthSquared(posA.x - posB.x, posA.y - posB.y));
        restLengthSquared = (int)GameUtil.square(restLength);
    }

    // Pulls both ends toward the rest length using a square-root-free approximation
    public final void constrain()
    {
        int dx = pointA.pos.x - pointB.pos.x;
            int dy = pointA.pos.y - pointB.pos.y;
        int k = (int)GameUtil.lengthSquared(dx, dy);
        k = GameUtil.divide(restLengthSquared, k + restLengthSquared) - 32768;
        dx = GameUtil.mul(dx, k);
        dy = GameUtil.mul(dy, k);
        pointA.pos.x += dx;
        pointA.pos.y += dy;
        pointB.pos.x -= dx;
        pointB.pos.y -= dy;
    }

    private Joint pointA;
    private Joint pointB;
    private int restLength;
    private int restLengthSquared;
}
