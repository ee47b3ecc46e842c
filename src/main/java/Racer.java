/**
 * Simulates and draws one car on a segmented track, where a position is a lap, a segment index, a
 * progress of 0..1023 inside that segment and a lateral offset. Each tick first ages the collision
 * timer; type 0 then runs checkWallCollision and updatePlayer (keys, steering, fuel, wear,
 * slipstream, camera, smoke), while other types run updateAI and then resolveCarCollision against
 * GameRenderer.player. Both paths end in applyPhysics, which saves the previous position, moves
 * speed toward targetSpeed, advances through moveAlong and refreshes the off-road state. Static
 * fields hold state shared by every instance: the lean index, screen shake, boost and effect
 * timers, one queued animation and a five-puff smoke ring, so every car indexes its bounds with
 * the same lean. setupRace fills the grid, pit schedule, fuel and wear before racing, and
 * projectToScreen must succeed before draw, since draw reads the screen coordinates it sets.
 */
final class Racer {
    /**
     * Index into GameRenderer.actors and into per-driver arrays such as driverBest; activate
     * writes through it to actors[driverId] rather than to this object.
     */
    int driverId;
    /**
     * 0 selects the checkWallCollision, updatePlayer and drawCar paths; 1 (CAR) selects updateAI,
     * resolveCarCollision and selectFrames; the no-argument constructor leaves -1, which draw does
     * not render.
     */
    int entityType;
    boolean active;
    /**
     * Read by updateAI: 0 (MOVEMENT) and 1 steer along the racing line, 5 is set by applyCollision
     * for non-type-0 cars and runs the collision cooldown. setPosition leaves -1, which does
     * neither until activate sets 0.
     */
    int state;
    /**
     * Indices 0..10 hold half widths read as bounds[5 + lean] and bounds[5 - lean], so lean must
     * stay in -5..5; index 11 is the car's length along the track, halved for centre tests in
     * resolveCarCollision.
     */
    int[] bounds;
    int baseAccel;
    int baseDecel;
    int steerRate;
    int topSpeed;
    /**
     * Ascending speed thresholds that set speedLevel in updatePlayer; the last entry is also the
     * top of the acceleration curve in computeAcceleration.
     */
    int[] speedLimits;
    /**
     * 1 while no slowing key is held, 0 otherwise; computeTargetSpeed returns 0 when it is 0,
     * which sends applyPhysics down its braking branch.
     */
    int throttle;
    int speed;
    int prevSpeed;
    int targetSpeed;
    /**
     * Speed change of the last applyPhysics step; updatePlayer compares speed with speed -
     * speedDelta to decide whether to raise the 32 bit of GameRenderer.elapsed.
     */
    int speedDelta;
    /**
     * Distance moved along the track in the last applyPhysics step, in the same units as progress.
     */
    int moveStep;
    int tireLimit;
    boolean pushMaxed;
    /**
     * headingOffset is the angle the body points off the track direction and sets the sideways
     * step in applyPhysics; targetOffset is the angle steering asks for and feeds lean and the
     * camera drift.
     */
    int headingOffset;
    int targetOffset;
    int steer;
    int steerDir;
    int baseDist;
    /**
     * baseDist reduced by tyre wear in updatePlayer; it divides the slip value in
     * applyLateralForce, so a smaller dist reaches the grip limit sooner.
     */
    int dist;
    int segment;
    /**
     * prevSegment, prevLateral, prevProgress and prevLap are copies taken at the start of
     * applyPhysics; collisions, the slipstream sweep and the per-segment fuel and wear step
     * compare them with current values.
     */
    int prevSegment;
    int lateral;
    int prevLateral;
    /**
     * Position inside the current segment, kept in 0..1023 by the wrap loops in moveAlong.
     */
    int progress;
    int prevProgress;
    int altitude;
    int lap;
    int prevLap;
    int screenX;
    int screenY;
    int screenScale;
    /**
     * 0 on the road, 1 when the car straddles an edge at ±lookAhead, 2 when wholly outside it;
     * side records which edge (1 left, 2 right) and keeps its last value after the car returns.
     */
    int offRoadState;
    int side;
    /**
     * collisionTimer ends inCollision when it runs out; collisionCooldown separately times how
     * long updateAI keeps a non-type-0 car in state 5.
     */
    int collisionTimer;
    int collisionKind;
    int collisionCooldown;
    boolean spinning;
    /**
     * True for a car placed on lap 0 outside replay; the first wrap past the last segment clears
     * it instead of counting a lap, since setupRace puts the grid on the last segment.
     */
    boolean firstLapPending;
    /**
     * While set, applyCollision ignores new hits, applyPhysics leaves speed unchanged and
     * resolveCarCollision returns at once.
     */
    boolean inCollision;
    /**
     * Set by updateSlipstream; slipstreamBoost is added to targetSpeed and the slipstream
     * animation frame and timer drive the extra sprite in drawBody.
     */
    boolean slipstreaming;
    int slipstreamAnim;
    int slipstreamFrame;
    int slipstreamTimer;
    /**
     * 0 idle, 1 while the one-shot animation 5 plays on layer 5, 2 while animation 6 loops;
     * advanced only in rain outside cockpit view and replay.
     */
    int sprayState;
    int slipstreamBoost;
    /**
     * Shared lean index in -5..5, worked out from the camera gap in updatePlayer; every car's
     * width lookup and the exhaust pattern use it.
     */
    static int lean = 0;
    static int leanStep = 0;
    static int prevLean;
    /**
     * One byte array per lean index, read by drawExhaust as triples of x offset, y offset and flag
     * bits.
     */
    static byte[][] exhaustPattern;
    static int shakeX;
    static int shakeY;
    static int shakeTimer;
    /**
     * Counts down from Config.boostTime; set on launch, on throttle release and when steering hits
     * the grip limit, and gates the extra exhaust pass and smoke emission.
     */
    static int boostTimer = 0;
    static int effectTimer = 0;
    static int effectIndex = 0;
    static int effectFrame = 0;
    static int effectOffset = 0;
    /**
     * Index of the current speed band, from 0 at a standstill up to speedLimits.length;
     * prevSpeedLevel keeps last tick's value for flagSpeedChange and the upshift fuel cost.
     */
    static int speedLevel = 0;
    static int prevSpeedLevel = 0;
    /**
     * clearAnim sets -1 for no queued animation; otherwise it is an index into effectImages, timed
     * by animTime against animLength.
     */
    static int pendingAnim;
    static int animTime = 0;
    static int animLength = 0;
    static boolean animLoop = false;
    static int animPriority;
    int rank;
    boolean waiting;
    /**
     * pitLap is the lap on which the car next pits at finishLine; Integer.MIN_VALUE when no stops
     * are planned, a value no lap count reaches.
     */
    int pitStopsLeft;
    int pitLap;
    /**
     * Time left in the pits, reduced by GameCanvas.frameDelta each tick in updateAI.
     */
    long waitTimer;
    long timeLimit;
    public String name;
    public int carModel;
    public int idleFrame;
    public int spinFrame;
    public int neutralFrame;
    public int turnFrame;
    public int currentFrame;
    /**
     * fuel and wear start from fixedOne-based values in setupRace, drop each time a segment is
     * crossed and are floored at 0; fuelRate and wearRate are the per-segment costs.
     */
    public int fuel;
    public int fuelRate;
    public int wear;
    public int wearRate;
    /**
     * Fractions of fixedOne built from percentages in driverTable or playerCarTable: lineGain
     * pulls toward the racing line and steerGain toward the lateral of GameRenderer.player.
     */
    public int lineGain;
    public int steerGain;
    public int rainPace;
    public int paceVaryChance;
    /**
     * pacePercent scales the AI target speed (clamped to 0..100 in initCar); brakePercent scales
     * AI deceleration in applyPhysics.
     */
    public int pacePercent;
    public int brakePercent;
    static Sprite carImages;
    static Sprite wheelImages;
    static Sprite effectImages;
    static Sprite slipstreamImages;
    private static final int MOVEMENT = 0;
    private static final int CAR = 1;
    /**
     * Collision kinds as passed to applyCollision; for these two updateAI turns the car nine
     * degrees away from the contact side.
     */
    private static final int COLLISION_WITH_CAR_ON_RIGHT = 1;
    private static final int COLLISION_WITH_CAR_ON_LEFT = 2;
    static int turnOffset = 0;
    /**
     * Five-slot ring of puffs shared by all cars; smokeLife counts down from smokeMax and a puff
     * is drawn while its life is positive.
     */
    static int[] smokeLife = new int[5];
    static int[] smokeMax = new int[5];
    static int[] smokeX = new int[5];
    static int[] smokeY = new int[5];
    static int smokeTimer = 0;
    static int smokeIndex = 0;

    Racer(int type) {
        super();
        this.entityType = type;
    }

    Racer() {
        super();
        this.entityType = -1;
    }

    /**
     * Pushes this car and GameRenderer.player apart along the axis of least overlap, using the
     * positions saved at the start of the last applyPhysics; returns true when a contact was
     * handled.
     */
    private boolean resolveCarCollision() throws Exception {
        if (this.inCollision) {
            return false;
        }
        Racer player = GameRenderer.player;
        if (this.waiting) {
            return false;
        } else if (GameRenderer.raceFinished) {
            return false;
        } else if (Math.abs(this.altitude - player.altitude) > 100) {
            return false;
        }
        // Both widths use the shared lean, so the two cars are measured with the same width index.
        int halfWidth = this.bounds[5 + lean];
        int playerHalfWidth = player.bounds[5 + lean];
        int halfDepth = this.bounds[11] >> 1;
        int playerHalfDepth = player.bounds[11] >> 1;
        // Positive when this car is ahead of the player; entityCenter and playerCenter put both
        // centres on one line with the player's rear at 0.
        int trackGap = wrappedDistance(this.prevSegment, this.prevProgress, player.prevSegment, player.prevProgress);
        int entityCenter = 0 + trackGap + halfDepth;
        int playerCenter = 0 + playerHalfDepth;
        // Negative when the side spans overlap; its magnitude is the overlap.
        int sideGap = Math.abs(this.prevLateral - player.prevLateral) - (halfWidth + playerHalfWidth);
        if (sideGap > 0) {
            return false;
        }
        // Example: both lengths 200 give half depths of 100; a trackGap of 150 puts centres at 250
        // and 100, so lengthGap is 150 - 200 = -50, an overlap of 50.
        int lengthGap = Math.abs(entityCenter - playerCenter) - (halfDepth + playerHalfDepth);
        if (lengthGap > 0) {
            return false;
        }
        // The smaller overlap decides the axis: a shallow lengthwise overlap is resolved along the
        // track, otherwise sideways.
        if (Math.abs(lengthGap) < Math.abs(sideGap)) {
            // push is negative, half the overlap; the car in front is moved forward by -push and
            // the one behind back by push, so the gap closes between them.
            int push = lengthGap >> 1;
            // The leader gets kind 3, which only speeds up a car below 50 km/h, and the trailing
            // car gets kind 0, which slows it to 80% above 50 km/h.
            if (0 < trackGap) {
                this.moveAlong(-push);
                player.moveAlong(push);
                this.applyCollision(3);
                player.applyCollision(0);
            } else {
                this.moveAlong(push);
                player.moveAlong(-push);
                this.applyCollision(0);
                player.applyCollision(3);
            }

        } else {
            // Example: sideGap -20 gives push -10, and each car moves 10 away from the other,
            // clearing the full overlap.
            int push = sideGap >> 1;
            // The player lies to the left here, so this car moves right by -push and the player
            // left by the same amount.
            if (player.prevLateral < this.prevLateral) {
                this.lateral -= push;
                player.lateral += push;
                this.applyCollision(2);
                player.applyCollision(1);
            } else {
                this.lateral += push;
                player.lateral -= push;
                this.applyCollision(1);
                player.applyCollision(2);
            }

        }
        return true;
    }

    /**
     * Only type 0 is moved here; off-road obstacles and walls both snap the car back and call
     * applyCollision, whose second call in one contact is ignored while inCollision holds.
     */
    private void checkWallCollision() throws Exception {
        int leftHalfWidth = this.bounds[5 + lean];
        int rightHalfWidth = this.bounds[5 - lean];
        int min = this.lateral - leftHalfWidth;
        int max = this.lateral + rightHalfWidth;
        if (this.offRoadState != 0) {
            // The low two bits of mapLayerA mark edge obstacles: 1 left, 2 right, 3 both.
            int obstacles = GameRenderer.mapLayerA[this.segment] & 3;
            boolean leftObstacle = obstacles == 3 || obstacles == 1;
            boolean rightObstacle = obstacles == 3 || obstacles == 2;
            if (this.entityType == 0) {
                if (this.side == 1 && leftObstacle) {
                    // Puts the left edge of the car exactly on -lookAhead, the edge of the road.
                    this.lateral = -GameRenderer.lookAhead + leftHalfWidth;
                    this.applyCollision(4);
                }
                if (this.side == 2 && rightObstacle) {
                    this.lateral = GameRenderer.lookAhead - rightHalfWidth;
                    this.applyCollision(5);
                }
            }
        }
        if (this.entityType == 0) {
            // Bits 4 and 8 of mapLayerA mark a left and a right wall; replay ignores both.
            int leftWall = GameRenderer.mapLayerA[this.segment] & 4;
            int rightWall = GameRenderer.mapLayerA[this.segment] & 8;
            if (GameRenderer.replayMode) {
                leftWall = rightWall = 0;
            }
            if (leftWall != 0) {
                // When the next segment also has a wall its lateral is used, so wallShift measures
                // how the wall moves toward the road over the next segment.
                int nextWall = GameRenderer.mapLayerA[(this.segment + 1) % GameRenderer.segmentCount] & 4;
                int wallX = GameRenderer.wallLaterals[this.segment][0];
                int nextWallX = wallX;
                if (nextWall != 0) {
                    nextWallX = GameRenderer.wallLaterals[(this.segment + 1) % GameRenderer.segmentCount][0];
                }

                int wallShift = wallX - nextWallX;
                // A left wall that narrows the road ahead (negative shift) hits a car early: with
                // a shift of -40 the car is hit once its left edge is within 20 of wallX.
                if (wallShift < 0 && wallX - min > wallShift >> 1) {
                    this.applyCollision(4);
                }
                // Past the wall: the car is pushed back so its left edge sits on wallX and both
                // heading angles reset to straight.
                if (min < wallX) {
                    this.lateral = wallX + leftHalfWidth;
                    this.applyCollision(4);
                    this.targetOffset = this.headingOffset = 0;
                }
            }
            if (rightWall != 0) {
                int nextWall = GameRenderer.mapLayerA[(this.segment + 1) % GameRenderer.segmentCount] & 8;
                int wallX = GameRenderer.wallLaterals[this.segment][1];
                int nextWallX = wallX;
                if (nextWall != 0) {
                    nextWallX = GameRenderer.wallLaterals[(this.segment + 1) % GameRenderer.segmentCount][1];
                }

                int wallShift = wallX - nextWallX;
                // Mirror of the left-wall test: a right wall moving inward hits a car whose right
                // edge comes within half the shift.
                if (wallShift > 0 && wallX - max < wallShift >> 1) {
                    this.applyCollision(5);
                }
                if (max > wallX) {
                    this.lateral = wallX - rightHalfWidth;
                    this.applyCollision(5);
                    this.targetOffset = this.headingOffset = 0;
                }
            }
        }
    }

    /**
     * Starts a collision of the given kind unless one is already running; kinds 1 and 2 are side
     * contacts with a car, 4 and 5 left and right walls or obstacles, 0 and 3 the trailing and
     * leading car of a lengthwise contact.
     */
    private void applyCollision(int kind) {
        if (this.inCollision) {
            return;
        }
        this.inCollision = true;
        this.collisionKind = kind;
        // collisionCooldown times state 5 in updateAI, while collisionTimer at the end times
        // inCollision; the two run independently.
        this.collisionCooldown = Config.collisionStun;
        if (this.entityType != 0) {
            this.state = 5;
        }
        if (kind == 1) {
            // Each collision animation uses priority 10, so while one is queued a second at the
            // same priority does not replace it.
            queueAnim(0, Config.crashAnimTime, false, 10);
            GameRenderer.shake(400, 1, 0, 2);
            // Speed is cut only above 50 km/h, so slow contacts do not stall the car.
            if (this.speed > GameRenderer.kmhToFixed(50)) {
                this.speed = this.speed * 90 / 100;
            }
        } else if (kind == 2) {
            queueAnim(1, Config.crashAnimTime, false, 10);
            GameRenderer.shake(400, 1, 0, 2);
            if (this.speed > GameRenderer.kmhToFixed(50)) {
                this.speed = this.speed * 90 / 100;
            }
        } else if (kind == 5) {
            if (this.entityType == 0) {
                queueAnim(1, Config.crashAnimTime, false, 10);
                GameRenderer.shake(400, 1, 0, 2);
                // Kind 5 shifts the car left by its current half width plus turnOffset, away from
                // the right wall.
                this.lateral += -this.bounds[5 + lean] - turnOffset;
                if (this.speed > GameRenderer.kmhToFixed(50)) {
                    this.speed = this.speed * 80 / 100;
                }
            }
        } else if (kind == 4) {
            if (this.entityType == 0) {
                queueAnim(0, Config.crashAnimTime, false, 10);
                GameRenderer.shake(400, 1, 0, 2);
                // Kind 4 shifts the car right by its half width, less turnOffset, away from the
                // left wall.
                this.lateral += this.bounds[5 + lean] - turnOffset;
                if (this.speed > GameRenderer.kmhToFixed(50)) {
                    this.speed = this.speed * 80 / 100;
                }
            }
        } else if (kind == 0) {
            if (this.speed > GameRenderer.kmhToFixed(50)) {
                this.speed = this.speed * 80 / 100;
            }
            GameRenderer.shake(400, 1, 0, 2);
        } else if (kind == 3) {
            // The leading car is nudged up by 10% only below 50 km/h.
            if (this.speed < GameRenderer.kmhToFixed(50)) {
                this.speed = this.speed * 110 / 100;
            }
            GameRenderer.shake(400, 1, 0, 2);
        }
        this.collisionTimer = Config.collisionGrace;
    }

    /**
     * Projects the car through the camera slice at index using the saved per-slice slopes scaled
     * by progress, then divides by depth; returns false and leaves the screen fields unchanged
     * when the point is at or behind the camera.
     */
    final boolean projectToScreen(int index) {
        int globalX;
        int globalY;
        int globalZ;
        if ((globalZ = GameCanvas.fromFixed(GameRenderer.savedHeightSlope[index] * this.progress) + GameRenderer.depths[index]) <= 0) {
            return false;
        }
        // globalX adds the car's own lateral to the slice's base, so cars at the same depth spread
        // across the road by lateral.
        globalX = this.lateral + GameCanvas.fromFixed(GameRenderer.savedSlope[index] * this.progress) + GameRenderer.baseXs[index];
        globalY = GameCanvas.fromFixed(GameRenderer.savedCurve[index] * this.progress) + GameRenderer.originXs[index];
        // Example: globalX 100, focalLength 200 and globalZ 400 place the car 50 pixels right of
        // Config.centerX.
        this.screenX = Config.centerX + (globalX * GameRenderer.focalLength) / globalZ;
        this.screenY = GameRenderer.horizonScreenY - (globalY * GameRenderer.focalLength) / globalZ;
        // Scale falls with depth; followDistance reduces the numerator, so a larger follow
        // distance draws cars smaller.
        this.screenScale = GameCanvas.toFixed(1024 - GameRenderer.followDistance) / globalZ;
        return true;
    }

    /**
     * Dispatches on entityType; any type other than 0 or 1 draws nothing.
     */
    final void draw() throws Exception {
        switch(this.entityType){
        case 0:
            drawCar(this.screenX, this.screenY);
            break;
        case 1:
            selectFrames(this.screenX, this.screenY, this.screenScale);
            break;
        default:
            new StringBuffer().append("cEntity.draw: **** WARNING: Drawing unsupported entity type:").append(this.entityType);

        }
    }

    /**
     * Picks the frame by elapsed time: with 4 frames, dt 300 and totalDt 400 it shows frame 3; at
     * dt 500 the index 5 is held at the last frame and true is returned.
     */
    private static boolean drawAnimFrame(Sprite sprite, int index, int x, int y, int dt, int totalDt) {
        boolean animComplete = false;
        int totalFrames = sprite.sheet.getAnimationFrameCount(index);
        int frameIndex = dt * totalFrames / totalDt;
        if (frameIndex > totalFrames - 1) {
            frameIndex = totalFrames - 1;
            animComplete = true;
        }

        new StringBuffer().append("DrawAnimUsingDt: Negative anim index! ").append(index);

        new StringBuffer().append("DrawAnimUsingDt: Negative aFrame! ").append(frameIndex);

        sprite.sheet.paintAnimationFrame(GameCanvas.graphics, index, frameIndex, x, y, 0);
        return animComplete;
    }

    /**
     * Lower priority numbers win; an equal or higher number is ignored while something is queued,
     * and clearAnim sets 100 so any smaller priority gets in.
     */
    private static void queueAnim(int animId, int duration, boolean loop, int priority) {
        if (pendingAnim == -1 || animPriority > priority) {
            pendingAnim = animId;
            animTime = 0;
            animLength = duration;
            animLoop = loop;
            animPriority = priority;
        }
    }

    private static void drawQueuedAnim(int x, int y) {
        if (pendingAnim >= 0) {
            drawAnimFrame(effectImages, pendingAnim, x, y, animTime, animLength);
        }
    }

    /**
     * A looping animation wraps by subtracting animLength; a one-shot one is cleared once animTime
     * passes animLength.
     */
    private static void advanceAnim(int dt) {
        if (pendingAnim >= 0) {
            animTime += dt;
            if (animTime > animLength) {
                if (animLoop) {
                    animTime -= animLength;
                } else {
                    clearAnim();
                }
            }
        }
    }

    static void clearAnim() {
        pendingAnim = -1;
        animTime = 0;
        animPriority = 100;
    }

    /**
     * Reads row idx of driverTable (9 entries per driver) and the model's row of carModelTable (6
     * entries per model) into actors[idx], not into this object except for the pace roll.
     */
    public final void initCar(int idx) {
        int model = Config.driverTable[idx * 9 + 1];
        int typeBase = model * 6;
        GameRenderer.actors[idx].entityType = CAR;
        GameRenderer.loadCarData(Config.carModelTable[typeBase + 0], GameRenderer.actors[idx]);
        GameRenderer.actors[idx].active = true;
        GameRenderer.actors[idx].state = MOVEMENT;
        GameRenderer.actors[idx].carModel = model;
        GameRenderer.actors[idx].name = GameRenderer.carIdNames[idx];
        // Percentages become fractions of fixedOne: 50 in the table gives fixedOne / 2.
        GameRenderer.actors[idx].lineGain = (GameCanvas.fixedOne * Config.driverTable[idx * 9 + 2]) / 100;
        GameRenderer.actors[idx].steerGain = (GameCanvas.fixedOne * Config.driverTable[idx * 9 + 3]) / 100;
        GameRenderer.actors[idx].rainPace = Config.driverTable[idx * 9 + 6];
        GameRenderer.actors[idx].paceVaryChance = Config.driverTable[idx * 9 + 5];
        int paceDelta = 0;
        int roll = GameCanvas.randomRange(0, 100);
        if (roll < paceVaryChance) {
            // A random pace change is applied only when the roll falls under paceVaryChance.
            paceDelta = GameCanvas.randomRange(-5, 6);
        }

        GameRenderer.actors[idx].pacePercent = Config.driverTable[idx * 9 + 7] + paceDelta;
        // Clamps the pace to 0..100, so a base of 97 plus 5 becomes 100.
        GameRenderer.actors[idx].pacePercent = GameRenderer.actors[idx].pacePercent < 0 ? 0 : GameRenderer.actors[idx].pacePercent;
        GameRenderer.actors[idx].pacePercent = GameRenderer.actors[idx].pacePercent > 100 ? 100 : GameRenderer.actors[idx].pacePercent;
        GameRenderer.actors[idx].idleFrame = Config.carModelTable[typeBase + 2];
        GameRenderer.actors[idx].spinFrame = Config.carModelTable[typeBase + 3];
        GameRenderer.actors[idx].neutralFrame = Config.carModelTable[typeBase + 4];
        GameRenderer.actors[idx].turnFrame = Config.carModelTable[typeBase + 5];
        GameRenderer.actors[idx].brakePercent = Config.driverTable[idx * 9 + 8];
    }

    /**
     * Sets the fields of actors[driverId], which is this object only when the car is stored at its
     * own driver index.
     */
    private void activate() {
        GameRenderer.actors[this.driverId].entityType = CAR;
        GameRenderer.actors[this.driverId].active = true;
        GameRenderer.actors[this.driverId].state = MOVEMENT;
        GameRenderer.actors[this.driverId].waiting = false;
    }

    // New tyres after a pit stop: wear counts down from fixedOne, as set in setupRace.
    final void refresh() {
        this.wear = GameCanvas.fixedOne;
    }

    /**
     * Builds the grid for a single race or a championship round, then sets pit schedules and the
     * fuel, wear and handling values of GameRenderer.player; it must run before the race ticks.
     */
    static void setupRace() {
        int lastSegmentIndex = GameRenderer.segmentCount - 1;
        // Grid cars alternate between +lookAhead/4 and -lookAhead/4 across the road.
        int gridLateral = GameRenderer.lookAhead >> 2;
        int gridDistance = 0;
        GameCanvas.openPack("/2");

        // Clears every slot so a smaller field leaves no car from an earlier race.
        for (int carSlot = 0; carSlot < GameRenderer.cars.length; ++carSlot) {
            GameRenderer.cars[carSlot] = null;
        }

        if (GameRenderer.isSingleRace) {
            GameRenderer.activeOptions = GameRenderer.singleRaceSetup;

            Racer entity;

            // Cars fill slots from actors[1] on; each row is placed 512 units behind the last, so
            // slot 2 starts at progress 512 - 1024, which moveAlong wraps into the previous
            // segment.
            for (int carSlot = 0; carSlot < GameRenderer.cars.length - 1 && carSlot < GameRenderer.actors.length - 1; ++carSlot) {
                GameRenderer.cars[carSlot] = GameRenderer.actors[carSlot + 1];
                entity = GameRenderer.cars[carSlot];
                entity.placeAt(0, lastSegmentIndex, 512, carSlot % 2 == 0 ? gridLateral : -gridLateral, gridDistance);
                GameRenderer.cars[carSlot].activate();
                GameRenderer.cars[carSlot].rank = carSlot;
                gridDistance -= 512;
            }

            int playerChoice = GameRenderer.carSettings[0];
            // The opponent is made different from the player's choice: with choices 0 and 1, a
            // match is turned into the other one by adding 1 and taking the remainder by 2.
            int opponentChoice = GameCanvas.randomRange(0, 2);
            if (opponentChoice == playerChoice) {
                ++opponentChoice;
                opponentChoice %= 2;
            }

            // Only slot 0 takes the opponent settings from playerCarTable, a table with 13 entries
            // per row.
            GameRenderer.cars[0].driverId = opponentChoice < 2 ? opponentChoice : 20 + opponentChoice;
            GameRenderer.cars[0].name = GameRenderer.carIdNames[GameRenderer.cars[0].driverId];
            GameRenderer.cars[0].carModel = Config.playerCarTable[opponentChoice * 13 + 1];
            GameRenderer.cars[0].lineGain = (GameCanvas.fixedOne * Config.playerCarTable[opponentChoice * 13 + 6]) / 100;
            GameRenderer.cars[0].steerGain = (GameCanvas.fixedOne * Config.playerCarTable[opponentChoice * 13 + 7]) / 100;
            GameRenderer.cars[0].rainPace = Config.playerCarTable[opponentChoice * 13 + 10];
            GameRenderer.cars[0].paceVaryChance = Config.playerCarTable[opponentChoice * 13 + 9];
            GameRenderer.cars[0].pacePercent = Config.playerCarTable[opponentChoice * 13 + 11];
            GameRenderer.cars[0].brakePercent = Config.playerCarTable[opponentChoice * 13 + 12];
            // The player takes the last slot and the rear of the grid, after all other cars have
            // moved gridDistance back.
            GameRenderer.player.rank = GameRenderer.cars.length - 1;
            GameRenderer.player.carModel = Config.playerCarTable[GameRenderer.carSettings[0] * 13 + 1];
            GameRenderer.player.placeAt(0, lastSegmentIndex, 512, GameRenderer.player.rank % 2 == 0 ? gridLateral : -gridLateral, gridDistance);
            GameRenderer.player.driverId = playerChoice < 2 ? playerChoice : 20 + playerChoice;
            GameRenderer.cars[GameRenderer.cars.length - 1] = GameRenderer.player;
        } else {
            GameRenderer.activeOptions = GameRenderer.championshipSetup;
            GameRenderer.player.driverId = GameRenderer.championshipCar;
            // On the first round the player's driver is moved to the end of driverOrder, so the
            // player starts last; the others keep their order.
            if (GameRenderer.championshipRace == 0) {
                for (int orderIndex = 0; orderIndex < GameRenderer.driverOrder.length; ++orderIndex) {
                    if (GameRenderer.player.driverId == GameRenderer.driverOrder[orderIndex]) {
                        int chosenDriver = GameRenderer.driverOrder[orderIndex];

                        for (int shiftIndex = orderIndex; shiftIndex < GameRenderer.driverOrder.length - 1; ++shiftIndex) {
                            GameRenderer.driverOrder[shiftIndex] = GameRenderer.driverOrder[shiftIndex + 1];
                        }

                        GameRenderer.driverOrder[GameRenderer.driverOrder.length - 1] = chosenDriver;
                        break;
                    }
                }
            }

            for (int carSlot = 0; carSlot < GameRenderer.driverOrder.length; ++carSlot) {
                Racer carEntity;
                (carEntity = GameRenderer.actors[GameRenderer.driverOrder[carSlot]]).activate();
                // The actor for the player's driver takes the player's name and grid spot, and
                // that actor object is stored in cars at the player's rank.
                if (GameRenderer.player.driverId == GameRenderer.driverOrder[carSlot]) {
                    GameRenderer.player.placeAt(0, lastSegmentIndex, 512, carSlot % 2 == 0 ? gridLateral : -gridLateral, gridDistance);
                    GameRenderer.player.rank = carSlot;
                    carEntity.name = GameRenderer.player.name;
                    carEntity.rank = carSlot;
                    carEntity.placeAt(0, lastSegmentIndex, 512, carSlot % 2 == 0 ? gridLateral : -gridLateral, gridDistance);
                    GameRenderer.cars[GameRenderer.player.rank] = carEntity;
                } else {
                    GameRenderer.cars[carSlot] = carEntity;
                    GameRenderer.cars[carSlot].placeAt(0, lastSegmentIndex, 512, carSlot % 2 == 0 ? gridLateral : -gridLateral, gridDistance);
                    GameRenderer.cars[carSlot].rank = carSlot;
                }

                gridDistance -= 512;
            }
        }

        // Six laps plan one stop on a random lap; eight laps plan one stop on lap 3 or, when more
        // are rolled, the first on lap 2, with later stops scheduled when each ends; other lap
        // counts plan none.
        switch(GameRenderer.lapCount){
        case 6:
            for (int carSlot = GameRenderer.cars.length - 1; carSlot >= 0; --carSlot) {
                GameRenderer.cars[carSlot].pitStopsLeft = 1;
                GameRenderer.cars[carSlot].pitLap = GameCanvas.randomRange(2, 4);
            }
            break;
        case 8:
            for (int carSlot = GameRenderer.cars.length - 1; carSlot >= 0; --carSlot) {
                GameRenderer.cars[carSlot].pitStopsLeft = GameCanvas.randomRange(1, 3);
                if (GameRenderer.cars[carSlot].pitStopsLeft == 1) {
                    GameRenderer.cars[carSlot].pitLap = 3;
                } else {
                    GameRenderer.cars[carSlot].pitLap = 2;
                }
            }
            break;
        default:
            for (int carSlot = GameRenderer.cars.length - 1; carSlot >= 0; --carSlot) {
                GameRenderer.cars[carSlot].pitStopsLeft = 0;
                GameRenderer.cars[carSlot].pitLap = Integer.MIN_VALUE;
            }
        }

        GameRenderer.player.wear = GameCanvas.fixedOne;
        // Fuel is half of fixedOne plus a quarter per step of option 2, so option 2 at value 2
        // gives fixedOne.
        GameRenderer.player.fuel = (GameCanvas.fixedOne >> 1) + GameRenderer.activeOptions[2] * (GameCanvas.fixedOne >> 2);
        GameRenderer.player.fuelRate = Config.fuelRates[0];
        GameRenderer.player.wearRate = Config.wearRates[GameRenderer.activeOptions[0]];
        // Each step of option 0 above 1 shortens baseDist and each step of option 1 lengthens it
        // by Config.distStep; rain then takes Config.distPenalty off.
        GameRenderer.player.baseDist = Config.baseDist - (GameRenderer.activeOptions[0] - 1) * Config.distStep + (GameRenderer.activeOptions[1] - 1) * Config.distStep;
        if (GameRenderer.weather == 1) {
            GameRenderer.player.baseDist -= Config.distPenalty;
        }

        GameRenderer.player.dist = GameRenderer.player.baseDist;
        // The same option 1 also lowers baseAccel by a fixed-point fraction, trading grip for
        // acceleration.
        int handicap = (GameRenderer.activeOptions[1] - 1) * Config.handicapStep;
        GameRenderer.player.baseAccel -= GameCanvas.fromFixed(GameRenderer.player.baseAccel * handicap);
    }

    /**
     * Runs one AI tick: finishing, the end-of-race time estimate, pit stops, target speed, lateral
     * steering or collision recovery, then physics and a lateral clamp to ±720.
     */
    private void updateAI(int dt) throws Exception {
        if (!this.active) {
            return;
        }
        // Reaching lapCount records the finish time in driverBest and deactivates the car.
        if (this.lap == GameRenderer.lapCount) {
            GameRenderer.driverBest[this.driverId] = GameRenderer.raceTime;
            new StringBuffer().append("Player ").append(this.name).append(" rank: ").append(this.rank).append(" time: ").append(GameRenderer.driverBest[this.driverId]);

            this.active = false;
            if (this.rank == 20 && GameRenderer.player.rank == 21 && GameRenderer.player.lap < GameRenderer.lapCount - 1) {
                if (GameRenderer.replayMode) {
                    GameRenderer.endGame();
                }

                GameRenderer.raceFinished = true;
            }
        } else {
            if (GameRenderer.raceFinished) {
                // Estimate once the race is over: whole laps left times segments, plus segments
                // left in this lap, times 1024, plus what is left of this segment. Example: 100
                // segments, lapCount 3, lap 2, segment 90, progress 512 gives 10240 + 512 = 10752
                // units.
                int unitsLeft = ((GameRenderer.lapCount - 1 - this.lap) * GameRenderer.segmentCount + (GameRenderer.segmentCount - this.segment)) << 10;
                unitsLeft += 1024 - this.progress;
                // 10752 units become 105 metres at 10 per 1024, then a time at a fixed 200 km/h
                // added to raceTime.
                int metersLeft = unitsLeft * 10 / 1024;
                int timeLeft = GameCanvas.toFixed(metersLeft);
                timeLeft = GameCanvas.divFixed(timeLeft, GameRenderer.kmhToFixed(200));
                GameRenderer.driverBest[this.driverId] = GameRenderer.raceTime + timeLeft;
                new StringBuffer().append("EST: Player ").append(this.name).append(" rank: ").append(this.rank).append(" time: ").append(GameRenderer.driverBest[this.driverId]);

                this.speed = this.targetSpeed = GameRenderer.player.speed;
                this.applyPhysics(dt);
                this.active = false;
                return;
            }

            if (this.timeLimit > 0L) {
                if (this.timeLimit >= GameRenderer.raceTime) {
                    this.active = false;
                    return;
                }
            } else {
                // A car in the pits only counts down; when the wait ends it rejoins one lap on at
                // segment pathX with lateral pathY, and any remaining stop is set 3 or more laps
                // later.
                if (this.waiting) {
                    this.waitTimer -= GameCanvas.frameDelta;
                    if (this.waitTimer <= 0L) {
                        this.waiting = false;
                        this.placeAt(this.lap + 1, GameRenderer.pathX, 0, GameRenderer.pathY, 0);
                        this.activate();
                        if (this.pitStopsLeft > 0) {
                            this.pitLap += GameCanvas.randomRange(3, 5);
                        }
                    }

                    return;
                }

                if (this.segment == GameRenderer.finishLine && this.lap == this.pitLap) {
                    // Segments from the camera slice to the car, wrapped around the lap so the
                    // result is never negative.
                    int distanceToCamera = this.segment - GameRenderer.savedSegmentIndex[0];
                    if (distanceToCamera < 0) {
                        distanceToCamera += GameRenderer.segmentCount;
                    }

                    // A car within nine segments of the camera (on the ninth, only before
                    // viewProgress) puts its stop off to the next lap instead of vanishing into
                    // the pits.
                    if (distanceToCamera < 9 || distanceToCamera == 9 && this.progress < GameRenderer.viewProgress) {
                        ++this.pitLap;
                    } else {
                        this.waiting = true;
                        --this.pitStopsLeft;
                        // The wait adds 50 per segment between finishLine and pathX across the lap
                        // end; with pathX 5, 100 segments and finishLine 98 that adds 350.
                        this.waitTimer = GameCanvas.randomRange(8000, 14001) + 50 * (GameRenderer.pathX + GameRenderer.segmentCount - GameRenderer.finishLine);
                        this.placeAt(this.lap, GameRenderer.startX, 0, Config.pitLateral, 0);
                        return;
                    }
                }
            }
        }

        // Example: trackSpeed 1000 and pacePercent 90 give 900; in rain with rainPace 95 the loss
        // is 50, leaving 850.
        int trackSpeed = this.computeTargetSpeed();
        this.targetSpeed = this.pacePercent * trackSpeed / 100;
        if (GameRenderer.weather == 1) {
            trackSpeed = trackSpeed * (100 - this.rainPace) / 100;
            this.targetSpeed -= trackSpeed;
        }

        switch(this.state) {
            case MOVEMENT:
            case 1:
                int adjustedLateral = this.lateral;
                // Moves toward the next segment's racing-line point by the lineGain fraction of
                // the gap.
                adjustedLateral += GameCanvas.fromFixed((GameRenderer.sectionPoints[(this.segment + 1) % GameRenderer.segmentCount][0] - adjustedLateral) * this.lineGain);
                boolean foundBlocker = false;
                int distanceToCamera = this.segment - GameRenderer.savedSegmentIndex[0];
                if (distanceToCamera < 0) {
                    distanceToCamera += GameRenderer.segmentCount;
                }

                // Other cars are only known through the camera slice lists, so avoidance and
                // following run only within ten segments of the camera.
                if (distanceToCamera < 10) {
                    if (GameRenderer.segmentCounts[distanceToCamera] > 1) {
                        Racer[] otherEntities = GameRenderer.segmentObjects[distanceToCamera];
                        int depth = this.bounds[11];
                        int halfWidth = this.bounds[5 + lean];

                        for (int entityIndex = 0; entityIndex < GameRenderer.segmentCounts[distanceToCamera]; ++entityIndex) {
                            Racer otherEntity = otherEntities[entityIndex];
                            if (otherEntity != this && otherEntity != null) {
                                // A neighbour counts when it lies within one car length ahead or
                                // within one and a half lengths behind.
                                if (otherEntity.progress + depth >= this.progress && this.progress + depth >= otherEntity.progress - (depth >> 1)) {
                                    int distToOtherEntity = adjustedLateral - otherEntity.lateral;
                                    // Within two half widths plus 100 sideways, the gap is added
                                    // again, steering the car away from the neighbour.
                                    if (GameCanvas.abs(distToOtherEntity) <= (halfWidth << 1) + 100) {
                                        adjustedLateral += distToOtherEntity;
                                        foundBlocker = true;
                                    }
                                }
                            }
                        }
                    }

                    // With no car in the way, the AI drifts toward the lateral of
                    // GameRenderer.player by the steerGain fraction.
                    if (!foundBlocker) {
                        int playerGap = GameRenderer.player.lateral - adjustedLateral;
                        adjustedLateral += GameCanvas.fromFixed(playerGap * this.steerGain);
                    }
                }

                int step = adjustedLateral - this.lateral;
                // Lateral changes by at most 10 per tick: a wanted move of 35 becomes 10.
                if (GameCanvas.abs(step) > 10) {
                    adjustedLateral = this.lateral + (step > 0 ? 10 : -10);
                }

                this.lateral = adjustedLateral;
                break;
            case 5:
                switch(this.collisionKind) {
                case COLLISION_WITH_CAR_ON_RIGHT:
                    // The nine-degree turn is given only once, while headingOffset is still
                    // straight.
                    if (this.headingOffset == 0) {
                        this.headingOffset -= GameCanvas.degrees(9);
                    }
                    break;
                case COLLISION_WITH_CAR_ON_LEFT:
                    if (this.headingOffset == 0) {
                        this.headingOffset += GameCanvas.degrees(9);
                    }
                }

                // Leaving the road ends the cooldown at once, so the car resumes steering straight
                // away.
                if (this.offRoadState != 0) {
                    this.collisionCooldown = 0;
                }

                this.collisionCooldown -= dt;
                if (this.collisionCooldown < 0) {
                    this.state = MOVEMENT;
                    this.headingOffset = 0;
                }
            }

        this.applyPhysics(dt);
        if (this.lateral < -720) {
            this.lateral = -720;
        }

        if (this.lateral > 720) {
            this.lateral = 720;
        }
    }

    /**
     * Draws the place number above the car, followed by a suffix or marker frame chosen by
     * language.
     */
    final void drawRankBadge() {
        int place = this.rank + 1;
        int lastDigit = place % 10;
        int badgeFrame;
        switch(GameRenderer.languageIndex){
        case 0:
            // Ordinal suffixes for language 0 follow the last digit except for 11..13: place 21
            // gets frame 62, place 11 frame 65.
            if (lastDigit == 1 && place != 11) {
                badgeFrame = 62;
            } else if (lastDigit == 2 && place != 12) {
                badgeFrame = 63;
            } else if (lastDigit == 3 && place != 13) {
                badgeFrame = 64;
            } else {
                badgeFrame = 65;
            }
            break;
        case 1:
            badgeFrame = 83;
            break;
        case 2:
            if (place == 1) {
                badgeFrame = 80;
            } else {
                badgeFrame = 81;
            }
            break;
        case 4:
            badgeFrame = 84;
            break;
        default:
            badgeFrame = 82;
        }

        // Height of the current body frame at the car's scale, plus 12 pixels, puts the badge
        // above the car; currentFrame is the one stored by selectFrames.
        int offset = GameRenderer.frameBounds[this.currentFrame][0][1] * this.screenScale;
        offset = GameCanvas.fromFixed(offset);
        int badgeY = this.screenY - offset - 12;
        int badgeX;
        if (place / 10 == 0) {
            // The value returned by the digit drawing is added to the start x, and the suffix
            // frame is drawn at that x.
            badgeX = (this.screenX - 9) + GameRenderer.drawDigit(GameRenderer.hudLayer, 52, place, this.screenX - 9, badgeY);
        } else {
            badgeX = (this.screenX - 12) + GameRenderer.drawNumber(GameRenderer.hudLayer, 52, place, this.screenX - 12, badgeY, 0);
        }

        GameRenderer.hudLayer.render(GameCanvas.graphics, badgeFrame, badgeX, badgeY);
    }

    /**
     * Chooses the status, shadow, body and overlay tiles for an AI car from the view, the track
     * curve and the car's lateral gap to GameRenderer.player, and mirrors them to match.
     */
    private void selectFrames(int x, int y, int scale) {
        int bodyFrame = 0;
        int statusFrame;
        int shadowFrame;
        int overlayFrame;
        boolean mirrored;
        if (GameRenderer.cockpitView) {
            // On a curved segment the side view is used, mirrored when the curve sign is negative.
            if (GameRenderer.sinTable[this.segment] != 0) {
                statusFrame = 49;
                bodyFrame = this.turnFrame;
                overlayFrame = 53;
                shadowFrame = 0;
                mirrored = GameRenderer.sinTable[this.segment] < 0;
            } else if (scale < Config.detailScale) {
                statusFrame = 48;
                bodyFrame = this.neutralFrame;
                overlayFrame = 52;
                shadowFrame = 0;
                mirrored = false;
            } else {
                int distanceToCamera = this.segment - GameRenderer.savedSegmentIndex[0];
                if (distanceToCamera < 0) {
                    distanceToCamera += GameRenderer.segmentCount;
                }

                int lateralOffset = this.lateral - GameRenderer.player.lateral;
                // Close up, a car far enough to one side shows the turned body; the threshold
                // grows with distance, e.g. three segments away in cockpit view it is 30 + 33 =
                // 63.
                if (Math.abs(lateralOffset) >= 30 + distanceToCamera * 11) {
                    statusFrame = 49;
                    bodyFrame = this.turnFrame;
                    overlayFrame = 53;
                    shadowFrame = 0;
                    mirrored = lateralOffset < 0;
                } else {
                    statusFrame = 48;
                    bodyFrame = this.neutralFrame;
                    overlayFrame = 50;
                    shadowFrame = 0;
                    mirrored = false;
                }
            }
        } else if (GameRenderer.sinTable[this.segment] != 0) {
            statusFrame = 47;
            bodyFrame = this.spinFrame;
            shadowFrame = 45;
            overlayFrame = 51;
            mirrored = GameRenderer.sinTable[this.segment] < 0;
        } else if (scale >= Config.detailScale && !GameRenderer.cockpitView) {
            int distanceToCamera = this.segment - GameRenderer.savedSegmentIndex[0];
            if (distanceToCamera < 0) {
                distanceToCamera += GameRenderer.segmentCount;
            }

            int lateralOffset = this.lateral - GameRenderer.player.lateral;
            // The chase view uses 10 per segment instead of 11, so three segments away the
            // threshold is 60.
            if (Math.abs(lateralOffset) >= 30 + distanceToCamera * 10) {
                statusFrame = 47;
                bodyFrame = this.spinFrame;
                shadowFrame = 45;
                overlayFrame = 51;
                mirrored = lateralOffset < 0;
            } else {
                statusFrame = 46;
                bodyFrame = this.idleFrame;
                shadowFrame = 44;
                overlayFrame = 50;
                mirrored = false;
            }
        } else {
            statusFrame = 46;
            bodyFrame = this.idleFrame;
            shadowFrame = 44;
            overlayFrame = 50;
            mirrored = false;
        }

        int flipFlag = mirrored ? 1 : 0;
        // Stored for drawRankBadge, which needs the body frame's height.
        this.currentFrame = bodyFrame;
        GameRenderer.drawTile(statusFrame, scale, x, y, flipFlag);
        if (!GameRenderer.cockpitView) {
            GameRenderer.drawTile(shadowFrame, scale, x, y, flipFlag);
        }

        GameRenderer.drawTile(bodyFrame, scale, x, y, flipFlag);
        // The rain overlay is skipped when the player's car model is 11.
        if (GameRenderer.weather == 1 && GameRenderer.player.carModel != 11) {
            GameRenderer.drawTile(overlayFrame, scale, x, y, flipFlag);
        }

    }

    final void placeAt(int lap, int segmentIndex, int progress, int lateral, int distanceAlongSegment) {
        this.setPosition(lap, segmentIndex, progress, lateral, distanceAlongSegment, 0);
    }

    /**
     * Resets one car onto the track: position via moveAlong, speed to 0, collision and slipstream
     * cleared, state -1, and for type 0 the shared shake and boost timers.
     */
    final void setPosition(int lap, int segmentIndex, int progress, int lateral, int distanceAlongSegment, int initialHeading) {
        // lean and leanStep are static, so placing any car resets the lean for all.
        lean = 0;
        leanStep = Config.leanRange / 6;
        this.headingOffset = initialHeading;
        this.targetOffset = initialHeading;
        this.steer = 0;
        this.lateral = lateral;
        this.prevLateral = this.lateral;
        this.lap = lap;
        this.segment = segmentIndex;
        this.progress = progress;
        // Moving from the given progress by distanceAlongSegment lets negative distances put grid
        // rows in earlier segments.
        this.moveAlong(distanceAlongSegment);
        this.prevLap = this.lap;
        // Set after moveAlong, so a backward move that wraps below segment 0 lowers lap before the
        // flag is computed.
        this.firstLapPending = this.lap == 0 && !GameRenderer.replayMode;
        this.prevProgress = this.progress;
        this.prevSegment = this.segment;
        this.altitude = 0;
        this.speed = this.prevSpeed = this.speedDelta = this.moveStep = 0;
        this.sprayState = 0;
        this.tireLimit = Config.tireLimit;
        this.throttle = 1;
        this.targetSpeed = this.topSpeed;
        this.slipstreamBoost = 0;
        this.slipstreaming = false;
        this.inCollision = false;
        this.collisionTimer = 0;
        if (this.entityType == 0) {
            shakeY = 0;
            shakeTimer = Config.shakeInterval;
            boostTimer = 0;
        }

        this.state = -1;
        this.offRoadState = 0;
        this.active = true;
    }

    /**
     * Drops the bounds array; the car cannot be ticked or collided again until bounds is set.
     */
    final void release() {
        this.bounds = null;
        GameCanvas.collectGarbage();
    }

    /**
     * The collision timer runs first so a contact that has just expired no longer blocks this
     * tick's checks; AI collision runs after updateAI so it sees the positions saved by this
     * tick's applyPhysics.
     */
    final void tick(int dt) throws Exception {
        this.updateCollisionTimer(dt);
        if (this.entityType == 0) {
            this.checkWallCollision();
            this.updatePlayer(dt);
        } else {
            this.updateAI(dt);
            this.resolveCarCollision();
        }
    }

    /**
     * Raises the 256 bit of GameRenderer.elapsed when updatePlayer moved speedLevel this tick.
     */
    public static void flagSpeedChange() {
        if (prevSpeedLevel != speedLevel) {
            GameRenderer.elapsed |= 256;
        }
    }

    /**
     * Cockpit view snaps driftOffset to targetOffset; otherwise it moves a quarter of the gap each
     * call without overshooting, e.g. a gap of 40 moves it by 10.
     */
    final void adjustCamera() {
        if (GameRenderer.cockpitView) {
            GameRenderer.driftOffset = this.targetOffset;
        } else {
            int delta = this.targetOffset - GameRenderer.driftOffset;
            GameRenderer.driftOffset += delta >> 2;
            if (delta > 0 && GameRenderer.driftOffset > this.targetOffset) {
                GameRenderer.driftOffset = this.targetOffset;
            } else if (delta < 0 && GameRenderer.driftOffset < this.targetOffset) {
                GameRenderer.driftOffset = this.targetOffset;
            }

        }
    }

    /**
     * Runs one tick for the type 0 car: steering from keys, throttle, off-road drag, slipstream,
     * launch boost, physics, lap and speed-band flags, lean, smoke, camera view, fuel and wear,
     * and rain spray.
     */
    private void updatePlayer(int dt) throws Exception {
        if (GameRenderer.replayMode) {
            return;
        }
        // In the four segments from finishLine, crossing startSide in the direction of pathScale
        // hands control to startSequence and ends the tick.
        if (this.segment >= GameRenderer.finishLine && this.segment <= GameRenderer.finishLine + 3) {
            if (GameRenderer.pathScale == -1 && this.lateral < GameRenderer.startSide || GameRenderer.pathScale == 1 && this.lateral > GameRenderer.startSide) {
                GameRenderer.startSequence();
                return;
            }
        }

        advanceAnim(dt);
        if (effectTimer > 0) {
            effectTimer -= dt;
        }

        boolean brakePressed = GameCanvas.isKeyDown(5);
        boolean downPressed = GameCanvas.isKeyDown(2);
        boolean turnLeft = GameCanvas.isKeyDown(3);
        boolean turnRight = GameCanvas.isKeyDown(4);
        boolean cameraKey = GameCanvas.isKeyPressed(6);
        boolean num7Pressed = GameCanvas.isKeyDown(13);
        boolean num9Pressed = GameCanvas.isKeyDown(15);

        // Steering against the current direction turns four times faster, so reversing is quick:
        // step 3 with steer 10 and left held gives -2.
        int turnAmount = this.computeSteerStep(dt);
        if (turnLeft) {
            if (this.steer > 0) {
                turnAmount <<= 2;
            }

            this.steer -= turnAmount;
            if (this.steer < -Config.maxSteer) {
                this.steer = -Config.maxSteer;
            }

            this.steerDir = -1;
        } else if (turnRight) {
            if (this.steer < 0) {
                turnAmount <<= 2;
            }

            this.steer += turnAmount;
            if (this.steer > Config.maxSteer) {
                this.steer = Config.maxSteer;
            }

            this.steerDir = 1;
        } else if (!this.spinning) {
            this.steerDir = 0;
            if (this.steer < 0) {
                this.steer += turnAmount << 2;
                this.steer = this.steer > 0 ? 0 : this.steer;
            } else if (this.steer > 0) {
                this.steer -= turnAmount << 2;
                this.steer = this.steer < 0 ? 0 : this.steer;
            }
        }

        // While spinning, steering is held to one side until the car is back inside a band within
        // the road edges.
        if (this.spinning) {
            this.steerDir = -1;
            if (this.lateral > -(GameRenderer.lookAhead + (GameRenderer.lookAhead << 1) / 10) && this.lateral < GameRenderer.lookAhead - (GameRenderer.lookAhead << 1) / 10) {
                this.spinning = false;
            }
        }

        this.applyLateralForce(dt);
        // Any of the four slowing keys drops throttle; boostTimer restarts only on the tick
        // throttle changes from 1 to 0.
        if (!downPressed && !brakePressed && !num7Pressed && !num9Pressed) {
            this.throttle = 1;
        } else if (this.throttle != 0) {
            boostTimer = Config.boostTime;
            this.throttle = 0;
        }

        // With no fuel the car coasts: targetSpeed falls by half of fixedOne per tick under
        // throttle, or goes straight to 0 with a key held.
        if (this.fuel == 0) {
            if (this.throttle == 1) {
                this.targetSpeed -= GameCanvas.fixedOne >> 1;
                if (this.targetSpeed < 0) {
                    this.targetSpeed = 0;
                }
            } else {
                this.targetSpeed = 0;
            }
        } else {
            this.targetSpeed = this.computeTargetSpeed();
        }

        boolean onGround = this.altitude == 0;
        if (this.offRoadState != 0 && this.throttle != 0 && onGround) {
            // markerData has four entries per object flag; entry 2 is a drag percentage, halved
            // while only part of the car is off the road: drag 40 gives 80% partly off and 60%
            // fully off.
            int offRoadDrag = GameRenderer.markerData[GameRenderer.objectFlags[this.segment] * 4 + 2];
            if (this.offRoadState == 1) {
                this.targetSpeed = this.targetSpeed * (100 - offRoadDrag / 2) / 100;
            } else {
                this.targetSpeed = this.targetSpeed * (100 - offRoadDrag) / 100;
            }

            if (GameRenderer.vibrationEnabled) {
                GameCanvas.vibrate(50);
            }
        }

        // Slipstream only follows the car ranked one place ahead, and only while this car has fuel
        // and is moving.
        if (this.rank > 0 && this.fuel > 0 && this.speed > 0) {
            Racer carAhead = GameRenderer.cars[this.rank - 1];
            int leftHalfWidth = this.bounds[5 + lean];
            int rightHalfWidth = this.bounds[5 - lean];
            int leftEdge = carAhead.lateral - leftHalfWidth;
            int rightEdge = carAhead.lateral + rightHalfWidth;
            int sweptLeft = 0;
            int sweptRight = 0;
            int positionDelta = wrappedDistance(carAhead.segment, carAhead.progress, this.segment, this.progress);
            // The swept span covers the old and new lateral positions, so a car that crosses
            // behind the leader in one tick still counts.
            if (this.lateral < this.prevLateral) {
                sweptLeft = this.lateral - leftHalfWidth;
                sweptRight = this.prevLateral + rightHalfWidth;
            } else {
                sweptLeft = this.prevLateral - leftHalfWidth;
                sweptRight = this.lateral + rightHalfWidth;
            }

            if (sweptRight >= leftEdge && rightEdge >= sweptLeft) {
                this.updateSlipstream(carAhead.speed, positionDelta);
            }
            else {
                this.slipstreamBoost = 0;
                this.slipstreaming = false;
            }

        } else {
            this.slipstreamBoost = 0;
            this.slipstreaming = false;
        }

        if (this.targetSpeed != 0 && this.slipstreaming) {
            this.targetSpeed += this.slipstreamBoost;
        }

        // Starting from rest with fuel restarts the music and the boost timer.
        if (this.throttle == 1 && this.speed == 0 && this.fuel > 0) {
            if (GameRenderer.audioOn) {
                GameRenderer.musicPlayer.trigger();
                GameRenderer.musicPlayer.reset();
            }

            boostTimer = Config.boostTime;
        }

        if (boostTimer > 0) {
            boostTimer -= dt;
            // Releasing throttle below 50 km/h cancels the boost.
            if (this.throttle < 1 && this.speed < GameRenderer.kmhToFixed(50)) {
                boostTimer = 0;
            }
        }

        this.applyPhysics(dt);
        if (this.prevLap != this.lap) {
            GameRenderer.elapsed |= 1;
            if (this.prevLap >= 0 && this.lap < GameRenderer.lapCount) {
                // The 128 bit is raised after a first lap inside the top six ranks or a lap faster
                // than the one before, otherwise the 256 bit.
                if (this.prevLap == 0 && this.rank < 6 || this.prevLap > 0 && GameRenderer.lapTimes[this.prevLap] < GameRenderer.lapTimes[this.prevLap - 1]) {
                    GameRenderer.achievementFlags |= 128;
                } else {
                    GameRenderer.achievementFlags |= 256;
                }

                GameRenderer.popupTimer = 0;
            }
        }

        boolean stillOnGround = this.altitude == 0;
        // Raises the 32 bit of elapsed when the speed shown at double fixed-point resolution
        // changed this tick.
        if (GameCanvas.fromFixed(this.speed << 1) != GameCanvas.fromFixed(this.speed - this.speedDelta << 1)) {
            GameRenderer.elapsed |= 32;
        }

        if (this.lateral >= GameRenderer.lookAhead + GameRenderer.lastTick) {
            this.lateral = GameRenderer.lookAhead + GameRenderer.lastTick;
        } else if (this.lateral <= -(GameRenderer.lookAhead + GameRenderer.lastTick)) {
            this.lateral = -(GameRenderer.lookAhead + GameRenderer.lastTick);
        }

        // Example with speedLimits 100, 200, 300 and speed 250 from level 1: the up loop climbs to
        // 3, the down loop finds 250 below 300 and settles on 2.
        prevSpeedLevel = speedLevel;
        if (this.speed == 0) {
            speedLevel = 0;
        } else {
            if (speedLevel == 0) {
                speedLevel = 1;
            }

            while (speedLevel < this.speedLimits.length && this.speed > this.speedLimits[speedLevel - 1]) {
                ++speedLevel;
            }

            while (speedLevel > 1 && this.speed < this.speedLimits[speedLevel - 1]) {
                --speedLevel;
            }
        }

        GameRenderer.cameraAngle = GameRenderer.driftOffset;
        int cameraOffset = this.targetOffset - GameRenderer.driftOffset;
        prevLean = lean;
        lean = 0;
        // Lean is the camera gap divided by leanStep (set to a sixth of Config.leanRange in
        // setPosition), clamped to ±5 so bounds[5 ± lean] stays inside 0..10.
        lean = cameraOffset / leanStep;
        if (lean > 5) {
            lean = 5;
        }

        if (lean < -5) {
            lean = -5;
        }

        if (GameRenderer.replayMode) {
            lean = 5 * GameRenderer.pathScale;
        }

        if (stillOnGround) {
            // lateral scaled to -10..10 across the road; outside ±segmentLimit the second surface
            // colour applies, e.g. lookAhead 400 and lateral 300 give 7, past a limit of 6.
            int carPosition = this.lateral * 10 / GameRenderer.lookAhead;
            int terrainIndex = GameRenderer.segmentColorA[this.segment];
            if (carPosition < -GameRenderer.segmentLimit[this.segment] || carPosition > GameRenderer.segmentLimit[this.segment]) {
                terrainIndex = GameRenderer.segmentColorB[this.segment];
            }

            if (this.offRoadState != 0) {
                terrainIndex = GameRenderer.markerData[GameRenderer.objectFlags[this.segment] * 4 + 3];
            }

            if (terrainIndex == 2) {
                // On surface 2 smoke comes only just after a boost starts or when braking hard
                // straight, with targetSpeed under half the speed; other surfaces smoke whenever
                // moving.
                this.updateSmoke(dt, Config.smokeLifetime, 1, this.speed > 0 && (boostTimer > Config.boostTime - Config.smokeWindow || lean == 0 && this.targetSpeed < this.speed >> 1));
            } else {
                this.updateSmoke(dt, Config.smokeLifetime, 1, this.speed > 0);
            }
        } else {
            resetSmoke();
        }

        // Five off-road segments in a row, counted in moveAlong, give a 15% chance of raising the
        // 1024 bit.
        if (GameRenderer.offRoadSegments >= 5) {
            GameRenderer.offRoadSegments = 0;
            if (GameCanvas.randomRange(0, 100) < 15) {
                GameRenderer.achievementFlags |= 1024;
            }
        }

        // Toggling the camera sets horizon, focal length, height and follow distance for the new
        // view; switching out of cockpit also aligns driftOffset so the chase camera does not
        // swing.
        if (cameraKey && GameRenderer.gameState != 35) {
            GameRenderer.setRotating(!GameRenderer.cockpitView);
            if (!GameRenderer.cockpitView) {
                GameRenderer.baseHorizonY = Config.topY;
                GameRenderer.focalLength = 200;
                GameRenderer.cameraHeight = 204;
                GameRenderer.followDistance = 512;
                GameRenderer.viewBottom = GameRenderer.screenHeight;
                if (!GameRenderer.replayMode) {
                    GameRenderer.driftOffset = this.targetOffset;
                } else {
                    GameRenderer.driftOffset = GameRenderer.pathScale * Config.maxSteer;
                }
            } else {
                GameRenderer.baseHorizonY = Config.middleY;
                GameRenderer.focalLength = 200;
                GameRenderer.cameraHeight = 102;
                GameRenderer.followDistance = 512;
            }
        }

        if (!GameRenderer.replayMode) {
            this.adjustCamera();
        }

        if (this.speed == 0 && this.fuel == 0) {
            GameRenderer.raceFinished = true;
        }

        int totalWear;
        // Fuel and wear are charged once per segment crossed, with the fuel cost taken from the
        // current speed band.
        if (this.segment != this.prevSegment) {
            this.fuelRate = Config.fuelRates[speedLevel - 1];
            this.fuel -= this.fuelRate;
            if (this.fuel <= 0) {
                this.fuel = 0;
            }

            this.wear -= this.wearRate;
            if (this.wear <= 0) {
                this.wear = 0;
            }

            // Worn tyres shorten dist: with wear at half of fixedOne and wearFactor equal to
            // fixedOne, totalWear is half and dist becomes half of baseDist.
            totalWear = GameCanvas.fixedOne - this.wear;
            totalWear = GameCanvas.fromFixed(Config.wearFactor * totalWear);
            this.dist = this.baseDist - GameCanvas.fromFixed(this.baseDist * totalWear);
        }

        // Moving up a speed band costs 2 more fuel.
        if (prevSpeedLevel < speedLevel) {
            this.fuel -= 2;
            if (this.fuel <= 0) {
                this.fuel = 0;
            }
        }

        // Each warning is raised once per race and not on the final lap.
        if (!GameRenderer.lowFuelWarned && this.fuel < Config.lowFuel && this.lap < GameRenderer.lapCount - 1) {
            GameRenderer.achievementFlags |= 16;
            GameRenderer.lowFuelWarned = true;
        }

        if (!GameRenderer.lowWearWarned && this.wear < Config.lowWear && this.lap < GameRenderer.lapCount - 1) {
            GameRenderer.achievementFlags |= 32;
            GameRenderer.lowWearWarned = true;
        }

        // boostTimer equals boostTime only on the tick it was set, so each boost start costs one
        // extra wearRate.
        if (boostTimer == Config.boostTime) {
            this.wear -= this.wearRate;
            if (this.wear <= 0) {
                this.wear = 0;
            }
        }

        if (!GameRenderer.cockpitView && !GameRenderer.replayMode && GameRenderer.weather == 1) {
            // The spray runs the one-shot animation 5, then loops 6 while moving on the road;
            // stopping or leaving the road goes back to 5 before idling.
            if (this.sprayState == 0) {
                if (this.speed > 0 && this.offRoadState == 0) {
                    GameRenderer.layers[5].setAnimation(5, 1);
                    this.sprayState = 1;
                }
            } else if (this.sprayState == 1) {
                if (GameRenderer.layers[5].isFinished()) {
                    if (this.speed > 0) {
                        if (this.offRoadState == 0) {
                            GameRenderer.layers[5].setAnimation(6, -1);
                            this.sprayState = 2;
                        } else {
                            this.sprayState = 0;
                        }
                    } else {
                        this.sprayState = 0;
                    }
                }

                GameRenderer.layers[5].update(1);
            } else if (this.sprayState == 2) {
                if (this.speed <= 0 || this.offRoadState != 0) {
                    this.sprayState = 1;
                    GameRenderer.layers[5].setAnimation(-1, 1);
                    GameRenderer.layers[5].setAnimation(5, 1);
                }

                GameRenderer.layers[5].update(1);
            }
        } else {
            this.sprayState = 0;
        }
    }

    /**
     * Turns key steering into heading change; in driving modes other than 0 the heading change is
     * limited by how much slip the current speed and dist allow.
     */
    private void applyLateralForce(int dt) {
        int steerStep = this.computeSteerStep(dt);
        int steerInput;

        if ((steerInput = this.steerDir * steerStep) != 0 && this.speed != 0) {
            int steerRatio = Config.steerFactor * GameCanvas.mulFixed(this.speed, GameRenderer.frameTimeStep) / steerStep;
            int slip = 0;
            if (steerRatio != 0) {
                // Slip grows with the square of speed over steerRatio, so at high speed the grip
                // limit comes sooner.
                slip = GameCanvas.divFixed(GameCanvas.mulFixed(this.speed, this.speed), steerRatio);
            }

            // Three quarters of the full step, the least turn allowed when grip runs out.
            int reducedStep = steerStep - (steerStep >> 2);
            int appliedSteer = steerInput;
            if (GameRenderer.drivingMode != 0) {
                appliedSteer = this.steerDir * GameRenderer.clampBetween(steerStep, reducedStep, GameCanvas.divFixed(slip, this.dist));
            }

            // Hitting the grip limit plays a sound once per slide and restarts the boost timer,
            // which also brings smoke.
            if (Math.abs(appliedSteer) == reducedStep) {
                if (GameRenderer.audioOn && !this.pushMaxed) {
                    GameRenderer.musicPlayer.trigger();
                }

                boostTimer = Config.boostTime;
                this.pushMaxed = true;
            } else if (boostTimer <= 0) {
                this.pushMaxed = false;
            }

            this.headingOffset += appliedSteer;
            // targetOffset takes the full input while headingOffset takes the limited one; the gap
            // between them drives lean and camera drift.
            this.targetOffset += steerInput;
            if (this.headingOffset > Config.maxOffset) {
                this.headingOffset = Config.maxOffset;
            }

            if (this.targetOffset > Config.maxOffset) {
                this.targetOffset = Config.maxOffset;
            }

            if (this.headingOffset < -Config.maxOffset) {
                this.headingOffset = -Config.maxOffset;
            }

            if (this.targetOffset < -Config.maxOffset) {
                this.targetOffset = -Config.maxOffset;
            }
        } else {
            // With no steering, targetOffset moves halfway to headingOffset each tick: heading 10
            // and target 4 give 7.
            int drift = this.headingOffset - this.targetOffset;
            this.targetOffset += drift >> 1;
        }

    }

    /**
     * Picks a new random shake every time the shared timer runs out; off the road it runs out
     * twice as fast.
     */
    final void updateShake(int dt) {
        shakeTimer -= dt;
        if (this.offRoadState != 0) {
            shakeTimer -= dt;
        }

        if (shakeTimer <= 0) {
            // Speed as a percentage of topSpeed: at 60% shake level 1 is used, at 10% or below the
            // shake stops.
            int speedRatio = this.speed * 100 / this.topSpeed;
            if (speedRatio > 10) {
                int shakeLevel;
                if (speedRatio <= 40) {
                    shakeLevel = 0;
                } else if (speedRatio <= 70) {
                    shakeLevel = 1;
                } else {
                    shakeLevel = 2;
                }

                shakeTimer += GameRenderer.colorPalettes[0][shakeLevel];
                shakeY = GameCanvas.randomRange(-GameRenderer.SPEED_STEPS[shakeLevel], GameRenderer.SPEED_STEPS[shakeLevel] + 1);
                if (GameRenderer.cockpitView) {
                    shakeX = GameCanvas.randomRange(-GameRenderer.SPEED_STEPS[shakeLevel], GameRenderer.SPEED_STEPS[shakeLevel] + 1);
                }
            } else {
                shakeY = 0;
                shakeX = 0;
            }

        }
    }

    /**
     * Draws the type 0 car: effect animation, boost exhaust, body, exhaust pass with smoke, then
     * the queued collision animation on top.
     */
    private void drawCar(int x, int y) {
        if (effectTimer > 0) {
            drawAnimFrame(GameRenderer.layers[effectIndex], effectFrame, x + effectOffset, y, Config.effectTime - effectTimer, Config.effectTime);
        }

        int bodyY = y + shakeY;
        if (this.altitude == 0 && boostTimer > 0) {
            this.drawExhaust(2, 0);
        }

        int bodyFrame = 5 + lean;
        int wheelFrame = 5 + lean;
        int overlayFrame = 5 + lean;
        // A jump straight between lean 1 and -1 is drawn at the neutral frame and resets the
        // shared lean to 0.
        if (lean == 1 && prevLean == -1 || lean == -1 && prevLean == 1) {
            lean = 0;
            bodyFrame = 5;
            wheelFrame = 5;
            overlayFrame = 5;
        }

        wheelFrame = 5 - Math.abs(lean);
        if (this.slipstreaming) {
            this.slipstreamAnim = wheelFrame;
            // The seven-frame slipstream animation advances by whole frame times elapsed and then
            // zeroes the timer.
            this.slipstreamTimer += GameRenderer.frameTimeStep;
            if (this.slipstreamTimer >= Config.skidFrameTime) {
                this.slipstreamFrame = (this.slipstreamFrame + this.slipstreamTimer / Config.skidFrameTime) % 7;
                this.slipstreamTimer = 0;
            }
        }

        this.drawBody(x, bodyY, bodyFrame, wheelFrame, overlayFrame);
        boolean drawSmoke = false;
        if (this.altitude == 0) {
            drawSmoke = true;
        }

        // In the air the exhaust pass still runs with an empty mask, so the rain spray is drawn
        // but no smoke or trails.
        this.drawExhaust(drawSmoke ? 1 : 0, shakeY);
        drawQueuedAnim(x, bodyY);
    }

    /**
     * Draws nothing in cockpit view (except in game state 35) or in replay.
     */
    private void drawBody(int x, int y, int bodyFrame, int wheelFrame, int overlayFrame) {
        if (!GameRenderer.cockpitView || GameRenderer.gameState == 35) {
            if (!GameRenderer.replayMode) {
                int wheelSpin = GameRenderer.frameCounter & 1;
                if (this.speed == 0) {
                    wheelSpin = 0;
                }

                // The wheel tile takes the body frame's flip flags so wheels mirror with the body;
                // wheel frames alternate on frame parity and hold still at speed 0.
                int flipFlags = carImages.sheet.getAnimationFrameFlags(bodyFrame, 0);
                int wheelTile = wheelImages.sheet.getAnimationFrame(wheelFrame, wheelSpin);
                // Tiles are laid out from carTileBase: bodies from 0, wheels from 11, the frame
                // drawn first from 23 and the rain overlay from 34.
                GameRenderer.drawTile(GameRenderer.carTileBase + 11 + 12 + bodyFrame, this.screenScale, x, y, 0);
                GameRenderer.drawTile(GameRenderer.carTileBase + 11 + wheelTile, this.screenScale, x, y, flipFlags);
                GameRenderer.drawTile(GameRenderer.carTileBase + bodyFrame, this.screenScale, x, y, 0);
                if (GameRenderer.weather == 1 && this.carModel != 11) {
                    GameRenderer.drawTile(GameRenderer.carTileBase + 11 + 12 + 11 + overlayFrame, this.screenScale, x, y, 0);
                }

                if (this.slipstreaming) {
                    slipstreamImages.sheet.paintAnimationFrame(GameCanvas.graphics, this.slipstreamAnim, this.slipstreamFrame, x, y, flipFlags);
                }

            }
        }
    }

    static void resetSmoke() {
        for (int i = 0; i < 5; ++i) {
            smokeLife[i] = 0;
        }

        smokeTimer = 0;
        smokeIndex = 0;
    }

    /**
     * Ages all five puffs, then while emitting starts a new one every Config.smokeInterval in the
     * next ring slot, overwriting the oldest.
     */
    private void updateSmoke(int dt, int life, int spread, boolean emitting) {
        for (int i = 0; i < 5; ++i) {
            if (smokeLife[i] > 0) {
                smokeLife[i] -= dt;
            }
        }

        if (emitting) {
            if (smokeTimer > 0) {
                smokeTimer -= dt;
            }

            if (smokeTimer <= 0) {
                smokeLife[smokeIndex] = life;
                smokeMax[smokeIndex] = life;
                smokeTimer = Config.smokeInterval;
                smokeX[smokeIndex] = this.screenX + GameCanvas.randomRange(-spread, spread + 1);
                smokeY[smokeIndex] = this.screenY;
                smokeIndex = (smokeIndex + 1) % 5;
            }

        }
    }

    /**
     * typeMask filters the flag byte of each point: bit 1 draws smoke puffs, bit 2 draws tyre
     * trails; rain spray is drawn at every point whenever sprayState is active.
     */
    private void drawExhaust(int typeMask, int offsetY) {
        byte[] data = exhaustPattern[lean + 5];
        if (data != null) {
            int i = 0;

            // each entry is three bytes: x offset, y offset, effect flags
            while (i < data.length) {
                byte pointX = data[i++];
                int pointY = data[i++] + offsetY;
                int type = data[i++] & typeMask;
                if (GameRenderer.weather == 1 && this.sprayState != 0) {
                    // Spray at points right of centre is flipped.
                    if (pointX > 0) {
                        GameRenderer.layers[5].flags = 1;
                    } else {
                        GameRenderer.layers[5].flags = 0;
                    }

                    GameRenderer.layers[5].setPosition(this.screenX + pointX, this.screenY + pointY);
                    GameRenderer.layers[5].draw();
                }

                if ((type & 1) != 0 && !GameRenderer.replayMode) {
                    int carPosition = this.lateral * 10 / GameRenderer.lookAhead;
                    int terrainIndex = GameRenderer.segmentColorA[this.segment];

                    // The surface under the car is looked up only for live puffs, and it picks the
                    // puff tile and the effect spawned.
                    for (int puffIndex = 0; puffIndex < 5; ++puffIndex) {
                        if (smokeLife[puffIndex] > 0) {
                            if (carPosition < -GameRenderer.segmentLimit[this.segment] || carPosition > GameRenderer.segmentLimit[this.segment]) {
                                terrainIndex = GameRenderer.segmentColorB[this.segment];
                            }

                            if (this.offRoadState != 0) {
                                terrainIndex = GameRenderer.markerData[GameRenderer.objectFlags[this.segment] * 4 + 3];
                            }

                            // In rain, on the road, puffs are not drawn but effects are still
                            // spawned.
                            if (this.offRoadState != 0 || GameRenderer.weather != 1) {
                                int maxScale = Config.smokeMaxScale;
                                int minScale = Config.smokeMinScale;
                                int frame = Config.terrainColors[terrainIndex][2];
                                int age = smokeMax[puffIndex] - smokeLife[puffIndex];
                                // ageFraction runs from 0 to fixedOne over a puff's life, growing
                                // the scale from smokeMinScale toward smokeMaxScale, further when
                                // the car is angled to the camera.
                                int ageFraction = GameCanvas.toFixed(age) / smokeMax[puffIndex];
                                maxScale = minScale + GameCanvas.fromFixed((maxScale - minScale) * ageFraction * GameCanvas.fromFixed(GameCanvas.fixedOne + Math.abs(GameCanvas.sinFixed(this.targetOffset - GameRenderer.driftOffset)) * 3));
                                // Height follows ageFraction times (ageFraction - smokeRise), a
                                // curve that rises then falls over the life, negated so up is
                                // smaller y.
                                int projectedHeight = GameCanvas.mulFixed(ageFraction, ageFraction - Config.smokeRise);
                                projectedHeight = GameCanvas.divFixed(projectedHeight, GameCanvas.fixedOne);
                                projectedHeight = GameCanvas.mulFixed(projectedHeight, Config.smokeHeight);
                                projectedHeight *= -1;
                                projectedHeight = GameCanvas.fromFixed(projectedHeight);
                                // Shifts the puff sideways by height times the tangent of the
                                // camera angle so smoke leans with the view.
                                int shear = projectedHeight * GameCanvas.sinFixed(GameRenderer.cameraAngle) / GameCanvas.cosFixed(GameRenderer.cameraAngle);
                                GameRenderer.drawTile(frame, maxScale, smokeX[puffIndex] + pointX + shear, smokeY[puffIndex] + pointY + projectedHeight, 0);
                            }

                            if (terrainIndex == 0) {
                                GameRenderer.spawnEffect(5);
                            } else if (terrainIndex == 1) {
                                GameRenderer.spawnEffect(7);
                            }
                        }
                    }
                }

                if ((type & 2) != 0) {
                    // Trails slant by the camera angle less a third of the heading, at 50 times
                    // its tangent, plus half the point's x offset.
                    int trailAngle = GameRenderer.cameraAngle - this.headingOffset / 3;
                    int trailStretch = 50 * GameCanvas.sinFixed(trailAngle) / GameCanvas.cosFixed(trailAngle);
                    int trailBase = pointX >> 1;
                    int trailLength = trailStretch + trailBase;
                    int carPosition = this.lateral * 10 / (GameRenderer.lookAhead + GameRenderer.lastTick);
                    int terrainIndex = GameRenderer.segmentColorA[this.segment];
                    if (carPosition < -GameRenderer.segmentLimit[this.segment] || carPosition > GameRenderer.segmentLimit[this.segment]) {
                        terrainIndex = GameRenderer.segmentColorB[this.segment];
                    }

                    GameCanvas.graphics.setColor(Config.terrainColors[terrainIndex][0]);
                    int anchorX = this.screenX + pointX;
                    int anchorY = this.screenY + pointY;
                    // i is the index after the triple just read; at full left lean only points
                    // from the third triple on get trails, at full right lean only the first two.
                    if (lean != -5 || i >= 7) {
                        if (lean != 5 || i <= 7) {
                            // Trails are four pixels each side of the point, two for car model 11,
                            // with two edge lines in the second terrain colour.
                            int startLeft = -(this.carModel == 11 ? 2 : 4);
                            int startRight = this.carModel == 11 ? 2 : 4;
                            int ty = 70;

                            for (int offset = startLeft; offset < startRight; ++offset) {
                                GameCanvas.graphics.drawLine(anchorX + offset, anchorY, anchorX + offset + trailLength, anchorY + ty);
                            }

                            GameCanvas.graphics.setColor(Config.terrainColors[terrainIndex][1]);
                            GameCanvas.graphics.drawLine(anchorX - startRight, anchorY, anchorX - startRight + trailLength, anchorY + ty);
                            GameCanvas.graphics.drawLine(anchorX + startRight, anchorY, anchorX + startRight + trailLength, anchorY + ty);
                        }
                    }
                }
            }

            GameRenderer.drawEffects();
        }
    }

    /**
     * Acceleration falls linearly with speed: with a top limit of 300 and speed 150 it is 5/6 of
     * baseAccel, then cut 10% or 20% on surfaces 0 and 1.
     */
    private int computeAcceleration() {
        int carPosition = this.lateral * 10 / GameRenderer.lookAhead;
        byte terrainIndex = GameRenderer.segmentColorA[this.segment];
        if (carPosition < -GameRenderer.segmentLimit[this.segment] || carPosition > GameRenderer.segmentLimit[this.segment]) {
            terrainIndex = GameRenderer.segmentColorB[this.segment];
        }

        int terrainPenalty = 0;
        switch(terrainIndex){
        case 0:
            terrainPenalty = 10;
            break;
        case 1:
            terrainPenalty = 20;
            break;
        case 2:
            terrainPenalty = 0;
        }

        int acceleration = this.baseAccel * (this.speedLimits[this.speedLimits.length - 1] - this.speed / 3) / this.speedLimits[this.speedLimits.length - 1];
        acceleration = acceleration * (100 - terrainPenalty) / 100;
        return acceleration;
    }

    /**
     * Braking is weaker on surfaces 0 and 1 and stronger on downhill or uphill by 4% per slope
     * unit; holding key 7 or 9 leaves a quarter.
     */
    private int computeDeceleration() {
        int carPosition = this.lateral * 10 / GameRenderer.lookAhead;
        byte terrainIndex = GameRenderer.segmentColorA[this.segment];
        if (carPosition < -GameRenderer.segmentLimit[this.segment] || carPosition > GameRenderer.segmentLimit[this.segment]) {
            terrainIndex = GameRenderer.segmentColorB[this.segment];
        }

        int terrainPenalty = 0;
        switch(terrainIndex){
        case 0:
            terrainPenalty = 20;
            break;
        case 1:
            terrainPenalty = 30;
            break;
        case 2:
            terrainPenalty = 0;
        }

        int slope = GameCanvas.slopeValue(GameRenderer.cosTable[this.segment]);
        int result = this.baseDecel * (100 - terrainPenalty) / 100;
        result = result * (100 + slope * 4) / 100;
        if (GameCanvas.keyCounts[7] > 0 || GameCanvas.keyCounts[9] > 0) {
            result >>= 2;
        }

        return result;
    }

    /**
     * Target speed is topSpeed under throttle, cut 10% on surface 1 and by slope, then capped by
     * the segment's speed limit; in driving modes other than 0 the type 0 car is capped only by
     * topSpeed.
     */
    private int computeTargetSpeed() {
        int carPosition = this.lateral * 10 / GameRenderer.lookAhead;
        byte terrainIndex = GameRenderer.segmentColorA[this.segment];
        if (carPosition < -GameRenderer.segmentLimit[this.segment] || carPosition > GameRenderer.segmentLimit[this.segment]) {
            terrainIndex = GameRenderer.segmentColorB[this.segment];
        }

        int terrainPenalty = 0;
        switch(terrainIndex){
        case 0:
            terrainPenalty = 0;
            break;
        case 1:
            terrainPenalty = 10;
            break;
        case 2:
            terrainPenalty = 0;
        }

        int limit = GameRenderer.sectionPoints[this.segment][1];
        if (this.entityType == 0) {
            if (GameRenderer.drivingMode != 0) {
                limit = this.topSpeed;
            } else {
                limit = GameRenderer.sectionPoints[this.segment][1];
            }
        }

        int result = this.throttle > 0 ? this.topSpeed : 0;
        result = result * (100 - terrainPenalty) / 100;
        int slope = GameRenderer.cosTable[this.segment] * 4;
        int slopePercent = 100 - GameCanvas.slopeValue(slope);
        result = result * slopePercent / 100;
        result = GameCanvas.min(result, limit);
        return result;
    }

    /**
     * Steer step per tick is steerRate times dt, 5% less off surface 2.
     */
    private int computeSteerStep(int dt) {
        int carPosition = this.lateral * 10 / GameRenderer.lookAhead;
        byte terrainIndex = GameRenderer.segmentColorA[this.segment];
        if (carPosition < -GameRenderer.segmentLimit[this.segment] || carPosition > GameRenderer.segmentLimit[this.segment]) {
            terrainIndex = GameRenderer.segmentColorB[this.segment];
        }

        int terrainPenalty = 0;
        switch(terrainIndex){
        case 0:
            terrainPenalty = 5;
            break;
        case 1:
            terrainPenalty = 5;
            break;
        case 2:
            terrainPenalty = 0;
        }

        return GameCanvas.mulFixed(this.steerRate * (100 - terrainPenalty) / 100 << 1, dt) >> 1;
    }

    /**
     * While this car still has firstLapPending it is counted from the start of its lap, unless the
     * other car is also pending, when the wrapped gap is used.
     */
    final int distanceTo(Racer other) {
        if (this.firstLapPending) {
            return other.firstLapPending
                    ? wrappedDistance(this.segment, this.progress, other.segment, other.progress)
                    : trackDistance(this.lap, 0, 0, other.lap, other.segment, other.progress);
        }
        return trackDistance(this.lap, this.segment, this.progress, other.lap, other.segment, other.progress);
    }

    /**
     * Distance in progress units between two lap, segment and progress positions: each segment
     * counts 1024.
     */
    private static int trackDistance(int lapA, int segmentA, int progressA, int lapB, int segmentB, int progressB) {
        return (1024 * (lapA * GameRenderer.segmentCount + segmentA - (lapB * GameRenderer.segmentCount + segmentB))) + (progressA - progressB);
    }

    // signed distance along the track, taking the shorter way around the lap
    private static int wrappedDistance(int segmentA, int progressA, int segmentB, int progressB) {
        // Example with 100 segments: segments 98 and 2 give a gap of 4 around the lap end, negated
        // because the first car is behind; 10 and 5 give +5 the direct way.
        int segmentGap = segmentA - segmentB;
        if (segmentGap > 0) {
            segmentGap = Math.abs(segmentGap - 0 - GameRenderer.segmentCount);
        } else {
            segmentGap = Math.abs(segmentGap + 0 + GameRenderer.segmentCount);
        }

        segmentGap = Math.min(segmentGap, Math.abs(segmentA - segmentB));
        // the sign turns over when the shorter way crosses the start line
        if (segmentGap == Math.abs(segmentA - segmentB) ? segmentA - segmentB < 0 : segmentA - segmentB > 0) {
            segmentGap *= -1;
        }

        int distance = 1024 * segmentGap + progressA;
        distance -= 0;
        distance -= progressB;
        return distance;
    }

    /**
     * Advances progress by distance, first rescaling it on curved segments by the car's lateral,
     * then turning the type 0 car's heading by the curve, then wrapping through segments and laps.
     */
    private void moveAlong(int distance) {
        if (GameRenderer.sinTable[this.segment] != 0) {
            int maxDiff = GameCanvas.abs(GameRenderer.sinTable[this.segment]);
            int newDiff = GameCanvas.toFixed((1024 - distance) * maxDiff) / 1024;
            int delta = GameCanvas.fromFixed(newDiff);
            if (delta != maxDiff) {
                maxDiff -= delta;
            }

            delta = GameCanvas.fromFixed(GameCanvas.toFixed(Config.steerFactor * distance) / maxDiff);

            // The distance is scaled by delta over delta ± lateral, so a car on one side of a
            // curve covers less track per step and on the other side more.
            int reach = delta + (GameRenderer.sinTable[this.segment] > 0 ? this.lateral : -this.lateral);
            if (reach != 0) {
                distance = GameCanvas.fromFixed(delta * (GameCanvas.toFixed(Config.steerFactor * distance) / reach) / Config.steerFactor);
            }
        }

        //Player only:
        if (this.entityType == 0) {
            // A car fully off the road does not turn with the track.
            if (this.offRoadState != 2) {
                int curveFactor = GameCanvas.toFixed(Config.percentages[GameRenderer.drivingMode]) / 100;
                int span = distance;
                // Turn for a partial segment is its share of 1024 times the curve and curveFactor,
                // the driving mode's percentage as a fraction.
                int turn = GameCanvas.fromFixed(span * GameRenderer.sinTable[this.segment] / 1024 * curveFactor);
                // A step that crosses segments turns by each segment's own curve: the rest of this
                // one, whole segments, then the part of the last.
                if (this.progress + span < 1024) {
                    this.headingOffset += turn;
                    this.targetOffset += turn;
                    GameRenderer.driftOffset += turn;
                } else {
                    int remaining = span;
                    span = 1024 - this.progress;
                    turn = GameCanvas.fromFixed(span * GameRenderer.sinTable[this.segment] / 1024 * curveFactor);
                    this.headingOffset += turn;
                    this.targetOffset += turn;
                    GameRenderer.driftOffset += turn;
                    int segment = this.segment;
                    remaining -= span;

                    while (remaining > 1024) {
                        ++segment;
                        if (segment == GameRenderer.segmentCount) {
                            segment = 0;
                        }

                        turn = GameCanvas.fromFixed(GameRenderer.sinTable[segment] * curveFactor);
                        this.headingOffset += turn;
                        this.targetOffset += turn;
                        GameRenderer.driftOffset += turn;
                        remaining -= 1024;
                    }

                    if (remaining > 0) {
                        ++segment;
                        if (segment == GameRenderer.segmentCount) {
                            segment = 0;
                        }

                        span = remaining;
                        turn = GameCanvas.fromFixed(span * GameRenderer.sinTable[segment] / 1024 * curveFactor);
                        this.headingOffset += turn;
                        this.targetOffset += turn;
                        GameRenderer.driftOffset += turn;
                    }
                }

                int maxOffset = Config.maxOffset;
                int maxDrift = Config.maxDrift;
                if (this.headingOffset > maxOffset) {
                    this.headingOffset = maxOffset;
                } else if (this.headingOffset < -maxOffset) {
                    this.headingOffset = -maxOffset;
                }

                if (this.targetOffset > maxOffset) {
                    this.targetOffset = maxOffset;
                } else if (this.targetOffset < -maxOffset) {
                    this.targetOffset = -maxOffset;
                }

                if (GameRenderer.driftOffset > maxDrift) {
                    GameRenderer.driftOffset = maxDrift;
                } else if (GameRenderer.driftOffset < -maxDrift) {
                    GameRenderer.driftOffset = -maxDrift;
                }
            }
        }

        this.progress += distance;

        // Each wrap past the end of the lap adds a lap unless firstLapPending was still set.
        while(this.progress >= 1024) {
            if (this.entityType == 0) {
                GameRenderer.heading += GameRenderer.sinTable[this.segment];
                GameRenderer.headingTotal += GameRenderer.cosTable[this.segment];
            }

            this.progress -= 1024;
            ++this.segment;
            if (this.segment == GameRenderer.segmentCount) {
                this.segment = 0;
                if (this.firstLapPending) {
                    this.firstLapPending = false;
                } else {
                    ++this.lap;
                }
            }

            if (this.entityType == 0) {
                if (this.offRoadState != 0) {
                    ++GameRenderer.offRoadSegments;
                } else {
                    GameRenderer.offRoadSegments = 0;
                }
            }
        }

        // Moving back past segment 0 lowers lap, so a car pushed back over the line loses the lap
        // again.
        while(this.progress < 0) {
            if (this.entityType == 0) {
                GameRenderer.heading -= GameRenderer.sinTable[this.segment];
                GameRenderer.headingTotal -= GameRenderer.cosTable[this.segment];
            }

            this.progress += 1024;
            --this.segment;
            if (this.segment < 0) {
                this.segment = GameRenderer.segmentCount - 1;
                --this.lap;
            }
        }

    }

    /**
     * Saves the previous position, updates speed unless inCollision, moves the car along its
     * heading and refreshes offRoadState.
     */
    private void applyPhysics(int dt) throws Exception {
        this.prevLateral = this.lateral;
        this.prevProgress = this.progress;
        this.prevSegment = this.segment;
        this.prevLap = this.lap;
        this.prevSpeed = this.speed;
        if (!this.inCollision) {
            int deceleration = this.computeDeceleration();
            int acceleration = this.computeAcceleration();
            // AI braking is scaled by brakePercent; type 0 acceleration under throttle falls as
            // fuel rises, by fuelWeight per unit of fuel.
            if (this.entityType == 1) {
                deceleration = deceleration * this.brakePercent / 100;
            }

            if (this.entityType == 0 && this.throttle != 0) {
                acceleration = GameCanvas.fromFixed(acceleration * (GameCanvas.fixedOne - GameCanvas.fromFixed(Config.fuelWeight * this.fuel)));
            }

            if (this.targetSpeed == 0) {
                this.speedDelta = -GameCanvas.fromFixed(deceleration * dt);
                this.speed += this.speedDelta;
                if (this.speed < 0) {
                    this.speed = 0;
                }

                // With key 7 or 9 held, a car that slows through 60 km/h in this step is held at
                // 60 km/h.
                if ((GameCanvas.keyCounts[7] > 0 || GameCanvas.keyCounts[9] > 0) && this.speed - this.speedDelta >= GameRenderer.kmhToFixed(60) && this.speed < GameRenderer.kmhToFixed(60)) {
                    this.speed = GameRenderer.kmhToFixed(60);
                }
            } else {
                if (this.targetSpeed < this.speed) {
                    this.speed -= GameCanvas.fromFixed(deceleration * dt);
                    if (this.speed < this.targetSpeed) {
                        this.speed = this.targetSpeed;
                    }
                } else {
                    this.speedDelta = this.speed;
                    if (this.targetSpeed < this.speed) {
                        this.speed -= GameCanvas.fromFixed(acceleration * dt);
                        if (this.speed < this.targetSpeed) {
                            this.speed = this.targetSpeed;
                        }
                    } else {
                        this.speed = GameRenderer.clampBetween(this.speed, this.targetSpeed, acceleration >> 3);
                    }
                }

                this.speedDelta = this.speed - this.speedDelta;
                this.speed += GameCanvas.fromFixed(2000 * dt);
            }
        }

        if (this.entityType == 0) {
            int currentOffset = this.headingOffset;

            // moveStep turns speed times dt into track units at 1024 per 10 metres, the same scale
            // as the time estimate in updateAI.
            this.moveStep = GameCanvas.mulFixed(this.speed, dt) / (10 * GameCanvas.fixedOne / 1024);
            int headingSin = GameCanvas.sinFixed(currentOffset);
            int sideStep = GameCanvas.mulFixed(headingSin, this.moveStep);
            // The sideways step of the type 0 car is cut to 4/14, so heading mostly changes
            // lateral slowly.
            sideStep = (sideStep << 2) / 14;

            this.lateral += sideStep;
            // Negative angles are moved into the positive range before the cosine lookup.
            int headingCos = GameCanvas.cosFixed(currentOffset < 0 ? currentOffset + GameCanvas.fullAngle : currentOffset);
            this.moveStep = GameCanvas.fromFixed(headingCos * this.moveStep);
            this.moveAlong(this.moveStep);
        } else {
            int steerAngle;
            int forwardStep;
            int sideStep;
            steerAngle = this.headingOffset;
            this.moveStep = GameCanvas.mulFixed(this.speed, dt) / (10 * GameCanvas.fixedOne / 1024);
            sideStep = GameCanvas.mulFixed(GameCanvas.sinFixed(steerAngle), this.moveStep);
            // AI cars always move the full step along the track; their heading only adds a
            // sideways step.
            forwardStep = GameCanvas.fromFixed(GameCanvas.cosFixed(0) * this.moveStep);
            this.lateral += sideStep;
            this.moveStep = forwardStep;
            this.moveAlong(forwardStep);
        }

        this.updateOffRoad();
    }

    /**
     * Recomputes offRoadState from the car's edges against ±lookAhead; a car wider than the road
     * could set both sides, the right-side test running last.
     */
    private void updateOffRoad() {
        this.offRoadState = 0;
        int leftHalfWidth = this.bounds[5 + lean];
        int rightHalfWidth = this.bounds[5 - lean];
        int min = this.lateral - leftHalfWidth;
        int max = this.lateral + rightHalfWidth;
        if (min < -GameRenderer.lookAhead) {
            this.side = 1;
            if (max < -GameRenderer.lookAhead) {
                this.offRoadState = 2;
            } else {
                this.offRoadState = 1;
            }
        }

        if (max > GameRenderer.lookAhead) {
            this.side = 2;
            if (min > GameRenderer.lookAhead) {
                this.offRoadState = 2;
            } else {
                this.offRoadState = 1;
            }
        }

    }

    /**
     * Counts down the grace time set at the end of applyCollision and clears inCollision when it
     * expires.
     */
    private void updateCollisionTimer(int dt) throws Exception {
        if (this.collisionTimer > 0) {
            this.collisionTimer -= dt;
            if (this.collisionTimer <= 0) {
                this.inCollision = false;
            }
        }

    }

    /**
     * Boost falls off linearly over a range of two segments at full draft speed; example: a leader
     * at half Config.draftSpeed gives a factor of half and a range of 1024, and a gap of 256 gives
     * 3/8 of draftBoost.
     */
    private void updateSlipstream(int leaderSpeed, int gap) {
        // A negative gap means this car is level or ahead, so there is no draft.
        if (gap < 0) {
            this.slipstreamBoost = 0;
            this.slipstreaming = false;
        } else {
            int speedFactor;
            if (leaderSpeed > Config.draftSpeed) {
                speedFactor = GameCanvas.fixedOne;
            } else {
                speedFactor = GameCanvas.divFixed(leaderSpeed, Config.draftSpeed);
            }

            int slipstreamRange = GameCanvas.mulFixed(GameCanvas.toFixed(2048), speedFactor);
            gap = GameCanvas.toFixed(gap);
            if (gap < slipstreamRange && this.speed > Config.draftMinSpeed) {
                this.slipstreamBoost = GameCanvas.mulFixed(GameCanvas.mulFixed(Config.draftBoost, speedFactor), GameCanvas.fixedOne - GameCanvas.divFixed(gap, slipstreamRange));
                this.slipstreaming = true;
            } else {
                this.slipstreamBoost = 0;
                this.slipstreaming = false;
            }

        }
    }
}
