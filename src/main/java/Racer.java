final class Racer {
    int carType;
    int entityType;
    boolean active;
    int state;
    int[] bounds;
    int baseSpeed;
    int baseGrip;
    int engine;
    int topSpeed;
    int[] speedLimits;
    int throttle;
    int speed;
    int prevSpeed;
    int targetSpeed;
    int speedDelta;
    int moveStep;
    int tireLimit;
    boolean pushMaxed;
    int lateralOffset;
    int targetOffset;
    int steer;
    int steerDir;
    int baseDist;
    int dist;
    int segment;
    int prevSegment;
    int lateral;
    int prevLateral;
    int progress;
    int prevProgress;
    int position;
    int lap;
    int prevLap;
    int screenX;
    int screenY;
    int screenScale;
    int offRoadState;
    int side;
    int collisionTimer;
    int collisionKind;
    int collisionCooldown;
    boolean spinning;
    boolean firstLapPending;
    boolean inCollision;
    boolean skidding;
    int skidFrame;
    int skidIndex;
    int skidTimer;
    int nitroState;
    int skidBoost;
    static int lean = 0;
    static int leanStep = 0;
    static int prevLean;
    static byte[][] exhaustPattern;
    static int shakeX;
    static int shakeY;
    static int shakeTimer;
    static int boostTimer = 0;
    static int effectTimer = 0;
    static int effectIndex = 0;
    static int effectFrame = 0;
    static int effectOffset = 0;
    static int speedLevel = 0;
    static int prevSpeedLevel = 0;
    static int pendingSound;
    static int soundTime = 0;
    static int soundLength = 0;
    static boolean soundLoop = false;
    static int soundPriority;
    int rank;
    boolean waiting;
    int spawnsLeft;
    int waitCount;
    long waitTimer;
    long timeLimit;
    public String name;
    public int carModel;
    public int idleFrame;
    public int spinFrame;
    public int neutralFrame;
    public int turnFrame;
    public int currentFrame;
    public int fuel;
    public int fuelRate;
    public int wear;
    public int wearRate;
    public int accel;
    public int steerGain;
    public int drag;
    public int spawnChance;
    public int powerCurve;
    public int speedMultiplier;
    static Sprite carImages;
    static Sprite wheelImages;
    static Sprite effectImages;
    static Sprite skidImages;
    private static final int MOVEMENT = 0;
    private static final int CAR = 1;
    private static final int COLLISION_WITH_CAR_ON_RIGHT = 1;
    private static final int COLLISION_WITH_CAR_ON_LEFT = 2;
    static int turnOffset = 0;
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

    private boolean resolveCarCollision() throws Exception {
        if (this.inCollision) {
            return false;
        }
        Racer player = Game.player;
        if (this.waiting) {
            return false;
        } else if (Game.paused3) {
            return false;
        } else if (Math.abs(this.position - player.position) > 100) {
            return false;
        }
        int halfVehicleWidth = this.bounds[5 + lean];
        int depth4 = this.bounds[11];
        int halfVehicleWidth2 = player.bounds[5 + lean];
        int depth2 = player.bounds[11];
        int halfDepth4 = depth4 >> 1;
        int halfDepth2 = depth2 >> 1;
        int over = wrappedDistance(this.prevSegment, this.prevProgress, player.prevSegment, player.prevProgress);
        int entityEnd = 0 + over + halfDepth4;
        int playerEnd = 0 + halfDepth2;
        int entityOverlap = Math.abs(this.prevLateral - player.prevLateral) - (halfVehicleWidth + halfVehicleWidth2);
        if (entityOverlap > 0) {
            return false;
        }
        int overlap = Math.abs(entityEnd - playerEnd) - (halfDepth4 + halfDepth2);
        if (overlap > 0) {
            return false;
        }
        if (Math.abs(overlap) < Math.abs(entityOverlap)) {
            int push = overlap >> 1;
            if (0 < over) {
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
            int push = entityOverlap >> 1;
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

    private void checkWallCollision() throws Exception {
        int halfVehicleWidth = this.bounds[5 + lean];
        int halfVehicleWidth2 = this.bounds[5 - lean];
        int min = this.lateral - halfVehicleWidth;
        int max = this.lateral + halfVehicleWidth2;
        if (this.offRoadState != 0) {
            int obstacles = Game.mapLayerA[this.segment] & 3;
            boolean leftObstacle = obstacles == 3 || obstacles == 1;
            boolean rightObstacle = obstacles == 3 || obstacles == 2;
            if (this.entityType == 0) {
                if (this.side == 1 && leftObstacle) {
                    this.lateral = -Game.lookAhead + halfVehicleWidth;
                    this.applyCollision(4);
                }
                if (this.side == 2 && rightObstacle) {
                    this.lateral = Game.lookAhead - halfVehicleWidth2;
                    this.applyCollision(5);
                }
            }
        }
        if (this.entityType == 0) {
            int leftWall = Game.mapLayerA[this.segment] & 4;
            int rightWall = Game.mapLayerA[this.segment] & 8;
            if (Game.replayMode) {
                leftWall = rightWall = 0;
            }
            if (leftWall != 0) {
                int right = Game.mapLayerA[(this.segment + 1) % Game.segmentCount] & 4;
                int left1 = Game.enemyTable[this.segment][0];
                int left2 = left1;
                if (right != 0) {
                    left2 = Game.enemyTable[(this.segment + 1) % Game.segmentCount][0];
                }

                int highMin = left1 - left2;
                if (highMin < 0 && left1 - min > highMin >> 1) {
                    this.applyCollision(4);
                }
                if (min < left1) {
                    this.lateral = left1 + halfVehicleWidth;
                    this.applyCollision(4);
                    this.targetOffset = this.lateralOffset = 0;
                }
            }
            if (rightWall != 0) {
                int right = Game.mapLayerA[(this.segment + 1) % Game.segmentCount] & 8;
                int right1 = Game.enemyTable[this.segment][1];
                int right2 = right1;
                if (right != 0) {
                    right2 = Game.enemyTable[(this.segment + 1) % Game.segmentCount][1];
                }

                int highMax = right1 - right2;
                if (highMax > 0 && right1 - max < highMax >> 1) {
                    this.applyCollision(5);
                }
                if (max > right1) {
                    this.lateral = right1 - halfVehicleWidth2;
                    this.applyCollision(5);
                    this.targetOffset = this.lateralOffset = 0;
                }
            }
        }
    }

    private void applyCollision(int side) {
        if (this.inCollision) {
            return;
        }
        this.inCollision = true;
        this.collisionKind = side;
        this.collisionCooldown = Tuning.collisionStun;
        if (this.entityType != 0) {
            this.state = 5;
        }
        if (side == 1) {
            queueSound(0, Tuning.crashAnimTime, false, 10);
            Game.shake(400, 1, 0, 2);
            if (this.speed > Game.fixedToDegrees(50)) {
                this.speed = this.speed * 90 / 100;
            }
        } else if (side == 2) {
            queueSound(1, Tuning.crashAnimTime, false, 10);
            Game.shake(400, 1, 0, 2);
            if (this.speed > Game.fixedToDegrees(50)) {
                this.speed = this.speed * 90 / 100;
            }
        } else if (side == 5) {
            if (this.entityType == 0) {
                queueSound(1, Tuning.crashAnimTime, false, 10);
                Game.shake(400, 1, 0, 2);
                this.lateral += -this.bounds[5 + lean] - turnOffset;
                if (this.speed > Game.fixedToDegrees(50)) {
                    this.speed = this.speed * 80 / 100;
                }
            }
        } else if (side == 4) {
            if (this.entityType == 0) {
                queueSound(0, Tuning.crashAnimTime, false, 10);
                Game.shake(400, 1, 0, 2);
                this.lateral += this.bounds[5 + lean] - turnOffset;
                if (this.speed > Game.fixedToDegrees(50)) {
                    this.speed = this.speed * 80 / 100;
                }
            }
        } else if (side == 0) {
            if (this.speed > Game.fixedToDegrees(50)) {
                this.speed = this.speed * 80 / 100;
            }
            Game.shake(400, 1, 0, 2);
        } else if (side == 3) {
            if (this.speed < Game.fixedToDegrees(50)) {
                this.speed = this.speed * 110 / 100;
            }
            Game.shake(400, 1, 0, 2);
        }
        this.collisionTimer = Tuning.collisionGrace;
    }

    final boolean projectToScreen(int index) {
        int globalX;
        int globalY;
        int globalZ;
        if ((globalZ = Engine.fromFixed(Game.savedHeightSlope[index] * this.progress) + Game.depths[index]) <= 0) {
            return false;
        }
        globalX = this.lateral + Engine.fromFixed(Game.savedSlope[index] * this.progress) + Game.baseXs[index];
        globalY = Engine.fromFixed(Game.savedCurve[index] * this.progress) + Game.originXs[index];
        int screenX = Tuning.centerX + (globalX * Game.cameraX) / globalZ;
        int screenY = Game.baseY2 - (globalY * Game.cameraX) / globalZ;
        int screenScale = Engine.toFixed(1024 - Game.cameraDistance2) / globalZ;
        this.screenX = screenX;
        this.screenY = screenY;
        this.screenScale = screenScale;
        return true;
    }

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

    private static boolean drawAnimFrame(Sprite sprite, int index, int x, int y, int dt, int totalDt) {
        boolean animComplete = false;
        int totalFrames = sprite.anim.frameCount(index);
        int frameIndex = dt * totalFrames / totalDt;
        if (frameIndex > totalFrames - 1) {
            frameIndex = totalFrames - 1;
            animComplete = true;
        }

        new StringBuffer().append("DrawAnimUsingDt: Negative anim index! ").append(index);

        new StringBuffer().append("DrawAnimUsingDt: Negative aFrame! ").append(frameIndex);

        sprite.anim.drawFrame(Engine.graphics, index, frameIndex, x, y, 0);
        return animComplete;
    }

    private static void queueSound(int soundId, int duration, boolean loop, int priority) {
        if (pendingSound == -1 || soundPriority > priority) {
            pendingSound = soundId;
            soundTime = 0;
            soundLength = duration;
            soundLoop = loop;
            soundPriority = priority;
        }
    }

    private static void drawQueuedSound(int x, int y) {
        if (pendingSound >= 0) {
            drawAnimFrame(effectImages, pendingSound, x, y, soundTime, soundLength);
        }
    }

    private static void advanceSound(int dt) {
        if (pendingSound >= 0) {
            soundTime += dt;
            if (soundTime > soundLength) {
                if (soundLoop) {
                    soundTime -= soundLength;
                } else {
                    clearSound();
                }
            }
        }
    }

    static void clearSound() {
        pendingSound = -1;
        soundTime = 0;
        soundPriority = 100;
    }

    public final void initCar(int idx) {
        int carType = Tuning.driverTable[idx * 9 + 1];
        int typeBase = carType * 6;
        Game.actors[idx].entityType = CAR;
        Game.loadCarData(Tuning.carTable[typeBase + 0], Game.actors[idx]);
        Game.actors[idx].active = true;
        Game.actors[idx].state = MOVEMENT;
        Game.actors[idx].carModel = carType;
        Game.actors[idx].name = Game.carIdNames[idx];
        Game.actors[idx].accel = (Engine.fixedOne * Tuning.driverTable[idx * 9 + 2]) / 100;
        Game.actors[idx].steerGain = (Engine.fixedOne * Tuning.driverTable[idx * 9 + 3]) / 100;
        Game.actors[idx].drag = Tuning.driverTable[idx * 9 + 6];
        Game.actors[idx].spawnChance = Tuning.driverTable[idx * 9 + 5];
        int powerDelta = 0;
        int roll = Engine.randomRange(0, 100);
        if (roll < spawnChance) {
            powerDelta = Engine.randomRange(-5, 6);
        }

        int powerVal = Tuning.driverTable[idx * 9 + 7];
        Game.actors[idx].powerCurve = powerVal + powerDelta;
        Game.actors[idx].powerCurve = Game.actors[idx].powerCurve < 0 ? 0 : Game.actors[idx].powerCurve;
        Game.actors[idx].powerCurve = Game.actors[idx].powerCurve > 100 ? 100 : Game.actors[idx].powerCurve;
        Game.actors[idx].idleFrame = Tuning.carTable[typeBase + 2];
        Game.actors[idx].spinFrame = Tuning.carTable[typeBase + 3];
        Game.actors[idx].neutralFrame = Tuning.carTable[typeBase + 4];
        Game.actors[idx].turnFrame = Tuning.carTable[typeBase + 5];
        Game.actors[idx].speedMultiplier = Tuning.driverTable[idx * 9 + 8];
    }

    private void activate() {
        Game.actors[this.carType].entityType = CAR;
        Game.actors[this.carType].active = true;
        Game.actors[this.carType].state = MOVEMENT;
        Game.actors[this.carType].waiting = false;
    }

    static void setupRace() {
        int lastSegmentIndex = Game.segmentCount - 1;
        int startingProgress = Game.lookAhead >> 2;
        int startingLateral = 0;
        Engine.loadResource("/2");

        for (int carSlot = 0; carSlot < Game.cars.length; ++carSlot) {
            Game.cars[carSlot] = null;
        }

        if (Game.isCareerMode) {
            Game.activeOptions = Game.multipliers;

            Racer entity;

            for (int carSlot = 0; carSlot < Game.cars.length - 1 && carSlot < Game.actors.length - 1; ++carSlot) {
                Game.cars[carSlot] = Game.actors[carSlot + 1];
                entity = Game.cars[carSlot];
                entity.updatePhysics(0, lastSegmentIndex, 512, carSlot % 2 == 0 ? startingProgress : -startingProgress, startingLateral);
                Game.cars[carSlot].activate();
                Game.cars[carSlot].rank = carSlot;
                startingLateral -= 512;
            }

            int playerChoice = Game.carSettings[0];
            int opponentChoice = Engine.randomRange(0, 2);
            if (opponentChoice == playerChoice) {
                ++opponentChoice;
                opponentChoice %= 2;
            }

            Game.cars[0].carType = opponentChoice < 2 ? opponentChoice : 20 + opponentChoice;
            Game.cars[0].name = Game.carIdNames[Game.cars[0].carType];
            Game.cars[0].carModel = Tuning.careerTable[opponentChoice * 13 + 1];
            Game.cars[0].accel = (Engine.fixedOne * Tuning.careerTable[opponentChoice * 13 + 6]) / 100;
            Game.cars[0].steerGain = (Engine.fixedOne * Tuning.careerTable[opponentChoice * 13 + 7]) / 100;
            Game.cars[0].drag = Tuning.careerTable[opponentChoice * 13 + 10];
            Game.cars[0].spawnChance = Tuning.careerTable[opponentChoice * 13 + 9];
            Game.cars[0].powerCurve = Tuning.careerTable[opponentChoice * 13 + 11];
            Game.cars[0].speedMultiplier = Tuning.careerTable[opponentChoice * 13 + 12];
            Game.player.rank = Game.cars.length - 1;
            Game.player.carModel = Tuning.careerTable[Game.carSettings[0] * 13 + 1];
            Game.player.updatePhysics(0, lastSegmentIndex, 512, Game.player.rank % 2 == 0 ? startingProgress : -startingProgress, startingLateral);
            Game.player.carType = playerChoice < 2 ? playerChoice : 20 + playerChoice;
            Game.cars[Game.cars.length - 1] = Game.player;
        } else {
            Game.activeOptions = Game.factors;
            Game.player.carType = Game.chosenLevel;
            if (Game.cheatStep == 0) {
                for (int orderIndex = 0; orderIndex < Game.driverOrder.length; ++orderIndex) {
                    if (Game.player.carType == Game.driverOrder[orderIndex]) {
                        int chosenDriver = Game.driverOrder[orderIndex];

                        for (int shiftIndex = orderIndex; shiftIndex < Game.driverOrder.length - 1; ++shiftIndex) {
                            Game.driverOrder[shiftIndex] = Game.driverOrder[shiftIndex + 1];
                        }

                        Game.driverOrder[Game.driverOrder.length - 1] = chosenDriver;
                        break;
                    }
                }
            }

            for (int carSlot = 0; carSlot < Game.driverOrder.length; ++carSlot) {
                Racer carEntity;
                (carEntity = Game.actors[Game.driverOrder[carSlot]]).activate();
                if (Game.player.carType == Game.driverOrder[carSlot]) {
                    Game.player.updatePhysics(0, lastSegmentIndex, 512, carSlot % 2 == 0 ? startingProgress : -startingProgress, startingLateral);
                    Game.player.rank = carSlot;
                    carEntity.name = Game.player.name;
                    carEntity.rank = carSlot;
                    carEntity.updatePhysics(0, lastSegmentIndex, 512, carSlot % 2 == 0 ? startingProgress : -startingProgress, startingLateral);
                    Game.cars[Game.player.rank] = carEntity;
                } else {
                    Game.cars[carSlot] = carEntity;
                    Game.cars[carSlot].updatePhysics(0, lastSegmentIndex, 512, carSlot % 2 == 0 ? startingProgress : -startingProgress, startingLateral);
                    Game.cars[carSlot].rank = carSlot;
                }

                startingLateral -= 512;
            }
        }

        switch(Game.lapCount){
        case 6:
            for (int carSlot = Game.cars.length - 1; carSlot >= 0; --carSlot) {
                Game.cars[carSlot].spawnsLeft = 1;
                Game.cars[carSlot].waitCount = Engine.randomRange(2, 4);
            }
            break;
        case 8:
            for (int carSlot = Game.cars.length - 1; carSlot >= 0; --carSlot) {
                Game.cars[carSlot].spawnsLeft = Engine.randomRange(1, 3);
                if (Game.cars[carSlot].spawnsLeft == 1) {
                    Game.cars[carSlot].waitCount = 3;
                } else {
                    Game.cars[carSlot].waitCount = 2;
                }
            }
            break;
        default:
            for (int carSlot = Game.cars.length - 1; carSlot >= 0; --carSlot) {
                Game.cars[carSlot].spawnsLeft = 0;
                Game.cars[carSlot].waitCount = Integer.MIN_VALUE;
            }
        }

        Game.player.wear = Engine.fixedOne;
        Game.player.fuel = (Engine.fixedOne >> 1) + Game.activeOptions[2] * (Engine.fixedOne >> 2);
        Game.player.fuelRate = Tuning.fuelRates[0];
        Game.player.wearRate = Tuning.wearRates[Game.activeOptions[0]];
        Game.player.baseDist = Tuning.baseDist - (Game.activeOptions[0] - 1) * Tuning.distStep + (Game.activeOptions[1] - 1) * Tuning.distStep;
        if (Game.debugView == 1) {
            Game.player.baseDist -= Tuning.distPenalty;
        }

        Game.player.dist = Game.player.baseDist;
        int handicap = (Game.activeOptions[1] - 1) * Tuning.handicapStep;
        Game.player.baseSpeed -= Engine.fromFixed(Game.player.baseSpeed * handicap);
    }

    private void updateAI(int dt) throws Exception {
        if (!this.active) {
            return;
        }
        if (this.lap == Game.lapCount) {
            Game.driverBest[this.carType] = Game.bestLap2;
            new StringBuffer().append("Player ").append(this.name).append(" rank: ").append(this.rank).append(" time: ").append(Game.driverBest[this.carType]);

            this.active = false;
            if (this.rank == 20 && Game.player.rank == 21 && Game.player.lap < Game.lapCount - 1) {
                if (Game.replayMode) {
                    Game.endGame();
                }

                Game.paused3 = true;
            }
        } else {
            if (Game.paused3) {
                int totalMeters = ((Game.lapCount - 1 - this.lap) * Game.segmentCount + (Game.segmentCount - this.segment)) << 10;
                totalMeters += 1024 - this.progress;
                int totalSeconds = totalMeters * 10 / 1024;
                int msOffset = Engine.toFixed(totalSeconds);
                msOffset = Engine.divFixed(msOffset, Game.fixedToDegrees(200));
                Game.driverBest[this.carType] = Game.bestLap2 + msOffset;
                new StringBuffer().append("EST: Player ").append(this.name).append(" rank: ").append(this.rank).append(" time: ").append(Game.driverBest[this.carType]);

                this.speed = this.targetSpeed = Game.player.speed;
                this.applyPhysics(dt);
                this.active = false;
                return;
            }

            if (this.timeLimit > 0L) {
                if (this.timeLimit >= Game.bestLap2) {
                    this.active = false;
                    return;
                }
            } else {
                if (this.waiting) {
                    this.waitTimer -= Engine.frameMillis;
                    if (this.waitTimer <= 0L) {
                        this.waiting = false;
                        this.updatePhysics(this.lap + 1, Game.pathX, 0, Game.pathY, 0);
                        this.activate();
                        if (this.spawnsLeft > 0) {
                            this.waitCount += Engine.randomRange(3, 5);
                        }
                    }

                    return;
                }

                if (this.segment == Game.finishLine && this.lap == this.waitCount) {
                    int segmentsSinceStart = this.segment - Game.savedSegmentIndex[0];
                    if (segmentsSinceStart < 0) {
                        segmentsSinceStart += Game.segmentCount;
                    }

                    if (segmentsSinceStart < 9 || segmentsSinceStart == 9 && this.progress < Game.roll) {
                        ++this.waitCount;
                    } else {
                        this.waiting = true;
                        --this.spawnsLeft;
                        this.waitTimer = Engine.randomRange(8000, 14001) + 50 * (Game.pathX + Game.segmentCount - Game.finishLine);
                        this.updatePhysics(this.lap, Game.startX, 0, Tuning.pitLateral, 0);
                        return;
                    }
                }
            }
        }

        int friction = this.computeTargetSpeed();
        this.targetSpeed = this.powerCurve * friction / 100;
        if (Game.debugView == 1) {
            friction = friction * (100 - this.drag) / 100;
            this.targetSpeed -= friction;
        }

        switch(this.state) {
            case MOVEMENT:
            case 1:
                int adjustedLateral = this.lateral;
                adjustedLateral += Engine.fromFixed((Game.sectionPoints[(this.segment + 1) % Game.segmentCount][0] - adjustedLateral) * this.accel);
                boolean foundBlocker = false;
                int checkSegment = this.segment - Game.savedSegmentIndex[0];
                if (checkSegment < 0) {
                    checkSegment += Game.segmentCount;
                }

                if (checkSegment < 10) {
                    if (Game.segmentCounts[checkSegment] > 1) {
                        Racer[] otherEntities = Game.segmentObjects[checkSegment];
                        int otherEntityHalfDepth = this.bounds[11];
                        int otherEntityHalfWidth = this.bounds[5 + lean];

                        for (int entityIndex = 0; entityIndex < Game.segmentCounts[checkSegment]; ++entityIndex) {
                            Racer otherEntity = otherEntities[entityIndex];
                            if (otherEntity != this && otherEntity != null) {
                                if (otherEntity.progress + otherEntityHalfDepth >= this.progress && this.progress + otherEntityHalfDepth >= otherEntity.progress - (otherEntityHalfDepth >> 1)) {
                                    int distToOtherEntity = adjustedLateral - otherEntity.lateral;
                                    if (Engine.abs(distToOtherEntity) <= (otherEntityHalfWidth << 1) + 100) {
                                        adjustedLateral += distToOtherEntity;
                                        foundBlocker = true;
                                    }
                                }
                            }
                        }
                    }

                    if (!foundBlocker) {
                        int playerGap = Game.player.lateral - adjustedLateral;
                        adjustedLateral += Engine.fromFixed(playerGap * this.steerGain);
                    }
                }

                int step = adjustedLateral - this.lateral;
                if (Engine.abs(step) > 10) {
                    adjustedLateral = this.lateral + (step > 0 ? 10 : -10);
                }

                this.lateral = adjustedLateral;
                break;
            case 5:
                switch(this.collisionKind) {
                case COLLISION_WITH_CAR_ON_RIGHT:
                    if (this.lateralOffset == 0) {
                        this.lateralOffset -= Engine.degrees(9);
                    }
                    break;
                case COLLISION_WITH_CAR_ON_LEFT:
                    if (this.lateralOffset == 0) {
                        this.lateralOffset += Engine.degrees(9);
                    }
                }

                if (this.offRoadState != 0) {
                    this.collisionCooldown = 0;
                }

                this.collisionCooldown -= dt;
                if (this.collisionCooldown < 0) {
                    this.state = MOVEMENT;
                    this.lateralOffset = 0;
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

    final void drawRankBadge() {
        int distanceBadge = this.rank + 1;
        int positionDigit = distanceBadge % 10;
        int badgeFrame;
        switch(Game.cursorRow2){
        case 0:
            if (positionDigit == 1 && distanceBadge != 11) {
                badgeFrame = 62;
            } else if (positionDigit == 2 && distanceBadge != 12) {
                badgeFrame = 63;
            } else if (positionDigit == 3 && distanceBadge != 13) {
                badgeFrame = 64;
            } else {
                badgeFrame = 65;
            }
            break;
        case 1:
            badgeFrame = 83;
            break;
        case 2:
            if (distanceBadge == 1) {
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

        int offset = Game.frameBounds[this.currentFrame][0][1] * this.screenScale;
        offset = Engine.fromFixed(offset);
        int badgeY = this.screenY - offset - 12;
        int badgeX2;
        if (distanceBadge / 10 == 0) {
            badgeX2 = (this.screenX - 9) + Game.drawDigit(Game.hudLayer, 52, distanceBadge, this.screenX - 9, badgeY);
        } else {
            badgeX2 = (this.screenX - 12) + Game.drawNumber(Game.hudLayer, 52, distanceBadge, this.screenX - 12, badgeY, 0);
        }

        Game.hudLayer.drawSymbol(Engine.graphics, badgeFrame, badgeX2, badgeY);
    }

    private void selectFrames(int x, int y, int scale) {
        int badgeFrame = 0;
        int statusFrame;
        int shadowFrame;
        int arrowFrame;
        boolean isForward;
        if (Game.compactMode) {
            if (Game.sinTable[this.segment] != 0) {
                statusFrame = 49;
                badgeFrame = this.turnFrame;
                arrowFrame = 53;
                shadowFrame = 0;
                isForward = Game.sinTable[this.segment] < 0;
            } else if (scale < Tuning.detailScale) {
                statusFrame = 48;
                badgeFrame = this.neutralFrame;
                arrowFrame = 52;
                shadowFrame = 0;
                isForward = false;
            } else {
                int distanceToCamera = this.segment - Game.savedSegmentIndex[0];
                if (distanceToCamera < 0) {
                    distanceToCamera += Game.segmentCount;
                }

                int lateralOffset = this.lateral - Game.player.lateral;
                if (Math.abs(lateralOffset) >= 30 + distanceToCamera * 11) {
                    statusFrame = 49;
                    badgeFrame = this.turnFrame;
                    arrowFrame = 53;
                    shadowFrame = 0;
                    isForward = lateralOffset < 0;
                } else {
                    statusFrame = 48;
                    badgeFrame = this.neutralFrame;
                    arrowFrame = 50;
                    shadowFrame = 0;
                    isForward = false;
                }
            }
        } else if (Game.sinTable[this.segment] != 0) {
            statusFrame = 47;
            badgeFrame = this.spinFrame;
            shadowFrame = 45;
            arrowFrame = 51;
            isForward = Game.sinTable[this.segment] < 0;
        } else if (scale >= Tuning.detailScale && !Game.compactMode) {
            int distanceToCamera = this.segment - Game.savedSegmentIndex[0];
            if (distanceToCamera < 0) {
                distanceToCamera += Game.segmentCount;
            }

            int lateralOffset = this.lateral - Game.player.lateral;
            if (Math.abs(lateralOffset) >= 30 + distanceToCamera * 10) {
                statusFrame = 47;
                badgeFrame = this.spinFrame;
                shadowFrame = 45;
                arrowFrame = 51;
                isForward = lateralOffset < 0;
            } else {
                statusFrame = 46;
                badgeFrame = this.idleFrame;
                shadowFrame = 44;
                arrowFrame = 50;
                isForward = false;
            }
        } else {
            statusFrame = 46;
            badgeFrame = this.idleFrame;
            shadowFrame = 44;
            arrowFrame = 50;
            isForward = false;
        }

        int flipFlag = isForward ? 1 : 0;
        this.currentFrame = badgeFrame;
        Game.drawTile(statusFrame, scale, x, y, flipFlag);
        if (!Game.compactMode) {
            Game.drawTile(shadowFrame, scale, x, y, flipFlag);
        }

        Game.drawTile(badgeFrame, scale, x, y, flipFlag);
        if (Game.debugView == 1 && Game.player.carModel != 11) {
            Game.drawTile(arrowFrame, scale, x, y, flipFlag);
        }

    }

    final void updatePhysics(int lap, int segmentIndex, int progress, int lateral, int distanceAlongSegment) {
        this.setPosition(lap, segmentIndex, progress, lateral, distanceAlongSegment, 0);
    }

    final void setPosition(int lap, int segmentIndex, int progress, int lateral, int distanceAlongSegment, int initialOffset) {
        lean = 0;
        leanStep = Tuning.leanRange / 6;
        this.lateralOffset = initialOffset;
        this.targetOffset = initialOffset;
        this.steer = 0;
        this.lateral = lateral;
        this.prevLateral = this.lateral;
        this.lap = lap;
        this.segment = segmentIndex;
        this.progress = progress;
        this.moveAlong(distanceAlongSegment);
        this.prevLap = this.lap;
        this.firstLapPending = this.lap == 0 && !Game.replayMode;
        this.prevProgress = this.progress;
        this.prevSegment = this.segment;
        this.position = 0;
        this.speed = this.prevSpeed = this.speedDelta = this.moveStep = 0;
        this.nitroState = 0;
        this.tireLimit = Tuning.tireLimit;
        this.throttle = 1;
        this.targetSpeed = this.topSpeed;
        this.skidBoost = 0;
        this.skidding = false;
        this.inCollision = false;
        this.collisionTimer = 0;
        if (this.entityType == 0) {
            shakeY = 0;
            shakeTimer = Tuning.shakeInterval;
            boostTimer = 0;
        }

        this.state = -1;
        this.offRoadState = 0;
        this.active = true;
    }

    final void release() {
        this.bounds = null;
        Engine.freeMemory();
    }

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

    public static void flagSpeedChange() {
        if (prevSpeedLevel != speedLevel) {
            Game.elapsed |= 256;
        }
    }

    final void adjustCamera() {
        if (Game.compactMode) {
            Game.driftOffset = this.targetOffset;
        } else {
            int delta = this.targetOffset - Game.driftOffset;
            Game.driftOffset += delta >> 2;
            if (delta > 0 && Game.driftOffset > this.targetOffset) {
                Game.driftOffset = this.targetOffset;
            } else if (delta < 0 && Game.driftOffset < this.targetOffset) {
                Game.driftOffset = this.targetOffset;
            }

        }
    }

    private void updatePlayer(int dt) throws Exception {
        if (Game.replayMode) {
            return;
        }
        if (this.segment >= Game.finishLine && this.segment <= Game.finishLine + 3) {
            if (Game.pathScale == -1 && this.lateral < Game.startSide || Game.pathScale == 1 && this.lateral > Game.startSide) {
                Game.startGame();
                return;
            }
        }

        advanceSound(dt);
        if (effectTimer > 0) {
            effectTimer -= dt;
        }

        boolean brakePressed = Engine.isKeyDown(5);
        boolean throttlePressed = Engine.isKeyDown(2);
        boolean turnLeft = Engine.isKeyDown(3);
        boolean turnRight = Engine.isKeyDown(4);
        boolean cameraKey = Engine.isKeyPressed(6);
        boolean nitroKey = Engine.isKeyDown(13);
        boolean triggerKey = Engine.isKeyDown(15);

        int turnAmount = this.computeGrip(dt);
        if (turnLeft) {
            if (this.steer > 0) {
                turnAmount <<= 2;
            }

            this.steer -= turnAmount;
            if (this.steer < -Tuning.maxSteer) {
                this.steer = -Tuning.maxSteer;
            }

            this.steerDir = -1;
        } else if (turnRight) {
            if (this.steer < 0) {
                turnAmount <<= 2;
            }

            this.steer += turnAmount;
            if (this.steer > Tuning.maxSteer) {
                this.steer = Tuning.maxSteer;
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

        if (this.spinning) {
            this.steerDir = -1;
            if (this.lateral > -(Game.lookAhead + (Game.lookAhead << 1) / 10) && this.lateral < Game.lookAhead - (Game.lookAhead << 1) / 10) {
                this.spinning = false;
            }
        }

        this.applyLateralForce(dt);
        if (!throttlePressed && !brakePressed && !nitroKey && !triggerKey) {
            this.throttle = 1;
        } else if (this.throttle != 0) {
            boostTimer = Tuning.boostTime;
            this.throttle = 0;
        }

        if (this.fuel == 0) {
            if (this.throttle == 1) {
                this.targetSpeed -= Engine.fixedOne >> 1;
                if (this.targetSpeed < 0) {
                    this.targetSpeed = 0;
                }
            } else {
                this.targetSpeed = 0;
            }
        } else {
            this.targetSpeed = this.computeTargetSpeed();
        }

        boolean firstPosition = this.position == 0;
        if (this.offRoadState != 0 && this.throttle != 0 && firstPosition) {
            int segmentData = Game.markerData[Game.objectFlags[this.segment] * 4 + 2];
            if (this.offRoadState == 1) {
                this.targetSpeed = this.targetSpeed * (100 - segmentData / 2) / 100;
            } else {
                this.targetSpeed = this.targetSpeed * (100 - segmentData) / 100;
            }

            if (Game.enabled2) {
                Engine.vibrate(50);
            }
        }

        if (this.rank > 0 && this.fuel > 0 && this.speed > 0) {
            Racer playerBehind = Game.cars[this.rank - 1];
            int halfVehicleWidth = this.bounds[5 + lean];
            int halfVehicleWidth2 = this.bounds[5 - lean];
            int leftEdge = this.bounds[5 + lean];
            int rightEdge = this.bounds[5 - lean];
            leftEdge = playerBehind.lateral - leftEdge;
            rightEdge = playerBehind.lateral + rightEdge;
            int oldLateral = 0;
            int newLateral = 0;
            int positionDelta = wrappedDistance(playerBehind.segment, playerBehind.progress, this.segment, this.progress);
            if (this.lateral < this.prevLateral) {
                oldLateral = this.lateral - halfVehicleWidth;
                newLateral = this.prevLateral + halfVehicleWidth2;
            } else {
                oldLateral = this.prevLateral - halfVehicleWidth;
                newLateral = this.lateral + halfVehicleWidth2;
            }

            if (newLateral >= leftEdge && rightEdge >= oldLateral) {
                this.updateSkid(playerBehind.speed, positionDelta);
            }
            else {
                this.skidBoost = 0;
                this.skidding = false;
            }

        } else {
            this.skidBoost = 0;
            this.skidding = false;
        }

        if (this.targetSpeed != 0 && this.skidding) {
            this.targetSpeed += this.skidBoost;
        }

        if (this.throttle == 1 && this.speed == 0 && this.fuel > 0) {
            if (Game.fastMode) {
                Game.display.trigger();
                Game.display.reset();
            }

            boostTimer = Tuning.boostTime;
        }

        if (boostTimer > 0) {
            boostTimer -= dt;
            if (this.throttle < 1 && this.speed < Game.fixedToDegrees(50)) {
                boostTimer = 0;
            }
        }

        this.applyPhysics(dt);
        if (this.prevLap != this.lap) {
            Game.elapsed |= 1;
            if (this.prevLap >= 0 && this.lap < Game.lapCount) {
                if (this.prevLap == 0 && this.rank < 6 || this.prevLap > 0 && Game.lapTimes[this.prevLap] < Game.lapTimes[this.prevLap - 1]) {
                    Game.achievementFlags |= 128;
                } else {
                    Game.achievementFlags |= 256;
                }

                Game.messageTimer = 0;
            }
        }

        boolean firstLap = this.position == 0;
        if (Engine.fromFixed(this.speed << 1) != Engine.fromFixed(this.speed - this.speedDelta << 1)) {
            Game.elapsed |= 32;
        }

        if (this.lateral >= Game.lookAhead + Game.lastTick) {
            this.lateral = Game.lookAhead + Game.lastTick;
        } else if (this.lateral <= -(Game.lookAhead + Game.lastTick)) {
            this.lateral = -(Game.lookAhead + Game.lastTick);
        }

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

            while (speedLevel > 0 && this.speed < this.speedLimits[speedLevel - 1]) {
                --speedLevel;
            }
        }

        Game.cameraAngle = Game.driftOffset;
        int cameraOffset = this.targetOffset - Game.driftOffset;
        prevLean = lean;
        lean = 0;
        lean = cameraOffset / leanStep;
        if (lean > 5) {
            lean = 5;
        }

        if (lean < -5) {
            lean = -5;
        }

        if (Game.replayMode) {
            lean = 5 * Game.pathScale;
        }

        if (firstLap) {
            int carPosition = this.lateral * 10 / Game.lookAhead;
            int terrainIndex = Game.segmentColorA[this.segment];
            if (carPosition < -Game.segmentLimit[this.segment] || carPosition > Game.segmentLimit[this.segment]) {
                terrainIndex = Game.segmentColorB[this.segment];
            }

            if (this.offRoadState != 0) {
                terrainIndex = Game.markerData[Game.objectFlags[this.segment] * 4 + 3];
            }

            if (terrainIndex == 2) {
                this.updateSmoke(dt, Tuning.smokeLifetime, 1, this.speed > 0 && (boostTimer > Tuning.boostTime - Tuning.smokeWindow || lean == 0 && this.targetSpeed < this.speed >> 1));
            } else {
                this.updateSmoke(dt, Tuning.smokeLifetime, 1, this.speed > 0);
            }
        } else {
            resetSmoke();
        }

        if (Game.lapStep >= 5) {
            Game.lapStep = 0;
            if (Engine.randomRange(0, 100) < 15) {
                Game.achievementFlags |= 1024;
            }
        }

        if (cameraKey && Game.gameState != 35) {
            Game.setRotating(!Game.compactMode);
            if (!Game.compactMode) {
                Game.baseSpeed = Tuning.fullViewSpeed;
                Game.cameraX = 200;
                Game.cameraDistance = 204;
                Game.cameraDistance2 = 512;
                Game.cameraY2 = Game.screenHeight;
                if (!Game.replayMode) {
                    Game.driftOffset = this.targetOffset;
                } else {
                    Game.driftOffset = Game.pathScale * Tuning.maxSteer;
                }
            } else {
                Game.baseSpeed = Tuning.compactViewSpeed;
                Game.cameraX = 200;
                Game.cameraDistance = 102;
                Game.cameraDistance2 = 512;
            }
        }

        if (!Game.replayMode) {
            this.adjustCamera();
        }

        if (this.speed == 0 && this.fuel == 0) {
            Game.paused3 = true;
        }

        int totalWear;
        if (this.segment != this.prevSegment) {
            this.fuelRate = Tuning.fuelRates[speedLevel - 1];
            this.fuel -= this.fuelRate;
            if (this.fuel <= 0) {
                this.fuel = 0;
            }

            this.wear -= this.wearRate;
            if (this.wear <= 0) {
                this.wear = 0;
            }

            totalWear = Engine.fixedOne - this.wear;
            totalWear = Engine.fromFixed(Tuning.wearFactor * totalWear);
            this.dist = this.baseDist - Engine.fromFixed(this.baseDist * totalWear);
        }

        if (prevSpeedLevel < speedLevel) {
            this.fuel -= 2;
            if (this.fuel <= 0) {
                this.fuel = 0;
            }
        }

        if (!Game.flagY && this.fuel < Tuning.lowFuel && this.lap < Game.lapCount - 1) {
            Game.achievementFlags |= 16;
            Game.flagY = true;
        }

        if (!Game.flagZ && this.wear < Tuning.lowWear && this.lap < Game.lapCount - 1) {
            Game.achievementFlags |= 32;
            Game.flagZ = true;
        }

        if (boostTimer == Tuning.boostTime) {
            this.wear -= this.wearRate;
            if (this.wear <= 0) {
                this.wear = 0;
            }
        }

        if (!Game.compactMode && !Game.replayMode && Game.debugView == 1) {
            if (this.nitroState == 0) {
                if (this.speed > 0 && this.offRoadState == 0) {
                    Game.layers[5].setAnimation(5, 1);
                    this.nitroState = 1;
                }
            } else if (this.nitroState == 1) {
                if (Game.layers[5].isAnimationDone()) {
                    if (this.speed > 0) {
                        if (this.offRoadState == 0) {
                            Game.layers[5].setAnimation(6, -1);
                            this.nitroState = 2;
                        } else {
                            this.nitroState = 0;
                        }
                    } else {
                        this.nitroState = 0;
                    }
                }

                Game.layers[5].update(1);
            } else if (this.nitroState == 2) {
                if (this.speed <= 0 || this.offRoadState != 0) {
                    this.nitroState = 1;
                    Game.layers[5].setAnimation(-1, 1);
                    Game.layers[5].setAnimation(5, 1);
                }

                Game.layers[5].update(1);
            }
        } else {
            this.nitroState = 0;
        }
    }

    private void applyLateralForce(int dt) {
        int maxSteer = this.computeGrip(dt);
        int steerInput;

        if ((steerInput = this.steerDir * maxSteer) != 0 && this.speed != 0) {
            int steerRatio = Tuning.steerFactor * Engine.mulFixed(this.speed, Game.frameCounter3) / maxSteer;
            int slip = 0;
            if (steerRatio != 0) {
                slip = Engine.divFixed(Engine.mulFixed(this.speed, this.speed), steerRatio);
            }

            int minSteer = maxSteer;

            int maxLoss = maxSteer - (maxSteer >> 2);
            int appliedSteer = steerInput;
            if (Game.boostLevel != 0) {
                appliedSteer = this.steerDir * Game.clampBetween(minSteer, maxLoss, Engine.divFixed(slip, this.dist));
            }

            if (Math.abs(appliedSteer) == maxLoss) {
                if (Game.fastMode && !this.pushMaxed) {
                    Game.display.trigger();
                }

                boostTimer = Tuning.boostTime;
                this.pushMaxed = true;
            } else if (boostTimer <= 0) {
                this.pushMaxed = false;
            }

            this.lateralOffset += appliedSteer;
            this.targetOffset += steerInput;
            if (this.lateralOffset > Tuning.maxOffset) {
                this.lateralOffset = Tuning.maxOffset;
            }

            if (this.targetOffset > Tuning.maxOffset) {
                this.targetOffset = Tuning.maxOffset;
            }

            if (this.lateralOffset < -Tuning.maxOffset) {
                this.lateralOffset = -Tuning.maxOffset;
            }

            if (this.targetOffset < -Tuning.maxOffset) {
                this.targetOffset = -Tuning.maxOffset;
            }
        } else {
            int drift = this.lateralOffset - this.targetOffset;
            this.targetOffset += drift >> 1;
        }

    }

    final void updateShake(int dt) {
        shakeTimer -= dt;
        if (this.offRoadState != 0) {
            shakeTimer -= dt;
        }

        if (shakeTimer <= 0) {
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

                shakeTimer += Game.shakeIntervals[0][shakeLevel];
                shakeY = Engine.randomRange(-Game.SPEED_STEPS[shakeLevel], Game.SPEED_STEPS[shakeLevel] + 1);
                if (Game.compactMode) {
                    shakeX = Engine.randomRange(-Game.SPEED_STEPS[shakeLevel], Game.SPEED_STEPS[shakeLevel] + 1);
                }
            } else {
                shakeY = 0;
                shakeX = 0;
            }

        }
    }

    private void drawCar(int x, int y) {
        if (effectTimer > 0) {
            drawAnimFrame(Game.layers[effectIndex], effectFrame, x + effectOffset, y, Tuning.effectTime - effectTimer, Tuning.effectTime);
        }

        int bodyY = y + shakeY;
        if (this.position == 0 && boostTimer > 0) {
            this.drawExhaust(2, 0);
        }

        int bodyFrame = 5 + lean;
        int shadowFrame = 5 + lean;
        int wheelFrame = 5 + lean;
        if (lean == 1 && prevLean == -1 || lean == -1 && prevLean == 1) {
            lean = 0;
            bodyFrame = 5;
            shadowFrame = 5;
            wheelFrame = 5;
        }

        shadowFrame = 5 - Math.abs(lean);
        if (this.skidding) {
            this.skidFrame = shadowFrame;
            this.skidTimer += Game.frameCounter3;
            if (this.skidTimer >= Tuning.skidFrameTime) {
                this.skidIndex = (this.skidIndex + this.skidTimer / Tuning.skidFrameTime) % 7;
                this.skidTimer = 0;
            }
        }

        this.drawBody(x, bodyY, bodyFrame, shadowFrame, wheelFrame);
        boolean drawSmoke = false;
        if (this.position == 0) {
            drawSmoke = true;
        }

        this.drawExhaust(drawSmoke ? 1 : 0, shakeY);
        drawQueuedSound(x, bodyY);
    }

    private void drawBody(int x, int y, int bodyFrame, int wheelFrame, int overlayFrame) {
        if (!Game.compactMode || Game.gameState == 35) {
            if (!Game.replayMode) {
                int rShake = Game.frameCounter & 1;
                if (this.speed == 0) {
                    rShake = 0;
                }

                int poleFrame = carImages.anim.frameTransform(bodyFrame, 0);
                int shadowFrame = wheelImages.anim.frameIndex(wheelFrame, rShake);
                Game.drawTile(Game.carTileBase + 11 + 12 + bodyFrame, this.screenScale, x, y, 0);
                Game.drawTile(Game.carTileBase + 11 + shadowFrame, this.screenScale, x, y, poleFrame);
                Game.drawTile(Game.carTileBase + bodyFrame, this.screenScale, x, y, 0);
                if (Game.debugView == 1 && this.carModel != 11) {
                    Game.drawTile(Game.carTileBase + 11 + 12 + 11 + overlayFrame, this.screenScale, x, y, 0);
                }

                if (this.skidding) {
                    skidImages.anim.drawFrame(Engine.graphics, this.skidFrame, this.skidIndex, x, y, poleFrame);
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

    private void updateSmoke(int dt, int life, int spread, boolean active) {
        for (int i = 0; i < 5; ++i) {
            if (smokeLife[i] > 0) {
                smokeLife[i] -= dt;
            }
        }

        if (active) {
            if (smokeTimer > 0) {
                smokeTimer -= dt;
            }

            if (smokeTimer <= 0) {
                smokeLife[smokeIndex] = life;
                smokeMax[smokeIndex] = life;
                smokeTimer = Tuning.smokeInterval;
                smokeX[smokeIndex] = this.screenX + Engine.randomRange(-spread, spread + 1);
                smokeY[smokeIndex] = this.screenY;
                smokeIndex = (smokeIndex + 1) % 5;
            }

        }
    }

    private void drawExhaust(int spawnSmoke, int offsetY) {
        byte[] data = exhaustPattern[lean + 5];
        if (data != null) {
            int xCount = data.length;
            int i = 0;

            // each entry is three bytes: x offset, y offset, effect flags
            while (i < xCount) {
                byte x1 = data[i++];
                int y1 = data[i++] + offsetY;
                int type = data[i++] & spawnSmoke;
                if (Game.debugView == 1 && this.nitroState != 0) {
                    if (x1 > 0) {
                        Game.layers[5].flip = 1;
                    } else {
                        Game.layers[5].flip = 0;
                    }

                    Game.layers[5].setPosition(this.screenX + x1, this.screenY + y1);
                    Game.layers[5].paint();
                }

                if ((type & 1) != 0 && !Game.replayMode) {
                    int carPosition = this.lateral * 10 / Game.lookAhead;
                    int terrainIndex = Game.segmentColorA[this.segment];

                    for (int puffIndex = 0; puffIndex < 5; ++puffIndex) {
                        if (smokeLife[puffIndex] > 0) {
                            if (carPosition < -Game.segmentLimit[this.segment] || carPosition > Game.segmentLimit[this.segment]) {
                                terrainIndex = Game.segmentColorB[this.segment];
                            }

                            if (this.offRoadState != 0) {
                                terrainIndex = Game.markerData[Game.objectFlags[this.segment] * 4 + 3];
                            }

                            if (this.offRoadState != 0 || Game.debugView != 1) {
                                int maxScale = Tuning.smokeMaxScale;
                                int minScale = Tuning.smokeMinScale;
                                int frame = Tuning.terrainStyles[terrainIndex][2];
                                int life = smokeMax[puffIndex] - smokeLife[puffIndex];
                                int scale = Engine.toFixed(life) / smokeMax[puffIndex];
                                maxScale = minScale + Engine.fromFixed((maxScale - minScale) * scale * Engine.fromFixed(Engine.fixedOne + Math.abs(Engine.sin(this.targetOffset - Game.driftOffset)) * 3));
                                int spriteHeight = Tuning.smokeRise;
                                int driftSign = Tuning.smokeHeight;
                                int projectedHeight = Engine.mulFixed(scale, scale - spriteHeight);
                                projectedHeight = Engine.divFixed(projectedHeight, Engine.fixedOne);
                                projectedHeight = Engine.mulFixed(projectedHeight, driftSign);
                                projectedHeight *= -1;
                                projectedHeight = Engine.fromFixed(projectedHeight);
                                int shear = projectedHeight * Engine.sin(Game.cameraAngle) / Engine.cos(Game.cameraAngle);
                                Game.drawTile(frame, maxScale, smokeX[puffIndex] + x1 + shear, smokeY[puffIndex] + y1 + projectedHeight, 0);
                            }

                            if (terrainIndex == 0) {
                                Game.spawnEffect(5);
                            } else if (terrainIndex == 1) {
                                Game.spawnEffect(7);
                            }
                        }
                    }
                }

                if ((type & 2) != 0) {
                    int trailAngle = Game.cameraAngle - this.lateralOffset / 3;
                    int trailStretch = 50 * Engine.sin(trailAngle) / Engine.cos(trailAngle);
                    int trailBase = x1 >> 1;
                    int trailLength = trailStretch + trailBase;
                    int carPosition = this.lateral * 10 / (Game.lookAhead + Game.lastTick);
                    int terrainIndex = Game.segmentColorA[this.segment];
                    if (carPosition < -Game.segmentLimit[this.segment] || carPosition > Game.segmentLimit[this.segment]) {
                        terrainIndex = Game.segmentColorB[this.segment];
                    }

                    Engine.graphics.setColor(Tuning.terrainStyles[terrainIndex][0]);
                    int anchorX = this.screenX + x1;
                    int anchorY = this.screenY + y1;
                    if (lean != -5 || i >= 7) {
                        if (lean != 5 || i <= 7) {
                            int startLeft = -(this.carModel == 11 ? 2 : 4);
                            int startRight = this.carModel == 11 ? 2 : 4;
                            int ty = 70;

                            for (int offset = startLeft; offset < startRight; ++offset) {
                                Engine.graphics.drawLine(anchorX + offset, anchorY, anchorX + offset + trailLength, anchorY + ty);
                            }

                            Engine.graphics.setColor(Tuning.terrainStyles[terrainIndex][1]);
                            Engine.graphics.drawLine(anchorX - startRight, anchorY, anchorX - startRight + trailLength, anchorY + ty);
                            Engine.graphics.drawLine(anchorX + startRight, anchorY, anchorX + startRight + trailLength, anchorY + ty);
                        }
                    }
                }
            }

            Game.drawEffects();
        }
    }

    private int computeDecel() {
        int carPosition = this.lateral * 10 / Game.lookAhead;
        byte terrainIndex = Game.segmentColorA[this.segment];
        if (carPosition < -Game.segmentLimit[this.segment] || carPosition > Game.segmentLimit[this.segment]) {
            terrainIndex = Game.segmentColorB[this.segment];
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

        int baseDecel = this.baseSpeed * (this.speedLimits[this.speedLimits.length - 1] - this.speed / 3) / this.speedLimits[this.speedLimits.length - 1];
        baseDecel = baseDecel * (100 - terrainPenalty) / 100;
        return baseDecel;
    }

    private int computeAccel() {
        int carPosition = this.lateral * 10 / Game.lookAhead;
        byte terrainIndex = Game.segmentColorA[this.segment];
        if (carPosition < -Game.segmentLimit[this.segment] || carPosition > Game.segmentLimit[this.segment]) {
            terrainIndex = Game.segmentColorB[this.segment];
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

        int slope = Engine.slopeValue(Game.cosTable[this.segment]);
        int result = this.baseGrip * (100 - terrainPenalty) / 100;
        result = result * (100 + slope * 4) / 100;
        if (Engine.keyStates[7] > 0 || Engine.keyStates[9] > 0) {
            result >>= 2;
        }

        return result;
    }

    private int computeTargetSpeed() {
        int carPosition = this.lateral * 10 / Game.lookAhead;
        byte terrainIndex = Game.segmentColorA[this.segment];
        if (carPosition < -Game.segmentLimit[this.segment] || carPosition > Game.segmentLimit[this.segment]) {
            terrainIndex = Game.segmentColorB[this.segment];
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

        int limit = Game.sectionPoints[this.segment][1];
        if (this.entityType == 0) {
            if (Game.boostLevel != 0) {
                limit = this.topSpeed;
            } else {
                limit = Game.sectionPoints[this.segment][1];
            }
        }

        int result = this.throttle > 0 ? this.topSpeed : 0;
        result = result * (100 - terrainPenalty) / 100;
        int slope = Game.cosTable[this.segment] * 4;
        int slopePercent = 100 - Engine.slopeValue(slope);
        result = result * slopePercent / 100;
        result = Engine.min(result, limit);
        return result;
    }

    private int computeGrip(int dt) {
        int carPosition = this.lateral * 10 / Game.lookAhead;
        byte terrainIndex = Game.segmentColorA[this.segment];
        if (carPosition < -Game.segmentLimit[this.segment] || carPosition > Game.segmentLimit[this.segment]) {
            terrainIndex = Game.segmentColorB[this.segment];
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

        return Engine.mulFixed(this.engine * (100 - terrainPenalty) / 100 << 1, dt) >> 1;
    }

    final int distanceTo(Racer other) {
        if (this.firstLapPending) {
            return other.firstLapPending
                    ? wrappedDistance(this.segment, this.progress, other.segment, other.progress)
                    : trackDistance(this.lap, 0, 0, other.lap, other.segment, other.progress);
        }
        return trackDistance(this.lap, this.segment, this.progress, other.lap, other.segment, other.progress);
    }

    private static int trackDistance(int i1, int s1, int p1, int i2, int s2, int p2) {
        int p = (1024 * (i1 * Game.segmentCount + s1 - (i2 * Game.segmentCount + s2))) + (p1 - p2);
        return p;
    }

    // signed distance along the track, taking the shorter way around the lap
    private static int wrappedDistance(int s1, int p1, int s2, int p2) {
        int dist = s1 - s2;
        if (dist > 0) {
            dist = Math.abs(dist - 0 - Game.segmentCount);
        } else {
            dist = Math.abs(dist + 0 + Game.segmentCount);
        }

        dist = Math.min(dist, Math.abs(s1 - s2));
        if (s1 - s2 < 0) {
            dist *= -1;
        }

        int p = 1024 * dist + p1;
        p -= 0;
        p -= p2;
        return p;
    }

    private void moveAlong(int distance) {
        if (Game.sinTable[this.segment] != 0) {
            int maxDiff = Engine.abs(Game.sinTable[this.segment]);
            int newDiff = Engine.toFixed((1024 - distance) * maxDiff) / 1024;
            int delta = Engine.fromFixed(newDiff);
            if (delta != maxDiff) {
                maxDiff -= delta;
            }

            delta = Engine.fromFixed(Engine.toFixed(Tuning.steerFactor * distance) / maxDiff);

            int reach = delta + (Game.sinTable[this.segment] > 0 ? this.lateral : -this.lateral);
            if (reach != 0) {
                distance = Engine.fromFixed(delta * (Engine.toFixed(Tuning.steerFactor * distance) / reach) / Tuning.steerFactor);
            }
        }

        //Player only:
        if (this.entityType == 0) {
            if (this.offRoadState != 2) {
                int curveFactor = Engine.toFixed(Tuning.curveFactors[Game.boostLevel]) / 100;
                int off = distance;
                int newDiff = Engine.fromFixed(off * Game.sinTable[this.segment] / 1024 * curveFactor);
                if (this.progress + off < 1024) {
                    this.lateralOffset += newDiff;
                    this.targetOffset += newDiff;
                    Game.driftOffset += newDiff;
                } else {
                    int remaining = off;
                    off = 1024 - this.progress;
                    newDiff = Engine.fromFixed(off * Game.sinTable[this.segment] / 1024 * curveFactor);
                    this.lateralOffset += newDiff;
                    this.targetOffset += newDiff;
                    Game.driftOffset += newDiff;
                    int segment = this.segment;
                    remaining -= off;

                    while (remaining > 1024) {
                        ++segment;
                        if (segment == Game.segmentCount) {
                            segment = 0;
                        }

                        newDiff = Engine.fromFixed(Game.sinTable[segment] * curveFactor);
                        this.lateralOffset += newDiff;
                        this.targetOffset += newDiff;
                        Game.driftOffset += newDiff;
                        remaining -= 1024;
                    }

                    if (remaining > 0) {
                        ++segment;
                        if (segment == Game.segmentCount) {
                            segment = 0;
                        }

                        off = remaining;
                        newDiff = Engine.fromFixed(off * Game.sinTable[segment] / 1024 * curveFactor);
                        this.lateralOffset += newDiff;
                        this.targetOffset += newDiff;
                        Game.driftOffset += newDiff;
                    }
                }

                int maxOffset = Tuning.maxOffset;
                int maxDrift = Tuning.maxDrift;
                if (this.lateralOffset > maxOffset) {
                    this.lateralOffset = maxOffset;
                } else if (this.lateralOffset < -maxOffset) {
                    this.lateralOffset = -maxOffset;
                }

                if (this.targetOffset > maxOffset) {
                    this.targetOffset = maxOffset;
                } else if (this.targetOffset < -maxOffset) {
                    this.targetOffset = -maxOffset;
                }

                if (Game.driftOffset > maxDrift) {
                    Game.driftOffset = maxDrift;
                } else if (Game.driftOffset < -maxDrift) {
                    Game.driftOffset = -maxDrift;
                }
            }
        }

        this.progress += distance;

        while(this.progress >= 1024) {
            if (this.entityType == 0) {
                Game.heading += Game.sinTable[this.segment];
                Game.headingTotal += Game.cosTable[this.segment];
            }

            this.progress -= 1024;
            ++this.segment;
            if (this.segment == Game.segmentCount) {
                this.segment = 0;
                if (this.firstLapPending) {
                    this.firstLapPending = false;
                } else {
                    ++this.lap;
                }
            }

            if (this.entityType == 0) {
                if (this.offRoadState != 0) {
                    ++Game.lapStep;
                } else {
                    Game.lapStep = 0;
                }
            }
        }

        while(this.progress < 0) {
            if (this.entityType == 0) {
                Game.heading -= Game.sinTable[this.segment];
                Game.headingTotal -= Game.cosTable[this.segment];
            }

            this.progress += 1024;
            --this.segment;
            if (this.segment < 0) {
                this.segment = Game.segmentCount - 1;
                --this.lap;
            }
        }

    }

    private void applyPhysics(int dt) throws Exception {
        this.prevLateral = this.lateral;
        this.prevProgress = this.progress;
        this.prevSegment = this.segment;
        this.prevLap = this.lap;
        this.prevSpeed = this.speed;
        if (!this.inCollision) {
            int accel = this.computeAccel();
            int decel = this.computeDecel();
            if (this.entityType == 1) {
                accel = accel * this.speedMultiplier / 100;
            }

            if (this.entityType == 0 && this.throttle != 0) {
                decel = Engine.fromFixed(decel * (Engine.fixedOne - Engine.fromFixed(Tuning.fuelWeight * this.fuel)));
            }

            if (this.targetSpeed == 0) {
                this.speedDelta = -Engine.fromFixed(accel * dt);
                this.speed += this.speedDelta;
                if (this.speed < 0) {
                    this.speed = 0;
                }

                if ((Engine.keyStates[7] > 0 || Engine.keyStates[9] > 0) && this.speed - this.speedDelta >= Game.fixedToDegrees(60) && this.speed < Game.fixedToDegrees(60)) {
                    this.speed = Game.fixedToDegrees(60);
                }
            } else {
                if (this.targetSpeed < this.speed) {
                    this.speed -= Engine.fromFixed(accel * dt);
                    if (this.speed < this.targetSpeed) {
                        this.speed = this.targetSpeed;
                    }
                } else {
                    this.speedDelta = this.speed;
                    if (this.targetSpeed < this.speed) {
                        this.speed -= Engine.fromFixed(decel * dt);
                        if (this.speed < this.targetSpeed) {
                            this.speed = this.targetSpeed;
                        }
                    } else {
                        this.speed = Game.clampBetween(this.speed, this.targetSpeed, decel >> 3);
                    }
                }

                this.speedDelta = this.speed - this.speedDelta;
                this.speed += Engine.fromFixed(2000 * dt);
            }
        }

        int speed = this.speed;

        if (this.entityType == 0) {
            int currentOffset = this.lateralOffset;

            this.moveStep = Engine.mulFixed(speed, dt) / (10 * Engine.fixedOne / 1024);
            int steerAngle = Engine.sin(currentOffset);
            int steer = Engine.mulFixed(steerAngle, this.moveStep);
            steer = (steer << 2) / 14;

            this.lateral += steer;
            int angle = Engine.cos(currentOffset < 0 ? currentOffset + Engine.fullAngle : currentOffset);
            this.moveStep = Engine.fromFixed(angle * this.moveStep);
            this.moveAlong(this.moveStep);
        } else {
            int steerAngle;
            int offset;
            int angle;
            int carOffset;
            steerAngle = this.lateralOffset;
            this.moveStep = Engine.mulFixed(speed, dt) / (10 * Engine.fixedOne / 1024);
            carOffset = Engine.mulFixed(Engine.sin(steerAngle), this.moveStep);
            angle = 0;
            offset = Engine.fromFixed(Engine.cos(angle) * this.moveStep);
            this.lateral += carOffset;
            this.moveStep = offset;
            this.moveAlong(offset);
        }

        this.updateOffRoad();
    }

    private void updateOffRoad() {
        this.offRoadState = 0;
        int halfVehicleWidth = this.bounds[5 + lean];
        int halfVehicleWidth2 = this.bounds[5 - lean];
        int min = this.lateral - halfVehicleWidth;
        int max = this.lateral + halfVehicleWidth2;
        if (min < -Game.lookAhead) {
            this.side = 1;
            if (max < -Game.lookAhead) {
                this.offRoadState = 2;
            } else {
                this.offRoadState = 1;
            }
        }

        if (max > Game.lookAhead) {
            this.side = 2;
            if (min > Game.lookAhead) {
                this.offRoadState = 2;
            } else {
                this.offRoadState = 1;
            }
        }

    }

    private void updateCollisionTimer(int dt) throws Exception {
        if (this.collisionTimer > 0) {
            this.collisionTimer -= dt;
            if (this.collisionTimer <= 0) {
                this.inCollision = false;
            }
        }

    }

    private void updateSkid(int playerSpeed, int gap) {
        if (gap < 0) {
            this.skidBoost = 0;
            this.skidding = false;
        } else {
            int refSpeed;
            if (playerSpeed > Tuning.draftSpeed) {
                refSpeed = Engine.fixedOne;
            } else {
                refSpeed = Engine.divFixed(playerSpeed, Tuning.draftSpeed);
            }

            int slowGap = Engine.mulFixed(Engine.toFixed(2048), refSpeed);
            gap = Engine.toFixed(gap);
            if (gap < slowGap && this.speed > Tuning.draftMinSpeed) {
                this.skidBoost = Engine.mulFixed(Engine.mulFixed(Tuning.draftBoost, refSpeed), Engine.fixedOne - Engine.divFixed(gap, slowGap));
                this.skidding = true;
            } else {
                this.skidBoost = 0;
                this.skidding = false;
            }

        }
    }
}
