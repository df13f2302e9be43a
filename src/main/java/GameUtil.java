/*
 * Holds the game's shared static state and helpers: 16.16 fixed-point math, pose, trick and level
 * tables (converted to fixed point in place at class load), ground queries for the loaded level,
 * the physics step, stored records, the message box, menu and run control, and drawing. GameMIDlet
 * sets canvas and midlet and calls loadRecords first. Each tick then runs Rider.update and step
 * once per 41 ms of frame delay and eases the camera. Key handlers switch between menu, run and
 * pause, and render draws whichever screen is current.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

final class GameUtil
{

    // Fixed-point math, 16.16

    public static int mul(int a, int b)
    {
        // Widens to long before multiplying, so two 16.16 values cannot overflow the product.
        // Worked: 1.5 × 2.0 is 98304 × 131072 >> 16 = 196608, which is 3.0.
        return (int)((long)a * b >> 16);
    }

    public static int divide(int a, int b)
    {
        // Shifts the dividend up before dividing so the quotient keeps 16 fraction bits. Worked:
        // 1.0 / 2.0 is (65536 << 16) / 131072 = 32768, which is 0.5. A b of zero throws
        // ArithmeticException.
        return (int)(((long)a << 16) / b);
    }

    public static long divideLong(long a, long b)
    {
        // Works like divide but on longs. The shift loses a's top bits unless a stays below 2^47
        // in size.
        return (a << 16) / b;
    }

    public static long square(int a)
    {
        // Returns a long because the square of anything above about 181.0 no longer fits a 16.16
        // int.
        return (long)a * a >> 16;
    }

    public static long lengthSquared(int x, int y)
    {
        // Sums both products at full precision and shifts once, so (3.0, 4.0) gives 25.0.
        return (long)x * x + (long)y * y >> 16;
    }

    // The fixed-point r with square(r) == v
    public static int sqrt(long v)
    {
        // Shifting by 16 turns the fixed-point root into an integer root, because the integer
        // square root of v·2^16 is sqrt(v/2^16)·2^16. Worked: v = 4.0 = 262144 gives n = 2^34,
        // whose root 131072 is 2.0. v must stay below 2^47, and a negative v never passes the test
        // below, so it gives 0.
        long n = v << 16;
        long r = 0;
        // Finds the root digit by digit. bit walks the even powers of two down from 2^62. Whenever
        // r + bit still fits in the remainder n, it is taken off and that bit joins the root. r is
        // halved every round, so it ends as the root itself.
        for(long bit = 1L << 62; bit != 0; bit >>= 2)
            if(n >= r + bit)
            {
                n -= r + bit;
                r = (r >> 1) + bit;
            } else
            {
                r >>= 1;
            }
        return (int)r;
    }

    public static int abs(int a)
    {
        return a < 0 ? -a : a;
    }

    public static int max(int a, int b)
    {
        return a > b ? a : b;
    }

    public static int clamp(int v, int lo, int hi)
    {
        return v < lo ? lo : v > hi ? hi : v;
    }

    // Rider and bike poses in hundredths of a unit (made fixed below): x along the bike from
    // rearAxle to frontAxle (the way it rides), y along its normal (down on level ground), for
    // frontWheel, rearWheel, frontFoot, rearFoot, frontKnee, rearKnee, hip, shoulders, farElbow,
    // farHand, neck, head (its top), nearHand. In pose 1 both hands hold the bar, where the
    // chassis joint rests
    public static final int[] pose1 = {150, -40, 0, -40, 85, -38, 55, -22, 97, -89, 72, -71, 55, -120, 92, -175, 98, -135, 132, -115, 99, -185, 105, -212, 132, -115};
    /**
     * Every pose has 26 values: 13 along/across pairs in the joint order listed above. Each pose
     * starts with the same two wheel pairs, so poses differ only in the rider's joints.
     */
    public static final int[] pose2 = {150, -40, 0, -40, 78, -15, 62, -45, 72, -69, 95, -85, 55, -118, 92, -173, 96, -133, 132, -115, 99, -183, 105, -210, 132, -115};
    public static final int[] pose3 = {150, -40, 0, -40, 85, -38, 55, -22, 106, -86, 92, -58, 55, -95, 95, -145, 93, -105, 132, -115, 102, -154, 120, -176, 132, -115};
    public static final int[] pose4 = {150, -40, 0, -40, 85, -38, 55, -22, 87, -90, 63, -83, 60, -135, 95, -185, 108, -147, 132, -115, 102, -195, 104, -223, 132, -115};
    public static final int[] pose5 = {150, -40, 0, -40, 85, -38, 55, -22, 86, -90, 69, -72, 40, -115, 75, -165, 95, -130, 132, -115, 82, -175, 82, -203, 132, -115};
    public static final int[] pose6 = {150, -40, 0, -40, 85, -38, 55, -22, 78, -90, 66, -72, 30, -110, 66, -158, 95, -131, 132, -115, 73, -168, 72, -196, 132, -115};
    public static final int[] pose7 = {150, -40, 0, -40, 85, -38, 55, -22, 105, -86, 68, -73, 70, -125, 115, -160, 94, -126, 132, -115, 124, -167, 149, -180, 132, -115};
    public static final int[] pose8 = {150, -40, 0, -40, 85, -38, 55, -22, 110, -84, 92, -59, 60, -100, 95, -140, 95, -100, 132, -115, 103, -149, 123, -168, 132, -115};
    public static final int[] pose9 = {150, -40, 0, -40, 85, -38, 55, -22, 114, -82, 94, -57, 65, -100, 90, -145, 93, -105, 132, -115, 96, -155, 76, -175, 132, -115};
    public static final int[] pose10 = {150, -40, 0, -40, 85, -38, 55, -22, 93, -90, 60, -73, 55, -125, 85, -180, 45, -175, 40, -215, 91, -191, 93, -218, 130, -220};
    public static final int[] pose11 = {150, -40, 0, -40, -30, -120, -25, -135, 18, -100, 19, -162, 60, -130, 105, -150, 92, -112, 132, -115, 116, -155, 144, -154, 132, -115};
    public static final int[] pose12 = {150, -40, 0, -40, -40, -150, -35, -160, 19, -150, 20, -155, 70, -140, 115, -150, 92, -117, 132, -115, 127, -153, 153, -142, 132, -115};
    public static final int[] pose13 = {150, -40, 0, -40, 150, -100, 55, -22, 107, -129, 60, -73, 55, -125, 85, -178, 103, -142, 132, -115, 91, -188, 96, -216, 132, -115};
    public static final int[] pose14 = {150, -40, 0, -40, 120, -60, 10, -60, 110, -111, 60, -73, 60, -125, 92, -178, 100, -139, 132, -115, 98, -188, 104, -216, 132, -115};
    public static final int[] pose15 = {150, -40, 0, -40, 140, -80, -10, -80, 112, -124, 42, -79, 60, -128, 92, -180, 102, -141, 132, -115, 98, -190, 104, -218, 132, -115};
    public static final int[] pose16 = {150, -40, 0, -40, 85, -30, 55, -30, 101, -80, 95, -64, 50, -90, 95, -140, 95, -100, 132, -115, 103, -149, 124, -168, 132, -115};
    public static final int[] pose17 = {150, -40, 0, -40, 85, -30, 55, -30, 104, -78, 96, -62, 55, -95, 100, -135, 97, -95, 132, -115, 109, -143, 134, -156, 132, -115};
    public static final int[] pose18 = {150, -40, 0, -40, 85, -38, 55, -22, 108, -85, 88, -62, 60, -105, 95, -148, 93, -108, 132, -115, 103, -157, 86, -180, 132, -115};
    public static final int[] pose19 = {150, -40, 0, -40, 85, -38, 55, -22, 93, -90, 60, -73, 55, -125, 90, -180, 99, -219, 100, -260, 96, -190, 98, -218, 132, -115};
    public static final int[] pose20 = {150, -40, 0, -40, 85, -38, 55, -22, 91, -90, 60, -76, 55, -128, 88, -182, 75, -220, 70, -265, 94, -192, 93, -220, 115, -262};
    public static final int[] pose21 = {150, -40, 0, -40, 85, -38, 55, -22, 95, -89, 75, -70, 50, -115, 80, -160, 93, -122, 132, -115, 87, -170, 114, -175, 132, -115};
    public static final int[] pose22 = {150, -40, 0, -40, 85, -38, 55, -22, 95, -89, 77, -69, 48, -112, 78, -155, 92, -118, 132, -115, 85, -165, 112, -160, 132, -115};

    // Tricks: pose and its time in ms, in turn. Ending in pose 1 they play once, else they are held
    public static final int[] trick1 = {8, 80, 9, 80, 8, 80, 9, 80, 8, 80, 9, 80, 8, 80, 1, 80};
    /**
     * trick2 is held in pose 10 and trick3 ends held in pose 12, since neither ends in pose 1.
     */
    public static final int[] trick2 = {10, 200};
    public static final int[] trick3 = {11, 150, 12, 150};
    public static final int[] trick4 = {13, 200};
    public static final int[] trick5 = {14, 150, 15, 150};
    public static final int[] trick6 = {16, 150, 17, 200};
    public static final int[] trick7 = {18, 80, 9, 80, 18, 80, 9, 80, 18, 80, 9, 80, 18, 80, 1, 80};
    public static final int baseSpeed = 2621;
    /**
     * Angles are fixed-point degrees, the unit drawRotatedPart takes: 90 << 16 is 90.0 and 40 <<
     * 16 is 40.0.
     */
    public static final int wheelSpinAngle = 90 << 16;
    public static final int bodySpinAngle = 40 << 16;

    // Levels in hundredths of a unit (made fixed below): the ground profile as x, y points
    private static final int[][] LEVEL_GROUND = {
        {0, 0, 1600, 0, 2000, -160, 2400, -160, 3000, 0, 4200, 0, 4700, -110, 5700, -110, 5760, 0, 7200, 0, 7800, -220, 7850, -200, 9000, 150, 10500, 150},
        {0, 0, 1200, 0, 1600, -150, 1650, -150, 2400, 100, 3400, 100, 3800, -50, 4900, 50, 4950, 150, 6000, 150, 6600, -100, 6650, -100, 7600, 250, 9500, 250},
        {0, 0, 2600, 900, 3000, 900, 3400, 760, 3450, 1000, 7000, 2900, 7600, 3100, 11000, 3100}
    };
    // The ground segments that are rails
    private static final int[][] LEVEL_RAILS = {{6}, {6}, {}};
    // Bump boards: x, force
    private static final int[][] LEVEL_BUMPS = {{6500, 12}, {5500, 12}, {}};
    // finishX, runOutX, targetX, mode, bronze, silver, gold, starting record
    private static final int[][] LEVEL_DATA = {
        {9500, 9500, 0, 0, 100, 200, 300, 400},
        {8400, 8400, 0, 0, 100, 200, 300, 400},
        {10500, 7600, 3400, 1, 50, 100, 150, 200}
    };
    /**
     * Each level table needs one row per level, because LEVEL_DATA.length sets the level count for
     * the loops, the menu and the records.
     */
    private static final String[] LEVEL_NAMES = {"Park", "Miasto", "Wielki skok"};

    static
    {
        // Converts each array in place, once, when the class loads. Running the conversion again
        // would scale the values a second time.
        int[][] poses = {pose1, pose2, pose3, pose4, pose5, pose6, pose7, pose8, pose9, pose10, pose11, pose12, pose13, pose14, pose15, pose16, pose17, pose18, pose19, pose20, pose21, pose22};
        for(int i = 0; i < poses.length; i++)
            toFixed(poses[i], poses[i].length);
        for(int level = 0; level < LEVEL_DATA.length; level++)
        {
            // Ground points must have strictly rising x, since groundHeight divides by each
            // segment's width.
            toFixed(LEVEL_GROUND[level], LEVEL_GROUND[level].length);
            // Both bump fields are converted, so the force becomes fixed point as well: 12 turns
            // into 7864, about 0.12.
            toFixed(LEVEL_BUMPS[level], LEVEL_BUMPS[level].length);
            // Only finishX, runOutX and targetX are distances. Mode, the medal thresholds and the
            // starting record stay plain numbers.
            toFixed(LEVEL_DATA[level], 3);
        }
    }

    private static void toFixed(int[] values, int count)
    {
        for(int i = 0; i < count; i++)
            values[i] = values[i] * 65536 / 100;
    }

    public static int currentLevel;
    /**
     * A gameMode of 1 makes render draw targetX as the goal; otherwise it draws finishX.
     */
    public static int gameMode;
    public static int finishX;
    public static int runOutX;
    public static int targetX;
    public static int[] bumps;
    private static int[] ground;
    private static int[] rails;

    private static void loadLevel(int level)
    {
        // Shares the converted arrays rather than copying them, so ground, rails and bumps point
        // straight at the level tables.
        int[] data = LEVEL_DATA[level];
        currentLevel = level;
        ground = LEVEL_GROUND[level];
        rails = LEVEL_RAILS[level];
        bumps = LEVEL_BUMPS[level];
        finishX = data[0];
        runOutX = data[1];
        targetX = data[2];
        gameMode = data[3];
    }

    private static int segmentAt(int x)
    {
        // Returns the index i of the segment, from point i to point i + 1, that holds x. The
        // result is clamped to the first and last segments.
        int i = 0;
        // With n points there are n - 1 segments, so i stops at n - 2, and an x left of the first
        // point stays in segment 0. Worked for level 0 at 18.0: the next-segment starts are 16.0
        // and then 20.0, so i stops at 1.
        while(i < ground.length / 2 - 2 && x >= ground[2 * i + 2])
            i++;
        return i;
    }

    private static boolean isRail(int segment)
    {
        for(int i = 0; i < rails.length; i++)
            if(rails[i] == segment)
                return true;
        return false;
    }

    // The ground's y at x, straight between the points and level beyond the ends
    public static int groundHeight(int x)
    {
        int i = 2 * segmentAt(x);
        // Besides an x exactly on a point, these two branches catch an x beyond the first or last
        // point, which keeps the ground level there.
        if(x <= ground[i])
            return ground[i + 1];
        if(x >= ground[i + 2])
            return ground[i + 3];
        // Computes the product in long, because a height difference times a distance can pass the
        // int range. Worked for level 0 at 18.0: segment 1 runs from (16.0, 0) to (20.0, -1.6), so
        // y = -1.6 × 2/4 = -0.8. Higher ground is more negative.
        return ground[i + 1] + (int)((long)(ground[i + 3] - ground[i + 1]) * (x - ground[i]) / (ground[i + 2] - ground[i]));
    }

    // The unit normal of the ground at x, pointing into the ground
    public static Vec2 groundNormal(int x)
    {
        int i = 2 * segmentAt(x);
        // (y0 - y1, x1 - x0) is the segment turned a quarter turn. Since y grows downward, it
        // points into the ground. For level 0 at 18.0 it is (1.6, 4.0) before normalizing, with
        // both parts positive.
        Vec2 normal = new Vec2(ground[i + 1] - ground[i + 3], ground[i + 2] - ground[i]);
        normal.normalize();
        return normal;
    }

    // Where a crashed rider starts again: the start of the segment under x, back off the rails
    public static int respawnPoint(int x)
    {
        int segment = segmentAt(x);
        // Segment 0 is returned even when it is a rail. Worked for level 0 at 50.0: x lies on rail
        // segment 6, so the walk steps back to segment 5 and returns its start, 42.0.
        while(segment > 0 && isRail(segment))
            segment--;
        return ground[2 * segment];
    }

    // Physics: the bodies of each rider index, stepped 41 ms at a time

    private static final int GRAVITY = 655;
    /**
     * Each step repeats stick relaxation and ground collision this many rounds, so a joint one
     * stick moved is corrected again by the next round.
     */
    private static final int ROUNDS = 4;
    /**
     * Each body array has a single slot, so 0 is the only valid rider index and any other index
     * throws ArrayIndexOutOfBoundsException.
     */
    private static final Vector[] bikeJoints = {new Vector()};
    private static final Vector[] bikeSticks = {new Vector()};
    private static final Vector[] riderJoints = {new Vector()};
    private static final Vector[] riderSticks = {new Vector()};
    /**
     * step calls apply on this skeleton whenever the rider is not crashed, so addSkeleton must run
     * before the first step.
     */
    private static final Skeleton[] skeletons = new Skeleton[1];
    private static final boolean[] crashed = new boolean[1];

    public static void addBikeJoint(int index, Joint joint)
    {
        bikeJoints[index].addElement(joint);
    }

    public static void addBikeStick(int index, Stick stick)
    {
        bikeSticks[index].addElement(stick);
    }

    public static void addRiderJoint(int index, Joint joint)
    {
        riderJoints[index].addElement(joint);
    }

    public static void addRiderStick(int index, Stick stick)
    {
        riderSticks[index].addElement(stick);
    }

    public static void addSkeleton(int index, Skeleton skeleton)
    {
        skeletons[index] = skeleton;
    }

    // While crashed the body falls as a rag doll, else it follows the skeleton
    public static void setCrashed(int index, boolean crash)
    {
        crashed[index] = crash;
    }

    private static void step(int index)
    {
        // The crash flag is read once, so the whole step uses one mode. Rider joints and sticks
        // take part in physics only while crashed.
        boolean ragdoll = crashed[index];
        // Follows the Verlet order: every joint moves first, and the stick and ground constraints
        // are applied afterwards.
        move(bikeJoints[index]);
        if(ragdoll)
            move(riderJoints[index]);
        for(int round = 0; round < ROUNDS; round++)
        {
            constrain(bikeSticks[index]);
            // Collision closes every round, so any joint a stick pulled under the ground is pushed
            // back out before the step ends.
            collide(bikeJoints[index]);
            if(ragdoll)
            {
                constrain(riderSticks[index]);
                collide(riderJoints[index]);
            }
        }
        // Runs after all rounds so the count reflects the step's final contact.
        countContact(bikeJoints[index]);
        if(!ragdoll)
            skeletons[index].apply();
    }

    private static void move(Vector joints)
    {
        for(int i = 0; i < joints.size(); i++)
        {
            Joint joint = (Joint)joints.elementAt(i);
            // Velocity is implicit: it is the movement since the last step. Worked: a y of 10.0
            // after 9.0 gives a velocity of 1.0, so y becomes 11.0 plus gravity.
            Vec2 velocity = joint.pos.minus(joint.prevPos);
            joint.prevPos.set(joint.pos);
            joint.pos.add(velocity);
            // GRAVITY is 655, about 0.01 units added to y each step, with y growing downward.
            joint.pos.y += GRAVITY;
            // Clears the contact flags here so that only this step's collide can set them again.
            joint.onGround = false;
            joint.onRail = false;
        }
    }

    private static void constrain(Vector sticks)
    {
        for(int i = 0; i < sticks.size(); i++)
            ((Stick)sticks.elementAt(i)).constrain();
    }

    private static void collide(Vector joints)
    {
        for(int i = 0; i < joints.size(); i++)
        {
            Joint joint = (Joint)joints.elementAt(i);
            // Since y grows downward, a depth of zero or more means the joint is at or below the
            // ground line.
            int depth = joint.pos.y - groundHeight(joint.pos.x);
            if(depth >= 0)
            {
                // straight out of the ground, so a slope pulls the joint along it
                Vec2 normal = groundNormal(joint.pos.x);
                // depth is measured vertically; multiplied by normal.y it becomes the distance to
                // the ground line along the normal. Moving back by that much puts the joint on the
                // segment's line. Worked: on flat ground the normal is (0, 1.0), so the joint
                // rises by exactly depth.
                joint.pos.sub(normal.scaled(mul(depth, normal.y)));
                if(!joint.rolls)
                    joint.prevPos.set(joint.pos);
                joint.onGround = true;
                joint.collided = true;
                // Checks the rail at the corrected x, after the push out of the ground.
                if(isRail(segmentAt(joint.pos.x)))
                    joint.onRail = true;
            }
        }
    }

    private static void countContact(Vector joints)
    {
        for(int i = 0; i < joints.size(); i++)
        {
            Joint joint = (Joint)joints.elementAt(i);
            // Counts consecutive grounded steps: three steps on the ground give 3, and one
            // airborne step resets the count to 0.
            joint.contact = joint.onGround ? joint.contact + 1 : 0;
        }
    }

    // Records, kept in a record store between launches

    private static final String RECORD_STORE = "bmx";
    /**
     * Holds one cached record per level, filled by loadRecords and raised by medalFor.
     */
    private static final int[] records = new int[LEVEL_DATA.length];

    public static void loadRecords()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
            for(int level = 0; level < records.length; level++)
            {
                // Record IDs start at 1, so level n lives in record n + 1. A level with no record
                // yet gets its starting record written first, as decimal text.
                if(store.getNumRecords() <= level)
                {
                    byte[] data = Integer.toString(LEVEL_DATA[level][7]).getBytes();
                    store.addRecord(data, 0, data.length);
                }
                records[level] = Integer.parseInt(new String(store.getRecord(level + 1)));
            }
            store.closeRecordStore();
        }
        catch(Exception e)
        {
        }
    }

    public static int getRecord(int level)
    {
        return records[level];
    }

    // 4 for a new record (which is saved), 3, 2, 1 for gold, silver, bronze, else 0
    public static int medalFor(int score)
    {
        // Only a strictly higher score counts; a score equal to the record falls through to the
        // medal checks.
        if(score > records[currentLevel])
        {
            records[currentLevel] = score;
            try
            {
                RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
                byte[] data = Integer.toString(score).getBytes();
                // Overwrites the level's record in place. A store failure is ignored, but the
                // cached record has already changed.
                store.setRecord(currentLevel + 1, data, 0, data.length);
                store.closeRecordStore();
            }
            catch(Exception e)
            {
            }
            // A new record returns 4 even when the score is below gold.
            return 4;
        }
        int medal = 3;
        // Walks down from gold, using LEVEL_DATA columns 6, 5 and 4 for gold, silver and bronze.
        // Worked for level 2 (thresholds 50, 100, 150): 100 is under 150 but not under 100, so the
        // medal is 2.
        while(medal > 0 && score < LEVEL_DATA[currentLevel][3 + medal])
            medal--;
        return medal;
    }

    public static String format(String text, String arg)
    {
        // text must contain %1, and only its first occurrence is replaced.
        int at = text.indexOf("%1");
        return text.substring(0, at) + arg + text.substring(at + 2);
    }

    private static String message;
    private static int messageTime;
    private static LevelEvents messageEvents;

    // A box over the game for time ms, or until the run is left when time is -1
    public static void showMessage(String text, int time, LevelEvents events)
    {
        message = text;
        messageTime = time;
        // When events is given, render adds its live score as a last line each time the box is
        // drawn.
        messageEvents = events;
    }

    // Loop, screens and keys

    public static GameCanvas canvas;
    public static MIDlet midlet;
    /**
     * Set to true to make the next tick jump the camera straight to the player instead of easing.
     */
    public static boolean positionReset;
    private static Rider player;
    private static boolean inMenu = true;
    private static int menuChoice;
    private static boolean runPaused;
    private static int cameraX;
    private static int cameraY;

    public static Rider getPlayer()
    {
        return player;
    }

    public static void tick()
    {
        // While in the menu or paused, nothing moves and the message timer stands still.
        if(inMenu || runPaused)
            return;
        // Runs one 41 ms step for each whole 41 ms of frame delay: a delay of 82 gives two steps,
        // and anything under 41 gives none.
        for(int n = GameCanvas.getFrameDelay() / 41; n > 0; n--)
        {
            // Keeps the trick number in the high nibble and takes the low four bits fresh from the
            // canvas key state each step.
            player.keys = player.keys & 0xf0 | GameCanvas.keyState & 0xf;
            player.update();
            step(0);
        }
        Vec2 target = player.cameraPos;
        if(positionReset)
        {
            cameraX = target.x;
            cameraY = target.y;
            positionReset = false;
        } else
        {
            // Eases the camera a quarter of the remaining gap each frame: a gap of 8.0 units
            // shrinks to 6.0 after one frame.
            cameraX += (target.x - cameraX) / 4;
            cameraY += (target.y - cameraY) / 4;
        }
        // Only positive times count down, so -1 or 0 keep the message until startRun clears it.
        if(messageTime > 0)
        {
            // Subtracts the whole frame delay, not the 41 ms steps actually taken.
            messageTime -= GameCanvas.getFrameDelay();
            if(messageTime <= 0)
                message = null;
        }
    }

    // Starts the chosen level, or rides it again
    private static void startRun()
    {
        // menuChoice picks the level. The Rider is built only once; later runs clear its crash
        // flag first and then reset it.
        loadLevel(menuChoice);
        if(player == null)
        {
            player = new Rider();
            player.init(0);
        } else
        {
            setCrashed(0, false);
            player.reset();
        }
        inMenu = false;
        runPaused = false;
        message = null;
    }

    public static void onKeyPressed(int key)
    {
        if(inMenu)
        {
            int action = canvas.getGameAction(key);
            if(action == Canvas.UP)
                menuChoice = (menuChoice + LEVEL_DATA.length - 1) % LEVEL_DATA.length;
            else
            if(action == Canvas.DOWN)
                menuChoice = (menuChoice + 1) % LEVEL_DATA.length;
            else
            if(action == Canvas.FIRE)
                startRun();
        } else
        if(key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM7)
        {
            // Keys 1 to 7 become trick numbers in the high nibble of keys, because the shift binds
            // after the subtraction: key 7 sets 0x70. Each press ORs into whatever bits are
            // already there.
            player.keys |= key - Canvas.KEY_NUM0 << 4;
        }
    }

    // 0 is the left soft key, 1 the right one
    public static void onSoftKey(int key)
    {
        if(inMenu)
        {
            if(key == 0)
            {
                startRun();
            } else
            {
                // Stops the game thread before notifyDestroyed ends the MIDlet.
                canvas.stopThread();
                midlet.notifyDestroyed();
            }
        } else
        if(key == 1)
        {
            // Leaves the player and level as they are; the next start resets them.
            inMenu = true;
        } else
        if(runOver())
        {
            startRun();
        } else
        {
            // Any other left soft key press during a run toggles the pause.
            runPaused = !runPaused;
        }
    }

    // A finished run whose timer ran out: the left soft key rides it again
    private static boolean runOver()
    {
        return player.isFinished() && player.timer <= 0;
    }

    public static void setPaused(boolean paused)
    {
        runPaused = paused;
    }

    public static void onPause()
    {
        // DeviceControl.setLights takes a light number and a level from 0 to 100. Pausing turns
        // light 0 off, and resuming sets it back to 100.
        DeviceControl.setLights(0, 0);
    }

    public static void onResume()
    {
        DeviceControl.setLights(0, 100);
    }

    public static void onPlayerCrash()
    {
        Display.getDisplay(midlet).vibrate(200);
    }

    public static void onRespawn()
    {
        // Clears both the canvas key state and the player's keys, trick bits included, so a key
        // held through a crash does not carry over.
        GameCanvas.keyState = 0;
        player.keys = 0;
    }

    // Drawing: plain lines and circles, 25 pixels a unit

    private static final int SCALE = 25;
    /**
     * The wheel radius is in screen pixels, not world units.
     */
    private static final int WHEEL_RADIUS = 10;
    private static final int SKY = 0x9fd0ff;
    /**
     * Indexed by part number; parts 0 and 1 are the wheels.
     */
    private static final int[] PART_COLORS = {0x303030, 0x303030, 0xf0c020, 0xc09070, 0xf0c8a0, 0xc09070, 0xd02020, 0x902020, 0x203060, 0x801818, 0xd02020, 0x304080, 0x20a020, 0x20a020};
    private static final Font FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    private static int screenX(int x)
    {
        // The camera sits a third of the way across the screen. A point 1.0 unit right of cameraX
        // lands 25 pixels right of w/3.
        return (int)((long)(x - cameraX) * SCALE >> 16) + canvas.getWidth() / 3;
    }

    private static int screenY(int y)
    {
        return (int)((long)(y - cameraY) * SCALE >> 16) + canvas.getHeight() / 2;
    }

    private static void drawLine(Graphics g, int x1, int y1, int x2, int y2)
    {
        // Draws three lines offset in each direction, giving a stroke about three pixels wide.
        for(int d = -1; d <= 1; d++)
        {
            g.drawLine(x1 + d, y1, x2 + d, y2);
            g.drawLine(x1, y1 + d, x2, y2 + d);
        }
    }

    public static void drawPart(Graphics g, Vec2 a, Vec2 b, int part)
    {
        g.setColor(PART_COLORS[part]);
        drawLine(g, screenX(a.x), screenY(a.y), screenX(b.x), screenY(b.y));
    }

    // The part from c to p turned about c by angle (fixed-point degrees); parts 0 and 1 are wheels
    public static void drawRotatedPart(Graphics g, Vec2 c, Vec2 p, int part, int angle)
    {
        // angle is in fixed-point degrees, so it is divided by 65536.0 before converting to
        // radians.
        double a = Math.toRadians(angle / 65536.0);
        int dx = p.x - c.x;
        int dy = p.y - c.y;
        // Applies the standard rotation of (dx, dy) about c. With y growing downward, a positive
        // angle turns clockwise on screen.
        Vec2 turned = new Vec2(c.x + (int)(dx * Math.cos(a) - dy * Math.sin(a)), c.y + (int)(dx * Math.sin(a) + dy * Math.cos(a)));
        drawPart(g, c, turned, part);
        if(part < 2)
        {
            int x = screenX(turned.x);
            int y = screenY(turned.y);
            // Two circles of radius 10 and 9 pixels around the turned end give the wheel a
            // two-pixel rim.
            g.drawArc(x - WHEEL_RADIUS, y - WHEEL_RADIUS, 2 * WHEEL_RADIUS, 2 * WHEEL_RADIUS, 0, 360);
            g.drawArc(x - WHEEL_RADIUS + 1, y - WHEEL_RADIUS + 1, 2 * WHEEL_RADIUS - 2, 2 * WHEEL_RADIUS - 2, 0, 360);
        }
    }

    public static void render(Graphics g)
    {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        int line = FONT.getHeight();
        g.setFont(FONT);
        g.setColor(SKY);
        g.fillRect(0, 0, w, h);
        if(inMenu)
        {
            g.setColor(0);
            g.drawString("BMX", w / 2, line, Graphics.TOP | Graphics.HCENTER);
            for(int level = 0; level < LEVEL_DATA.length; level++)
            {
                // Level 0's row starts 4.5 font lines down, and each following row sits 1.5 lines
                // lower.
                int y = (level + 3) * line * 3 / 2;
                if(level == menuChoice)
                {
                    g.setColor(0xffffff);
                    g.fillRect(4, y - 2, w - 8, line + 4);
                    g.setColor(0);
                }
                g.drawString(LEVEL_NAMES[level], 8, y, Graphics.TOP | Graphics.LEFT);
                g.drawString(Integer.toString(records[level]), w - 8, y, Graphics.TOP | Graphics.RIGHT);
            }
            drawSoftKeys(g, "Start", "Wyj\u015bcie");
            return;
        }
        g.setColor(0x6a9a40);
        // Fills the ground as 2-pixel columns, each running from the ground height down to the
        // bottom of the screen.
        for(int x = 0; x < w; x += 2)
        {
            // Inverts screenX: column w/3 maps to cameraX, and each pixel covers 1/25 of a unit.
            int y = screenY(groundHeight(cameraX + (x - w / 3) * 65536 / SCALE));
            g.fillRect(x, y, 2, h - y);
        }
        g.setColor(0x808890);
        for(int i = 0; i < rails.length; i++)
        {
            int p = 2 * rails[i];
            // Draws each rail one pixel above its ground segment.
            drawLine(g, screenX(ground[p]), screenY(ground[p + 1]) - 1, screenX(ground[p + 2]), screenY(ground[p + 3]) - 1);
        }
        g.setColor(0xa06020);
        // Steps by 2 to skip each bump's force value.
        for(int i = 0; i < bumps.length; i += 2)
        {
            int x = screenX(bumps[i]);
            int y = screenY(groundHeight(bumps[i]));
            // Draws a small wedge at the bump's x, rising to its right edge.
            g.fillTriangle(x - 8, y, x + 2, y, x + 2, y - 6);
        }
        int goal = gameMode == 1 ? targetX : finishX;
        g.setColor(0xff0000);
        // The goal marker is 3 units tall, which is 75 pixels.
        g.fillRect(screenX(goal) - 1, screenY(groundHeight(goal)) - 3 * SCALE, 3, 3 * SCALE);
        player.draw(g);
        g.setColor(0);
        g.drawString("Wynik: " + player.events.score, 2, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("Rekord: " + records[currentLevel], w - 2, 2, Graphics.TOP | Graphics.RIGHT);
        if(message != null)
        {
            // The score line is rebuilt on every draw, so it follows the live score.
            String text = messageEvents == null ? message : message + "\nWynik: " + messageEvents.score;
            Vector lines = new Vector();
            int width = 0;
            // Splits the text at each newline. Because start may equal the length, a text that
            // ends in a newline gets a trailing empty line.
            for(int start = 0, end; start <= text.length(); start = end + 1)
            {
                end = text.indexOf('\n', start);
                if(end < 0)
                    end = text.length();
                String part = text.substring(start, end);
                lines.addElement(part);
                width = max(width, FONT.stringWidth(part));
            }
            int top = 2 * line;
            // Centres the box on the widest line, with 6 pixels of padding on each side and 4
            // above and below the lines.
            int left = (w - width) / 2 - 6;
            int height = lines.size() * line + 8;
            g.setColor(0xffffe0);
            g.fillRect(left, top - 4, width + 12, height);
            g.setColor(0);
            g.drawRect(left, top - 4, width + 12, height);
            for(int i = 0; i < lines.size(); i++)
                g.drawString((String)lines.elementAt(i), w / 2, top + i * line, Graphics.TOP | Graphics.HCENTER);
        }
        if(runPaused)
            g.drawString("Pauza", w / 2, h / 2 + 2 * line, Graphics.TOP | Graphics.HCENTER);
        // The left soft key label follows onSoftKey: ride again once the run is over, otherwise
        // pause or resume.
        drawSoftKeys(g, runOver() ? "Jeszcze raz" : runPaused ? "Dalej" : "Pauza", "Menu");
    }

    private static void drawSoftKeys(Graphics g, String left, String right)
    {
        int h = canvas.getHeight();
        g.setColor(0);
        g.drawString(left, 2, h - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(right, canvas.getWidth() - 2, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
