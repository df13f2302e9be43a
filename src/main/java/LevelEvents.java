final class LevelEvents
{

    public final void reset(Rider rider)
    {
        this.rider = rider;
        score = 0;
        pending = 0;
        heldTrick = 0;
        armedForce = 0;
    }

    public final void trickLanded(int trick)
    {
        score += TRICK_POINTS[trick];
    }

    public final void trickHeld(int trick)
    {
        heldTrick = trick;
    }

    public final void trickReleased()
    {
        heldTrick = 0;
    }

    // The rider is back in the riding pose: the held trick's points count
    public final void trickEnded()
    {
        score += pending;
        pending = 0;
    }

    public final void onCrash()
    {
        // Unbanked hold points are lost, while points already in score stay.
        pending = 0;
        heldTrick = 0;
    }

    public final void update()
    {
        // While trick 2 is held it adds 2 a step, so two steps bank 4 at trickEnded.
        pending += HOLD_POINTS[heldTrick];
        // a bump board kicks the bike once each time its rear axle rolls forward over it
        int from = rider.rearAxle.prevPos.x;
        int to = rider.rearAxle.pos.x;
        for(int i = 0; i < GameUtil.bumps.length; i += 2)
            if(from < GameUtil.bumps[i] && to >= GameUtil.bumps[i])
                armedForce = GameUtil.bumps[i + 1];
    }

    /**
     * The force is handed out once and cleared, so a second read gives 0.
     */
    public final int bumpForce()
    {
        int force = armedForce;
        armedForce = 0;
        return force;
    }

    // Points of a one-shot trick, and of each step a held trick is held, by trick
    private static final int[] TRICK_POINTS = {0, 100, 0, 0, 0, 0, 0, 150};
    private static final int[] HOLD_POINTS = {0, 0, 2, 3, 4, 5, 3, 0};
    public int score;
    private int pending;
    private int heldTrick;
    private int armedForce;
    private Rider rider;
}
