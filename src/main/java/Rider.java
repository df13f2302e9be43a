/*
 * Simulates and draws one rider: three bike joints and thirteen body joints are registered with
 * GameUtil together with the sticks that link them, and each update a Skeleton places the body
 * joints from a pose table blended along the bike's axis. update reads the keys bitmask, applies
 * tilts, jumps, braking and a speed floor by shifting joint positions (velocity is pos minus
 * prevPos), steps a numeric state machine, and detects crashes and the finish. Tricks play through
 * animFrames as pose steps that run forward, hold, or run backward through the pose queue. init
 * must run once before reset, update or draw.
 */
import javax.microedition.lcdui.Graphics;

final class Rider {

    /**
     * Index 0 is empty so that nextPose == 0 can mean no blend is running.
     */
    private static final int[][] poses = {null, GameUtil.pose1, GameUtil.pose2, GameUtil.pose3, GameUtil.pose4, GameUtil.pose5, GameUtil.pose6, GameUtil.pose7, GameUtil.pose8, GameUtil.pose9, GameUtil.pose10, GameUtil.pose11, GameUtil.pose12, GameUtil.pose13, GameUtil.pose14, GameUtil.pose15, GameUtil.pose16, GameUtil.pose17, GameUtil.pose18, GameUtil.pose19, GameUtil.pose20, GameUtil.pose21, GameUtil.pose22};
    /**
     * Per trick, a list of (pose, duration in ms) steps; trick 0 means none.
     */
    private static final int[][] animFrames = {null, GameUtil.trick1, GameUtil.trick2, GameUtil.trick3, GameUtil.trick4, GameUtil.trick5, GameUtil.trick6, GameUtil.trick7};
    // Poses each state settles into, indexed by state
    private static final int[][] transitions = {{1, 2}, {1}, {3}, {4}, {4}, {3}, new int[0], {5}, {6}, {7}, new int[0], {19, 20}, {21, 22}, new int[0]};
    /**
     * Input bits: 1 and 2 tilt, 4 charges a jump or cancels a trick, 8 brakes, and bits 4-7 carry
     * a trick number, which update clears on every call that handles input.
     */
    public int keys;
    /**
     * Set by update: 0 riding, 1 airborne, 2 charging, 3 jump launched, 4 descending near the
     * ground, 5 landing, 6 crashed, 7 braking, 8 and 9 tilting, 10 crashed when the finish
     * triggered, 11 a medal result, 12 any other result; it also indexes transitions.
     */
    private int state;
    /**
     * Milliseconds the jump key has been held on the ground, from 0 to 500; it drains by 41 per
     * airborne update.
     */
    private int jumpCharge;
    private boolean airborne;
    public int groundY;
    /**
     * Absolute dot product of the rear-to-front axle vector with the ground normal under the hip;
     * it is small when the bike lies along the slope.
     */
    public int pitch;
    public Joint rearAxle;
    public Joint frontAxle;
    private Joint chassis;
    private Joint frontWheel;
    private Joint rearWheel;
    private Joint frontFoot;
    private Joint rearFoot;
    private Joint frontKnee;
    private Joint rearKnee;
    private Joint hip;
    private Joint shoulders;
    private Joint farElbow;
    private Joint farHand;
    private Joint neck;
    private Joint head;
    private Joint nearHand;
    /**
     * currentPose blends toward nextPose (0 when none) over poseDuration ms, and poseProgress runs
     * from 0 to 65536 as the blend fraction.
     */
    private int currentPose;
    private int nextPose;
    private int poseDuration;
    private int poseProgress;
    private Skeleton skeleton;
    public int trick;
    /**
     * Current step in the trick's animFrames; -1 while a trick waits for an earlier blend to
     * finish.
     */
    private int frameIndex;
    /**
     * 0 no trick, 1 stepping forward, 2 holding the last step, 3 stepping back toward pose 1.
     */
    public int animState;
    /**
     * Countdown in ms after a crash or the finish; it is set to 2000 and reduced by 41 per update.
     */
    public int timer;
    /**
     * Point the next respawn is measured from; it is set on each crash.
     */
    private int respawnX;
    public LevelEvents events;
    private int riderIndex;
    private Vec2 averageVelocity;
    public Vec2 cameraPos;
    /**
     * Milliseconds both axles have stayed on the ground; the finish test in game mode 1 uses it.
     */
    private int groundTime;

    public Rider()
    {
        groundTime = 0;
    }

    public final void init(int index)
    {
        riderIndex = index;
        // The bike joints are placed before any stick is made, because each Stick takes its rest
        // length from its joints' current positions; the wheelbase therefore equals pose1[0].
        rearAxle = new Joint(0, 0);
        frontAxle = new Joint(GameUtil.pose1[0], 0);
        chassis = new Joint(GameUtil.pose1[24], GameUtil.pose1[25], false);
        GameUtil.addBikeJoint(riderIndex, rearAxle);
        GameUtil.addBikeJoint(riderIndex, frontAxle);
        GameUtil.addBikeJoint(riderIndex, chassis);
        GameUtil.addBikeStick(riderIndex, new Stick(rearAxle, frontAxle));
        GameUtil.addBikeStick(riderIndex, new Stick(rearAxle, chassis));
        GameUtil.addBikeStick(riderIndex, new Stick(frontAxle, chassis));
        frontWheel = new Joint(0, 0);
        rearWheel = new Joint(0, 0);
        frontFoot = new Joint(0, 0);
        rearFoot = new Joint(0, 0);
        frontKnee = new Joint(0, 0);
        rearKnee = new Joint(0, 0);
        hip = new Joint(0, 0);
        shoulders = new Joint(0, 0);
        farElbow = new Joint(0, 0);
        farHand = new Joint(0, 0);
        neck = new Joint(0, 0);
        head = new Joint(0, 0);
        nearHand = new Joint(0, 0);
        currentPose = 1;
        nextPose = 0;
        skeleton = new Skeleton(new Joint[] {
            frontWheel, rearWheel, frontFoot, rearFoot, frontKnee, rearKnee, hip, shoulders, farElbow, farHand, 
            neck, head, nearHand
        });
        // Posing the body before its sticks are made gives them pose 1's proportions as rest
        // lengths. With state 0 this call also queues pose 2, but at progress 0 the shape is still
        // pose 1, and reset clears the queue.
        updatePose();
        skeleton.apply();
        GameUtil.addSkeleton(riderIndex, skeleton);
        GameUtil.addRiderJoint(riderIndex, frontWheel);
        GameUtil.addRiderJoint(riderIndex, rearWheel);
        GameUtil.addRiderJoint(riderIndex, frontFoot);
        GameUtil.addRiderJoint(riderIndex, rearFoot);
        GameUtil.addRiderJoint(riderIndex, frontKnee);
        GameUtil.addRiderJoint(riderIndex, rearKnee);
        GameUtil.addRiderJoint(riderIndex, hip);
        GameUtil.addRiderJoint(riderIndex, shoulders);
        GameUtil.addRiderJoint(riderIndex, farElbow);
        GameUtil.addRiderJoint(riderIndex, farHand);
        GameUtil.addRiderJoint(riderIndex, neck);
        GameUtil.addRiderJoint(riderIndex, head);
        GameUtil.addRiderJoint(riderIndex, nearHand);
        GameUtil.addRiderStick(riderIndex, new Stick(rearWheel, frontWheel));
        GameUtil.addRiderStick(riderIndex, new Stick(rearWheel, frontFoot));
        GameUtil.addRiderStick(riderIndex, new Stick(frontWheel, frontFoot));
        GameUtil.addRiderStick(riderIndex, new Stick(rearWheel, rearFoot));
        GameUtil.addRiderStick(riderIndex, new Stick(frontWheel, rearFoot));
        GameUtil.addRiderStick(riderIndex, new Stick(frontFoot, frontKnee));
        GameUtil.addRiderStick(riderIndex, new Stick(rearFoot, rearKnee));
        GameUtil.addRiderStick(riderIndex, new Stick(frontKnee, hip));
        GameUtil.addRiderStick(riderIndex, new Stick(rearKnee, hip));
        GameUtil.addRiderStick(riderIndex, new Stick(hip, shoulders));
        GameUtil.addRiderStick(riderIndex, new Stick(shoulders, farElbow));
        GameUtil.addRiderStick(riderIndex, new Stick(shoulders, neck));
        GameUtil.addRiderStick(riderIndex, new Stick(farElbow, farHand));
        GameUtil.addRiderStick(riderIndex, new Stick(neck, head));
        GameUtil.addRiderStick(riderIndex, new Stick(shoulders, nearHand));
        // events must exist before reset, which calls events.reset.
        events = new LevelEvents();
        reset();
    }

    public final void reset()
    {
        events.reset(this);
        state = 0;
        airborne = false;
        keys = 0;
        jumpCharge = 0;
        animState = 0;
        trick = 0;
        timer = 0;
        respawnX = 0;
        averageVelocity = new Vec2(0, 0);
        cameraPos = new Vec2(0, 0);
        currentPose = 1;
        nextPose = 0;
        placeAt(respawnX);
        groundTime = 0;
    }

    private void placeAt(int x)
    {
        frontAxle.collided = false;
        rearAxle.collided = false;
        chassis.collided = false;
        currentPose = 1;
        nextPose = 0;
        poseProgress = 0;
        // The rear axle sits on the ground at x, and the front axle sits a wheelbase away toward
        // the ground point at x + pose1[0], so the bike lies along the slope.
        int y = GameUtil.groundHeight(x);
        rearAxle.pos.x = x;
        rearAxle.pos.y = y;
        int nextX;
        int nextY = GameUtil.groundHeight(nextX = x + GameUtil.pose1[0]);
        Vec2 dir;
        (dir = new Vec2(nextX - x, nextY - y)).normalize();
        Vec2 offset = dir.scaled(GameUtil.pose1[0]);
        frontAxle.pos.x = x + offset.x;
        frontAxle.pos.y = y + offset.y;
        updatePose();
        skeleton.apply();
        chassis.pos.set(farHand.pos);
        // give the bike its starting velocity along the slope
        dir.scale(GameUtil.baseSpeed);
        // Since velocity is pos minus prevPos, setting each prevPos one step back along dir starts
        // all three joints moving together.
        frontAxle.prevPos = frontAxle.pos.minus(dir);
        rearAxle.prevPos = rearAxle.pos.minus(dir);
        chassis.prevPos = chassis.pos.minus(dir);
        groundY = GameUtil.groundHeight(hip.pos.x);
        GameUtil.positionReset = true;
    }

    /**
     * State 10 counts as both finished and crashed, so a crash at the finish keeps the crash
     * camera but never respawns.
     */
    public final boolean isFinished()
    {
        if(state == 11 || state == 12 || state == 10)
            return true;
        else
            return false;
    }

    private boolean isCrashed()
    {
        if(state == 6 || state == 10)
            return true;
        else
            return false;
    }

    /**
     * Starts a blend to pose only when none is running; a request for a different pose during a
     * blend is dropped. Asking for the current pose mid-blend reverses the blend: current and next
     * swap and progress is mirrored, so 16384 (a quarter of the way) becomes 49152 on the reversed
     * blend and the shape does not jump.
     */
    private void queuePose(int pose, int duration)
    {
        if(currentPose != pose)
        {
            if(nextPose == 0)
            {
                nextPose = pose;
                poseDuration = duration;
                poseProgress = 0;
            }
        } else
        if(nextPose != 0)
        {
            currentPose = nextPose;
            nextPose = pose;
            poseDuration = duration;
            poseProgress = 65536 - poseProgress;
        }
    }

    private void updatePose()
    {
        // With two entries the rider swings between them: after the blend from 1 to 2 completes,
        // the current pose is 2, so the next call queues 1, and so on every 300 ms.
        if(nextPose == 0 && animState == 0)
        {
            int wanted[];
            if((wanted = transitions[state]).length == 1)
            {
                if(currentPose != wanted[0])
                    queuePose(wanted[0], 300);
            } else
            if(wanted.length == 2)
                if(currentPose != wanted[0])
                    queuePose(wanted[0], 300);
                else
                    queuePose(wanted[1], 300);
        }
        int pose[];
        if(nextPose != 0)
        {
            // blend between the current and the next pose
            int from[] = poses[currentPose];
            int to[] = poses[nextPose];
            int blended[] = new int[from.length];
            // Pose arrays hold x,y pairs, and each coordinate moves linearly with poseProgress as
            // a 0-65536 fraction.
            for(int i = from.length - 2; i >= 0; i -= 2)
            {
                blended[i] = from[i] + GameUtil.mul(poseProgress, to[i] - from[i]);
                blended[i + 1] = from[i + 1] + GameUtil.mul(poseProgress, to[i + 1] - from[i + 1]);
            }

            pose = blended;
        } else
        {
            pose = poses[currentPose];
        }
        skeleton.pose = pose;
        Vec2 origin = rearAxle.pos;
        Vec2 axis = frontAxle.pos.minus(rearAxle.pos);
        skeleton.origin = origin;
        axis.normalize();
        skeleton.axis = new Vec2(axis.x, axis.y);
        skeleton.normal = new Vec2(-axis.y, axis.x);
        if(nextPose != 0)
        {
            // 2686976 is 41 × 65536, so each update adds 41 ms worth of progress; a 300 ms blend
            // adds 8956 per step and completes in 8 updates.
            poseProgress += 2686976 / poseDuration;
            if(poseProgress >= 65536)
            {
                // On completion without a trick, pose 4 reached in state 3 or pose 3 reached in
                // state 5 queues pose 1 over 500 ms.
                currentPose = nextPose;
                nextPose = 0;
                if(animState != 0)
                {
                    int frames[] = animFrames[trick];
                    if(animState == 1)
                    {
                        // At the last step, a trick whose final pose is 1 ends and reports a
                        // landing; any other final pose is held as animState 2.
                        if(frameIndex == frames.length / 2 - 1)
                            if(frames[2 * frameIndex] == 1)
                            {
                                animState = 0;
                                events.trickLanded(trick);
                            } else
                            {
                                animState = 2;
                                events.trickHeld(trick);
                            }
                        else
                        {
                            // Otherwise the next step's pose and duration are queued; from
                            // frameIndex -1 this starts step 0.
                            frameIndex++;
                            queuePose(frames[2 * frameIndex], frames[2 * frameIndex + 1]);
                        }
                    } else
                    if(animState == 3)
                    {
                        frameIndex--;
                        if(frameIndex == -1)
                        {
                            trick = 0;
                            animState = 0;
                            events.trickEnded();
                        } else
                        {
                            // Going back, each step reuses its duration cut to two thirds (300 ms
                            // becomes 200 ms), and the step before step 0 is pose 1.
                            int duration = 2 * frames[2 * frameIndex + 1] / 3;
                            if(frameIndex > 0)
                                queuePose(frames[2 * (frameIndex - 1)], duration);
                            else
                                queuePose(1, duration);
                        }
                    }
                } else
                if(state == 3 && currentPose == 4)
                    queuePose(1, 500);
                else
                if(state == 5 && currentPose == 3)
                    queuePose(1, 500);
            }
        }
    }

    public final void draw(Graphics g)
    {
        // Parts 0 and 1 rotate about the midpoint of the two wheel joints.
        Vec2 wheelCenter = new Vec2((rearWheel.pos.x + frontWheel.pos.x) / 2, (rearWheel.pos.y + frontWheel.pos.y) / 2);
        int wheelAngle = 0;
        int bodyAngle = 0;
        // For tricks 1 and 7, spin rises from 0 to 65536 over steps 0-1, falls over 2-3, rises
        // over 4-5 and falls after that; step 1 at half progress gives 32768 + 16384 = 49152.
        if(animState != 0 && (trick == 1 || trick == 7))
        {
            int spin;
            if(frameIndex < 0)
                spin = 0;
            else
            if(frameIndex < 2)
                spin = (frameIndex << 16) / 2 + poseProgress / 2;
            else
            if(frameIndex < 4)
                spin = 65536 - ((frameIndex - 2 << 16) / 2 + poseProgress / 2);
            else
            if(frameIndex < 6)
                spin = (frameIndex - 4 << 16) / 2 + poseProgress / 2;
            else
                spin = 65536 - ((frameIndex - 6 << 16) / 2 + poseProgress / 2);
            wheelAngle = GameUtil.mul(GameUtil.wheelSpinAngle, spin);
            bodyAngle = GameUtil.mul(GameUtil.bodySpinAngle, spin);
        } else
        if(animState != 0 && trick == 6)
        {
            // Trick 6 turns half as far: fully while held, growing on the way in and shrinking on
            // the way back.
            int spin;
            if(animState == 2)
                spin = 65536;
            else
            if(animState == 1)
                spin = poseProgress;
            else
                spin = 65536 - poseProgress;
            wheelAngle = GameUtil.mul(GameUtil.wheelSpinAngle / 2, spin);
            bodyAngle = GameUtil.mul(GameUtil.bodySpinAngle / 2, spin);
        }
        GameUtil.drawPart(g, shoulders.pos, farElbow.pos, 7);
        // Rider 0 uses parts 6 and 10 and other riders use 13 and 12, so the riders look
        // different.
        if(riderIndex == 0)
            GameUtil.drawPart(g, shoulders.pos, neck.pos, 6);
        else
            GameUtil.drawPart(g, shoulders.pos, neck.pos, 13);
        GameUtil.drawRotatedPart(g, wheelCenter, frontWheel.pos, 0, -wheelAngle);
        GameUtil.drawRotatedPart(g, wheelCenter, rearWheel.pos, 1, wheelAngle);
        GameUtil.drawPart(g, hip.pos, frontKnee.pos, 11);
        GameUtil.drawPart(g, hip.pos, rearKnee.pos, 11);
        GameUtil.drawPart(g, frontKnee.pos, frontFoot.pos, 8);
        GameUtil.drawPart(g, rearKnee.pos, rearFoot.pos, 8);
        GameUtil.drawRotatedPart(g, shoulders.pos, hip.pos, 9, -bodyAngle);
        if(riderIndex == 0)
            GameUtil.drawRotatedPart(g, shoulders.pos, hip.pos, 10, bodyAngle);
        else
            GameUtil.drawRotatedPart(g, shoulders.pos, hip.pos, 12, bodyAngle);
        GameUtil.drawPart(g, farElbow.pos, farHand.pos, 3);
        GameUtil.drawPart(g, neck.pos, head.pos, 2);
        // During steps 3-5 of tricks 1 and 7, the near arm uses part 5 instead of part 4.
        if(trick != 1 && trick != 7 || frameIndex < 3 || frameIndex > 5)
            GameUtil.drawPart(g, nearHand.pos, shoulders.pos, 4);
        else
            GameUtil.drawPart(g, nearHand.pos, shoulders.pos, 5);
    }

    private void cancelTrick()
    {
        // Trick 1 cannot be cancelled, and a reverse that is already running is left alone.
        if(animState != 3 && trick != 1)
        {
            // A trick still waiting at -1 never moved the body, so it is dropped outright.
            if(animState == 1 && frameIndex == -1)
            {
                animState = 0;
                trick = 0;
            } else
            {
                animState = 3;
                events.trickReleased();
                // During a forward blend past step 0, the current pose is the previous step's, so
                // queuePose reverses the blend in place; while holding, it starts a new blend
                // back.
                int duration = 2 * animFrames[trick][2 * frameIndex + 1] / 3;
                if(frameIndex > 0)
                    queuePose(animFrames[trick][2 * (frameIndex - 1)], duration);
                else
                    queuePose(1, duration);
            }
        }
    }

    private void startTrick(int chosen)
    {
        // With no blend running, step 0 starts at once from the current pose; otherwise frameIndex
        // -1 makes the end of the running blend advance to step 0.
        if(nextPose == 0)
        {
            frameIndex = 0;
            trick = chosen;
            int frames[] = animFrames[trick];
            poseProgress = 0;
            poseDuration = frames[1];
            nextPose = frames[0];
            animState = 1;
        } else
        {
            frameIndex = -1;
            trick = chosen;
            animState = 1;
        }
    }

    private void brake()
    {
        // Moving the positions back by a scaled copy of the front axle's velocity slows all three
        // joints by the same amount and leaves prevPos unchanged.
        Vec2 velocity;
        (velocity = frontAxle.pos.minus(frontAxle.prevPos)).scale(7864);
        frontAxle.pos.sub(velocity);
        rearAxle.pos.sub(velocity);
        chassis.pos.sub(velocity);
    }

    public final void update()
    {
        // The finish triggers once: when the hip is past finishX with both axles down, or in game
        // mode 1 when the front wheel is past targetX after 500 ms on the ground or during a
        // crash.
        if(!isFinished() && (hip.pos.x > GameUtil.finishX && rearAxle.onGround && frontAxle.onGround || GameUtil.gameMode == 1 && frontWheel.pos.x > GameUtil.targetX && (groundTime > 500 || state == 6)))
        {
            boolean crashed = isCrashed();
            switch(GameUtil.medalFor(events.score))
            {
            default:
                // Shortfall to the record: a record of 1200 and a score of 1000 show 201.
                int missing = GameUtil.getRecord(GameUtil.currentLevel) - events.score + 1;
                GameUtil.showMessage(GameUtil.format("Do rekordu\nzabrak\u0142o %1", Integer.toString(missing)), -1, events);
                state = 12;
                break;

            case 1:
                GameUtil.showMessage("Zdoby\u0142e\u015b br\u0105z", -1, events);
                state = 11;
                break;

            case 2:
                GameUtil.showMessage("Zdoby\u0142e\u015b srebro", -1, events);
                state = 11;
                break;

            case 3:
                GameUtil.showMessage("Zdoby\u0142e\u015b z\u0142oto", -1, events);
                state = 11;
                break;

            case 4:
                GameUtil.showMessage("Pobi\u0142e\u015b rekord", -1, events);
                state = 11;
                break;
            }
            // A crash at the finish overrides the result with state 10, so the crash branch below
            // keeps running.
            if(crashed)
                state = 10;
            timer = 2000;
        }
        if(isCrashed())
        {
            // Each update counts as 41 ms, so the 2000 ms timer reaches zero on the 49th update,
            // which triggers the respawn.
            timer -= 41;
            if(!isFinished() && timer <= 0)
            {
                GameUtil.setCrashed(riderIndex, false);
                state = 0;
                placeAt(GameUtil.respawnPoint(respawnX));
                GameUtil.onRespawn();
            }
        } else
            if(isFinished())
            {
                timer -= 41;
                // Finished riders keep slowing and posing but get no input.
                brake();
                updatePose();
            } else
            {
                airborne = !rearAxle.onGround && !frontAxle.onGround;
                if(rearAxle.onGround && frontAxle.onGround)
                    groundTime += 41;
                else
                    groundTime = 0;
                pitch = GameUtil.abs(frontAxle.pos.minus(rearAxle.pos).dot(GameUtil.groundNormal(hip.pos.x)));
                // Past runOutX with both wheels down, the state resets and input is ignored;
                // otherwise input works only before finishX and when the bike lies near the slope
                // or is airborne.
                if(hip.pos.x > GameUtil.runOutX && rearAxle.onGround && frontAxle.onGround)
                    state = 0;
                else
                if(hip.pos.x < GameUtil.finishX && (pitch < 78643 || airborne))
                {
                    // Tilt keys push the two axles opposite ways along the axis normal, which
                    // turns the bike without moving its centre; keys 1 and 2 turn it in opposite
                    // senses.
                    if((keys & 1) != 0)
                    {
                        state = 8;
                        Vec2 tilt;
                        (tilt = new Vec2(rearAxle.pos.y - frontAxle.pos.y, frontAxle.pos.x - rearAxle.pos.x)).normalize();
                        tilt.scale(655);
                        frontAxle.pos.sub(tilt);
                        rearAxle.pos.add(tilt);
                    }
                    if((keys & 2) != 0)
                    {
                        state = 9;
                        Vec2 tilt;
                        (tilt = new Vec2(rearAxle.pos.y - frontAxle.pos.y, frontAxle.pos.x - rearAxle.pos.x)).normalize();
                        tilt.scale(655);
                        frontAxle.pos.add(tilt);
                        rearAxle.pos.sub(tilt);
                    }
                    if(airborne)
                    {
                        if((keys & 0xf0) != 0)
                            if(animState != 0)
                            {
                                cancelTrick();
                            } else
                            {
                                int chosen;
                                // Airborne tricks are 1 to 5; the trick bits are nonzero here, so
                                // chosen is at least 1.
                                if((chosen = (keys & 0xf0) >> 4) < 6)
                                    startTrick(chosen);
                            }
                        if((keys & 4) != 0 && animState != 0)
                            cancelTrick();
                        // Charge left over from the ground drains while airborne.
                        jumpCharge = GameUtil.max(jumpCharge - 41, 0);
                    } else
                    if(pitch < 13107)
                    {
                        // Ground controls need pitch below 13107, a tighter limit than the one for
                        // any input.
                        if((keys & 8) != 0)
                        {
                            state = 7;
                            brake();
                        }
                        if((keys & 4) != 0)
                        {
                            if(animState != 0)
                            {
                                cancelTrick();
                            } else
                            {
                                // Each held update adds 41 ms of charge, capped at 500.
                                jumpCharge = GameUtil.clamp(jumpCharge + 41, 0, 500);
                                state = 2;
                            }
                        } else
                        if(jumpCharge > 0)
                        {
                            state = 3;
                            Vec2 jumpDir;
                            (jumpDir = new Vec2(frontAxle.pos.y - rearAxle.pos.y, rearAxle.pos.x - frontAxle.pos.x)).normalize();
                            // When rearAxle.contact exceeds frontAxle.contact, vertical velocity
                            // is zeroed first and the kick is also scaled by 76458.
                            if(rearAxle.contact > frontAxle.contact)
                            {
                                frontAxle.prevPos.y = frontAxle.pos.y;
                                rearAxle.prevPos.y = rearAxle.pos.y;
                                chassis.prevPos.y = chassis.pos.y;
                                jumpDir.scale(76458);
                            }
                            // Kick strength grows with charge: 500 ms gives 7864 + 3932 = 11796
                            // and 41 ms gives 8186; prevPos is untouched, so the kick acts as a
                            // velocity change.
                            jumpDir.scale(7864 + jumpCharge * 3932 / 500);
                            jumpCharge = 0;
                            frontAxle.pos.add(jumpDir);
                            rearAxle.pos.add(jumpDir);
                            chassis.pos.add(jumpDir);
                        }
                        if((keys & 0xf0) != 0 && (frontAxle.onRail || rearAxle.onRail))
                            if(animState != 0)
                            {
                                cancelTrick();
                            } else
                            {
                                int chosen;
                                // Tricks 6 and 7 need a wheel on a rail.
                                if((chosen = (keys & 0xf0) >> 4) >= 6 && chosen < 8)
                                    startTrick(chosen);
                            }
                    }
                    // Clearing the trick bits makes each trick key act once per press.
                    keys &= ~0xf0;
                }
                switch(state)
                {
                case 0:
                    if(airborne)
                        state = 1;
                    break;

                case 1:
                    if(airborne)
                    {
                        // Near groundY with the hip's y increasing, the rider enters state 4,
                        // which moves to 5 on touchdown.
                        if(groundY - hip.pos.y < 0x40000 && hip.pos.y > hip.prevPos.y)
                            state = 4;
                    } else
                    {
                        state = 0;
                    }
                    break;

                case 2:
                    // A fired jump zeroes jumpCharge, which moves the state on; until then each
                    // update adds a scaled copy of the front velocity, so speed builds while
                    // charging.
                    if(jumpCharge == 0)
                    {
                        state = 1;
                    } else
                    {
                        Vec2 push;
                        (push = frontAxle.pos.minus(frontAxle.prevPos)).scale(393);
                        frontAxle.pos.add(push);
                        rearAxle.pos.add(push);
                        chassis.pos.add(push);
                    }
                    break;

                case 3:
                    if(currentPose == 4)
                        state = 1;
                    break;

                case 4:
                    if(!airborne)
                        state = 5;
                    break;

                case 5:
                    // Landing ends once pose 3 is reached or the blend is no longer heading to it.
                    if(currentPose == 3 || nextPose != 3)
                        state = 0;
                    break;

                case 7:
                    if(airborne)
                        state = 1;
                    else
                    if((keys & 8) == 0)
                        state = 0;
                    break;

                case 8:
                    if((keys & 1) == 0)
                        if(airborne)
                            state = 1;
                        else
                            state = 0;
                    break;

                case 9:
                    if((keys & 2) == 0)
                        if(airborne)
                            state = 1;
                        else
                            state = 0;
                    break;
                }
                updatePose();
                // rearVel holds the front axle's velocity and frontVel the rear axle's; each is
                // written back to the joint it came from.
                Vec2 rearVel = frontAxle.pos.minus(frontAxle.prevPos);
                Vec2 frontVel = rearAxle.pos.minus(rearAxle.prevPos);
                Vec2 chassisVel = chassis.pos.minus(chassis.prevPos);
                averageVelocity.x = (rearVel.x + frontVel.x + chassisVel.x) / 3;
                averageVelocity.y = (rearVel.y + frontVel.y + chassisVel.y) / 3;
                long speedSq;
                int amount;
                // keep the average velocity from dropping below the base pitch
                if((speedSq = averageVelocity.lengthSquared()) < GameUtil.baseSpeed && speedSq > 0L)
                {
                    // Scales each velocity by GameUtil.sqrt of baseSpeed over speedSq, then
                    // rebuilds pos from prevPos; a zero speed is excluded, so the division always
                    // has a nonzero divisor.
                    amount = GameUtil.sqrt(GameUtil.divideLong(GameUtil.baseSpeed, speedSq));
                    rearVel.scale(amount);
                    frontVel.scale(amount);
                    chassisVel.scale(amount);
                    frontAxle.pos = frontAxle.prevPos.plus(rearVel);
                    rearAxle.pos = rearAxle.prevPos.plus(frontVel);
                    chassis.pos = chassis.prevPos.plus(chassisVel);
                }
                // A bump from events pushes against the ground normal: on the front axle if it is
                // off the ground, otherwise on the rear.
                if((amount = events.bumpForce()) > 0)
                    if(!frontAxle.onGround)
                    {
                        Vec2 bump = GameUtil.groundNormal(frontAxle.pos.x).scaled(amount);
                        frontAxle.pos.sub(bump);
                    } else
                    {
                        Vec2 bump = GameUtil.groundNormal(rearAxle.pos.x).scaled(amount);
                        rearAxle.pos.sub(bump);
                    }
                int drop;
                // Crash when the chassis touches non-rail ground, when any wheel touches down
                // mid-trick (except rail tricks 6-7 on a rail), or when groundY minus the hip's y
                // lies between 5242880 and 6553600.
                if(chassis.onGround && !chassis.onRail || animState != 0 && (frontAxle.onGround || rearAxle.onGround) && (trick < 6 || !frontAxle.onRail && !rearAxle.onRail) || (drop = groundY - hip.pos.y) > 5242880 && drop < 6553600)
                {
                    // Respawn is measured from 196608 behind the rear axle, and never from below
                    // 0.
                    respawnX = GameUtil.max(0, rearAxle.pos.x - 196608);
                    state = 6;
                    timer = 2000;
                    GameUtil.setCrashed(riderIndex, true);
                    animState = 0;
                    trick = 0;
                    events.onCrash();
                    if(this == GameUtil.getPlayer())
                        GameUtil.onPlayerCrash();
                }
                events.update();
            }
        if(isCrashed())
        {
            cameraPos.x = hip.pos.x;
            cameraPos.y = hip.pos.y;
        } else
        {
            // Shift binds looser than +, so each line halves a sum; the camera weighs the chassis
            // by one half and each axle by one quarter.
            cameraPos.x = frontAxle.pos.x + rearAxle.pos.x >> 1;
            cameraPos.y = frontAxle.pos.y + rearAxle.pos.y >> 1;
            cameraPos.x = chassis.pos.x + cameraPos.x >> 1;
            cameraPos.y = chassis.pos.y + cameraPos.y >> 1;
        }
        // groundY under the camera feeds the next update's landing and fall checks.
        groundY = GameUtil.groundHeight(cameraPos.x);
    }
}
