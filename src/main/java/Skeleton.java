final class Skeleton
{

    public Skeleton(Joint[] joints)
    {
        this.joints = joints;
    }

    // Puts each joint where the pose places it on the bike's axis; the old position becomes prevPos
    public final void apply()
    {
        for(int i = 0; i < joints.length; i++)
        {
            Joint joint = joints[i];
            int along = pose[2 * i];
            int across = pose[2 * i + 1];
            // Keeping the old spot as prevPos gives the joint this move as velocity, so a crash
            // releasing it keeps the motion.
            joint.prevPos.set(joint.pos);
            joint.pos.x = origin.x + GameUtil.mul(axis.x, along) + GameUtil.mul(normal.x, across);
            joint.pos.y = origin.y + GameUtil.mul(axis.y, along) + GameUtil.mul(normal.y, across);
        }
    }

    private Joint[] joints;
    public int[] pose;
    public Vec2 origin;
    public Vec2 axis;
    public Vec2 normal;
}
