/*
 * Drives the game through headless MicroEmulator. startGame launches the MIDlet once, waits for
 * the canvas and a 41 ms frame delay, then stops the game thread, so each test advances time
 * itself through GameUtil.tick and sends keys straight to the canvas. Helpers walk the menu to a
 * level, ride a given number of physics steps, hold keys and make the bike jump, and reflection
 * reads private fields. All tests share one game, so backToMenu returns to the menu after each
 * test and the static menuChoice mirrors the game's own choice.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

// The game runs in MicroEmulator without a window; the tests stop its thread and drive the frames
public class GameTest
{
    /**
     * One unit in 16.16 fixed point.
     */
    static final int UNIT = 65536;
    /**
     * Raw key codes passed to the canvas's keyPressed and keyReleased.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int FIRE = -5;
    /**
     * Mirrors GameUtil's menu choice, which is not reset between tests, so play knows how many
     * DOWN presses reach a level.
     */
    static int menuChoice;

    @BeforeClass
    public static void startGame() throws Exception
    {
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "GameMIDlet"});
        // once its thread has drawn a frame or two, the game steps once a frame
        for(int i = 0; i < 1000 && (GameUtil.canvas == null || GameCanvas.getFrameDelay() != 41); i++)
            Thread.sleep(10);
        Thread.sleep(200);
        // Stopping the thread leaves ticking to the tests, so every run repeats step for step.
        GameUtil.canvas.stopThread();
        Thread.sleep(200);
    }

    @After
    public void backToMenu()
    {
        // Leaves a run for the menu with the right soft key; nothing is pressed when the game is
        // already in the menu.
        if(GameUtil.getPlayer() != null && !inMenu())
            press(RIGHT_SOFT);
    }

    static boolean inMenu()
    {
        return ((Boolean)field(GameUtil.class, "inMenu")).booleanValue();
    }

    // A private field of an object, or a static one of a class
    static Object field(Object owner, String name)
    {
        try
        {
            // Given a Class, reads its static field with the class as owner. Any reflection
            // failure is rethrown unchecked.
            Class type = owner instanceof Class ? (Class)owner : owner.getClass();
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    static void press(int key)
    {
        // Presses and releases at once, so the key is never held across a tick.
        GameUtil.canvas.keyPressed(key);
        GameUtil.canvas.keyReleased(key);
    }

    static void ride(int steps)
    {
        // Counts physics steps, not ticks; with the 41 ms delay set at startup, each tick runs
        // exactly one step.
        for(int done = 0; done < steps; done += GameCanvas.getFrameDelay() / 41)
            GameUtil.tick();
    }

    static void hold(int key, int steps)
    {
        GameUtil.canvas.keyPressed(key);
        ride(steps);
        GameUtil.canvas.keyReleased(key);
    }

    // Crouches and lets go: the bike takes off
    static void jump()
    {
        // Holds LEFT for twelve steps to crouch, and the two steps after release let the bike
        // leave the ground.
        hold(LEFT, 12);
        ride(2);
    }

    // From the menu: moves the choice to the level and starts it
    static Rider play(int level)
    {
        while(menuChoice != level)
        {
            press(DOWN);
            // Each DOWN moves the choice by one, wrapping after the three levels.
            menuChoice = (menuChoice + 1) % 3;
        }
        press(FIRE);
        return GameUtil.getPlayer();
    }

    static void rideUntilAbove(Rider rider, int x)
    {
        // Gives up after 1000 single steps even if x is never reached.
        for(int i = 0; i < 1000 && rider.rearAxle.pos.x < x; i++)
            ride(1);
    }

    static void assertOnGround(Joint joint)
    {
        // Requires the joint to be within 1/20 of a unit of the ground line.
        assertEquals(GameUtil.groundHeight(joint.pos.x), joint.pos.y, UNIT / 20);
    }

    @Test
    public void startShowsTheMenuWithLoadedRecords()
    {
        assertSame(GameUtil.canvas, Display.getDisplay(GameUtil.midlet).getCurrent());
        assertTrue(inMenu());
        // 400 is level 0's starting record.
        assertEquals(400, GameUtil.getRecord(0));
        Image image = Image.createImage(GameUtil.canvas.getWidth(), GameUtil.canvas.getHeight());
        GameUtil.render(image.getGraphics());
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // Checks that the top-left pixel shows the sky colour, masking off alpha.
        assertEquals(0x9fd0ff, pixel[0] & 0xffffff);
    }

    @Test
    public void menuKeysChooseAndStartALevel()
    {
        press(DOWN);
        press(DOWN);
        press(UP);
        // DOWN, DOWN, UP is one step down in all.
        menuChoice = (menuChoice + 1) % 3;
        press(FIRE);
        assertFalse(inMenu());
        assertEquals(menuChoice, GameUtil.currentLevel);
        press(RIGHT_SOFT);
        assertTrue(inMenu());
    }

    @Test
    public void bikeRidesAlongTheGround()
    {
        Rider rider = play(0);
        ride(60);
        assertTrue(rider.rearAxle.pos.x > 10 * UNIT);
        assertOnGround(rider.rearAxle);
        assertOnGround(rider.frontAxle);
        // The wheelbase stays at pose1's first value, 1.5 units, within 1/50.
        assertEquals(GameUtil.pose1[0], GameUtil.sqrt(rider.frontAxle.pos.minus(rider.rearAxle.pos).lengthSquared()), UNIT / 50);
    }

    @Test
    public void stickPullsItsEndsBackToTheRestLength()
    {
        Joint a = new Joint(0, 0);
        Joint b = new Joint(UNIT, 0);
        Stick stick = new Stick(a, b);
        b.pos.x = 2 * UNIT;
        for(int i = 0; i < 10; i++)
            stick.constrain();
        // Each end takes half of the 1.0 stretch, leaving a at 0.5 and b at 1.5.
        assertEquals(UNIT, b.pos.x - a.pos.x, UNIT / 50);
        assertEquals(UNIT / 2, a.pos.x, UNIT / 50);
    }

    @Test
    public void jumpComesDownOnBothWheels()
    {
        Rider rider = play(0);
        ride(5);
        jump();
        ride(2);
        assertFalse(rider.rearAxle.onGround || rider.frontAxle.onGround);
        ride(40);
        assertTrue(rider.rearAxle.onGround && rider.frontAxle.onGround);
        assertEquals(0, rider.timer);
    }

    @Test
    public void airTricksScore()
    {
        Rider rider = play(0);
        ride(5);
        jump();
        press(Canvas.KEY_NUM1);
        ride(40);
        // Trick 1 alone is worth 100 points.
        assertEquals(100, rider.events.score);
        rideUntilAbove(rider, 33 * UNIT / 2);
        jump();
        ride(1);
        press(Canvas.KEY_NUM2);
        ride(14);
        assertEquals(2, rider.animState);
        hold(LEFT, 1);
        ride(40);
        assertTrue(rider.events.score > 100);
        assertEquals(0, rider.timer);
    }

    @Test
    public void crashedBodyFallsAsARagDollAndRidesOnAfterRespawn()
    {
        Rider rider = play(0);
        ride(5);
        jump();
        press(Canvas.KEY_NUM2);
        for(int i = 0; i < 60 && rider.timer == 0; i++)
            ride(1);
        // The crash shows as a running timer, and no points are kept.
        assertTrue(rider.timer > 0);
        assertEquals(0, rider.events.score);
        int crashX = rider.rearAxle.pos.x;
        Joint hip = (Joint)field(rider, "hip");
        Joint shoulders = (Joint)field(rider, "shoulders");
        ride(40);
        assertTrue(shoulders.pos.y > GameUtil.groundHeight(shoulders.pos.x) - UNIT / 2);
        // Gives the rest length of the hip–shoulders pair in pose1 (values 12 to 15), which the
        // rag doll must keep.
        int restLength = GameUtil.sqrt(GameUtil.lengthSquared(GameUtil.pose1[12] - GameUtil.pose1[14], GameUtil.pose1[13] - GameUtil.pose1[15]));
        assertEquals(restLength, GameUtil.sqrt(shoulders.pos.minus(hip.pos).lengthSquared()), UNIT / 10);
        ride(20);
        // After the respawn, the bike is back behind the crash point with the shoulders more than
        // a unit above the rear axle.
        assertTrue(rider.rearAxle.pos.x < crashX);
        assertOnGround(rider.rearAxle);
        assertTrue(shoulders.pos.y < rider.rearAxle.pos.y - UNIT);
    }

    @Test
    public void grindOnTheRailScores()
    {
        Rider rider = play(0);
        rideUntilAbove(rider, 50 * UNIT);
        // Level 0's rail is segment 6, from 47.0 to 57.0 units.
        assertTrue(rider.rearAxle.onRail);
        press(Canvas.KEY_NUM6);
        ride(20);
        assertEquals(6, rider.trick);
        hold(LEFT, 1);
        ride(12);
        assertTrue(rider.events.score > 0);
        assertEquals(0, rider.timer);
    }

    @Test
    public void bumpKicksTheBikeOnce()
    {
        Rider rider = play(0);
        rideUntilAbove(rider, 65 * UNIT);
        ride(3);
        assertTrue(rider.rearAxle.pos.y < GameUtil.groundHeight(rider.rearAxle.pos.x) - UNIT / 5);
        // The kick was already taken, so a second read returns 0.
        assertEquals(0, rider.events.bumpForce());
    }

    @Test
    public void finishShowsTheMessageAndRidesAgain()
    {
        Rider rider = play(0);
        rideUntilAbove(rider, GameUtil.finishX);
        ride(5);
        assertTrue(rider.isFinished());
        assertEquals("Do rekordu\nzabrak\u0142o 401", field(GameUtil.class, "message"));
        ride(50);
        press(LEFT_SOFT);
        assertFalse(rider.isFinished());
        // Riding again restarts near the level's start.
        assertTrue(rider.rearAxle.pos.x < UNIT);
    }

    @Test
    public void bigJumpEndsOnceTheRiderIsDownPastTheKicker()
    {
        Rider rider = play(2);
        for(int i = 0; i < 400 && !rider.isFinished(); i++)
            ride(1);
        assertTrue(rider.isFinished());
        assertTrue(rider.rearAxle.pos.x < GameUtil.finishX - 5 * UNIT);
        press(RIGHT_SOFT);

        rider = play(2);
        rideUntilAbove(rider, GameUtil.targetX - 3 * UNIT / 2);
        jump();
        ride(1);
        press(Canvas.KEY_NUM2);
        for(int i = 0; i < 100 && !rider.isFinished(); i++)
            ride(1);
        ride(60);
        Joint hip = (Joint)field(rider, "hip");
        // Once the run is finished, the camera follows the hip to within a unit.
        assertEquals(hip.pos.x, rider.cameraPos.x, UNIT);
        assertTrue(rider.rearAxle.pos.x > GameUtil.targetX);
    }

    @Test
    public void pauseHoldsTheRunUntilTheLeftSoftKey()
    {
        Rider rider = play(0);
        ride(5);
        press(LEFT_SOFT);
        int x = rider.rearAxle.pos.x;
        ride(5);
        assertEquals(x, rider.rearAxle.pos.x);
        press(LEFT_SOFT);
        ride(5);
        assertTrue(rider.rearAxle.pos.x > x);

        GameUtil.canvas.keyPressed(UP);
        GameUtil.canvas.hideNotify();
        // Hiding the canvas clears held keys.
        assertEquals(0, GameCanvas.keyState);
        GameUtil.canvas.showNotify();
        x = rider.rearAxle.pos.x;
        ride(5);
        // After showNotify the run stays paused until the left soft key is pressed.
        assertEquals(x, rider.rearAxle.pos.x);
        press(LEFT_SOFT);
        ride(5);
        assertTrue(rider.rearAxle.pos.x > x);
    }

    @Test
    public void resumeJustBeforeTheThreadWaitsStillWakesIt() throws Exception
    {
        Rider rider = play(0);
        int x = rider.rearAxle.pos.x;
        GameCanvas canvas = GameUtil.canvas;
        Thread game;
        // the thread, started while paused, is held at the monitor; the game resumes before it can wait
        synchronized(canvas)
        {
            canvas.hideNotify();
            canvas.startThread();
            game = (Thread)field(GameCanvas.class, "gameThread");
            while(game.getState() != Thread.State.BLOCKED)
                Thread.sleep(1);
            canvas.showNotify();
        }
        press(LEFT_SOFT);
        Thread.sleep(500);
        boolean moved = rider.rearAxle.pos.x > x;
        canvas.stopThread();
        game.join(1000);
        assertTrue(moved);
    }

    @Test
    public void levelGeometry()
    {
        play(0);
        // At 18.0, segment 1 of level 0 is halfway from 0 to -1.6, so the height is -0.8.
        assertEquals(-80 * UNIT / 100, GameUtil.groundHeight(18 * UNIT), UNIT / 100);
        Vec2 normal = GameUtil.groundNormal(18 * UNIT);
        assertTrue(normal.x > 0 && normal.y > 0);
        assertEquals(UNIT, GameUtil.sqrt(normal.lengthSquared()), UNIT / 100);
        // 50.0 lies on rail segment 6, so respawn falls back to segment 5's start at 42.0.
        assertEquals(42 * UNIT, GameUtil.respawnPoint(50 * UNIT), UNIT / 100);
    }

    @Test
    public void heldTrickPointsCountOnceTheRiderIsBackAndAreLostInACrash()
    {
        LevelEvents events = new LevelEvents();
        events.reset(play(0));
        events.trickHeld(2);
        events.update();
        events.onCrash();
        events.trickEnded();
        // The crash cleared the pending points before trickEnded could add them.
        assertEquals(0, events.score);
        events.trickHeld(2);
        events.update();
        events.update();
        events.trickReleased();
        events.update();
        assertEquals(0, events.score);
        events.trickEnded();
        // Two updates at 2 points each for trick 2, and the update after release adds 0, giving 4.
        assertEquals(4, events.score);
    }

    @Test
    public void medalsAndRecordsKeptInTheStore()
    {
        play(2);
        // Level 2's thresholds are 50, 100 and 150.
        assertEquals(0, GameUtil.medalFor(49));
        assertEquals(1, GameUtil.medalFor(50));
        assertEquals(2, GameUtil.medalFor(100));
        assertEquals(3, GameUtil.medalFor(200));
        assertEquals(4, GameUtil.medalFor(201));
        assertEquals(3, GameUtil.medalFor(201));
        GameUtil.loadRecords();
        // Reloading from the store returns the saved record.
        assertEquals(201, GameUtil.getRecord(2));
    }
}
