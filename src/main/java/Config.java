/**
 * Shared tuning tables and layout constants, kept as flat int arrays with fixed record widths and
 * as values converted through GameCanvas and GameRenderer scaling helpers. The converted values
 * are computed when the interface is first initialised, which calls into GameCanvas and
 * GameRenderer. Later fields read earlier ones, so declaration order matters. Several layout sizes
 * come from small static helpers that return fixed numbers.
 */
interface Config
{
        /**
         * Flat layout of nine records of nine ints each, 81 values in all.
         */
        public static final int[] trackTable={
    148, 188, 174, 2, 0, 0, 0, 44, 253, 154, 194, 180, 3, 6, 21, 0, 50, 637, 155, 195, 181, 5, 7, 2, 0, 36, 821,
    150, 190, 176, 1, 2, 7, 0, 58, 960, 156, 196, 182, 4, 8, 4, 0, 47, 261, 151, 191, 177, 6, 3, 18, 0, 46, 761,
    152, 192, 178, 7, 4, 3, 0, 47, 454, 153, 193, 179, 8, 5, 8, 0, 48, 814, 149, 189, 175, 0, 1, 1, 0, 47, 980
};

/**
 * Twelve records of six ints; the second field of every record is 0.
 */
public static final int[] carModelTable={
    0,0,12,13,34,35,  1,0,4,5,26,27,  2,0,14,15,36,37,
    3,0,10,11,32,33,  5,0,6,7,28,29,  6,0,8,9,30,31,
    6,0,20,21,42,43,  6,0,18,19,40,41,5,0,16,17,38,39,
    5,0,0,1,22,23,    5,0,2,3,24,25,   4,0,12,13,34,35
    
};
    
/**
 * Twenty-one records of nine ints. The second field climbs from 0 to 10, two records per value.
 */
public static final int[] driverTable={242,0,50,0,0,30,100,88,93,241,0,48,10,0,30,100,88,93,243,1,45,5,0,60,100,88,93,                      
244,1,43,5,0,60,100,85,93,245,2,25,8,0,60,100,85,95,246,2,29,3,0,60,100,85,95,
247,3,31,0,0,20,100,82,95,248,3,37,10,0,20,100,82,95,249,4,35,8,0,20,100,80,97,
250,4,30,10,0,20,100,80,97,251,5,25,6,0,20,100,78,97,252,5,27,6,0,10,100,76,97,
253,6,25,6,0,10,100,74,99,254,6,22,0,0,10,100,72,99,255,7,20,0,0,10,100,70,99,
256,7,18,8,0,10,100,70,99,257,8,12,6,0,40,100,68,99,258,8,8,10,0,40,100,66,100,
259,9,6,10,0,40,100,64,100,260,9,5,4,0,40,100,62,100,261,10,3,0,0,40,100,60,100,
262,10,1,0,0,40,100,60,100
 
};

    /**
     * The division runs before the shift, because >> binds more loosely than /.
     */
    public static final int maxTimer=Integer.MAX_VALUE/GameCanvas.worldUnit>>1;
    /**
     * Three records of thirteen ints, in the same flat style as driverTable.
     */
    public static final int[] playerCarTable={242,0,1,30,222,227,50,10,0,0,100,88
    ,100,241,1,0,31,221,226,48,15,0,0,100,88,100,265,11,2,32,225,230,45,8,10,10,65,84,100};
    
    public static final int[] rankPoints={10,8,6,5,4,3,2,1};
    public static final int[] percentages={80,85,95};
	public static final int baseLimit=GameCanvas.toFixed(80);
	public static final int smallMargin=GameCanvas.toFixed(5);
    
	/**
	 * Converting before dividing by 100 keeps a share of the converted value; 25/100 alone would
	 * truncate to 0 in int arithmetic.
	 */
	public static final int scoreFactor=GameCanvas.toFixed(25)/100;
        
public static int maxHealth=GameRenderer.kmhToFixed(70),healthRatio=GameCanvas.toFixed(20)/100;
public static final int startDelay=GameCanvas.toFixed(10);
public static final int spawnRate=GameCanvas.toFixedRate(9);
public static final int warmupTime=GameCanvas.toFixedRate(10);
public static final int cooldown=GameCanvas.toFixedRate(45);
public static final int reloadTime=GameCanvas.toFixedRate(10);
public static final int hitDelay=cooldown;

/**
 * Divides by twice speedDivisor; the shift doubles it before the division.
 */
public static final int maxCount=GameCanvas.toFixed(GameCanvas.speedBase)/(GameCanvas.speedDivisor<<1); 
/**
 * These layout sizes come from the helper methods at the end of the interface: 120, 160, 60, 80,
 * 240 and 320.
 */
public static final int panelWidth=initPanelWidth();
public static final int panelHeight=initPanelHeight();
public static final int smallPadding=initSmallPadding();
public static final int mediumPadding=initMediumPadding();
public static final int largePadding=initLargePadding();
public static final int bigPadding=initBigPadding();
/**
 * Half of largePadding, which is 240/2 = 120.
 */
public static final int halfLargePadding=0+(largePadding/2);

    public static final int timeLimit=GameRenderer.msToFixed(5000);                                
public static final int halfCanvasHeight=GameCanvas.viewUnit>>1; 
public static final int halfCanvasWidth=GameCanvas.viewUnit>>1; 
 
public static final int[] musicTracks={0,1,2,3,4};
/**
 * Follows the length of musicTracks, currently 5, so it changes with that array.
 */
public static final int musicTrackCount=musicTracks.length;
public static final int[] flashColors={37639,14733332,10820352,16488710};
public static final int barY=initBarY();
public static final int barHeight=initBarHeight();
public static final int lightsSlideTime=GameRenderer.msToFixed(1000);
public static final int introSweepTime=GameRenderer.msToFixed(8000);
public static final int tinyDelay=GameRenderer.msToFixed(800);
public static final int[][] terrainColors={{10649185,12226669,55},{3685657,5330215,57},{5263440,4210752,54}};
public static final int[] stageParticleLimits={10,15,20};
public static final int buttonWidth=initButtonWidth();
public static final int buttonHeight=initButtonHeight();
/**
 * Must stay above rowOffsets, which reads it during the same static initialisation.
 */
public static final int slotPitch=initSlotPitch();
/**
 * The second offset is two thirds of slotPitch under integer division: 17*2/3 = 34/3 = 11.
 */
public static final int[] rowOffsets={0,slotPitch*2/3};
public static final int[] stageRowCounts={3,4,5};
/**
 * Each stage row count times 14, giving 42, 56 and 70.
 */
public static final int[] stageSlotCounts={stageRowCounts[0]*14,stageRowCounts[1]*14,stageRowCounts[2]*14};
public static final int[] laneCounts={5,4,3};
public static final int[] patternTable={1,0,1,0,1,0,1,0,1,0,1,0,1,0,3,3,3,2,2,0,
                                   1,0,1,2,2,3,3,3,5,5,5,4,3,2,1,0,
                                   2,3,4,5,5,5,7,6,6,5,4,3,1,3,4,5,
                                   6,6,7,7,8,8,7,6,5,4,2,2,4,5,6,7,
                                   8,8,9,8,7,6,5,3,2,2,3,5,6,7,8,9,
                                   9,9,8,7,6,4,1,4,6,7,8,9,9,9};
    
public static final int halfScreenWidth=GameRenderer.screenWidth>>1;
public static final int[] sequenceKeys={7,9,3,4,13,15};
/**
 * Seven records of four ints; the third field is 0 in every record.
 */
public static final int[] keyMarkers = {
   58, 79, 0, 68,
   142, 79, 0, 70,
   58, 107, 0, 71,
   142, 107, 0, 73,
   58, 135, 0, 74,
   142, 135, 0, 76,
   101, 160, 0, 67
};

/**
 * Rows of six ints. The trailing comma after the last row is legal Java and adds no row.
 */
public static final int[][] moveTable={{0,2,2,0,0,0},{6,0,0,0,0,0},{8,0,0,0,0,0},{7,0,0,0,0,0},{9,0,0,0,0,0},{5,0,0,0,0,0},{1,0,0,0,0,0},
                                        {3,0,0,0,0,0},{1,0,-1,0,0,0},{2,0,-1,0,0,1},{2,1,1,0,0,0},{4,0,-1,0,0,0},{5,0,-1,0,0,0},
                                        {5,18,18,0,0,0},{6,0,-1,0,0,0},{10,0,-1,1,0,0},{10,0,-1,1,0,0},{7,0,-1,0,0,0},
                                        {11,0,-1,1,0,0},{11,0,-1,1,0,0},{8,0,-1,0,1,65542},{6,0,-1,0,1,0},{9,0,-1,0,1,65542},
                                        {7,0,-1,0,1,0},{5,0,-1,0,1,0},{2,0,-1,0,1,2},{1,0,-1,0,1,0},{4,0,-1,0,1,0},
                                        {3,0,-1,0,0,0},{0,0,-1,0,1,4},{8,0,-1,0,0,3},{10,0,-1,1,0,5},{6,0,-1,0,1,0},
                                        {9,0,-1,0,0,3},{11,0,-1,1,0,5},{7,0,-1,0,1,0},{4,1,1,0,0,0},
                                        {3,11,11,0,0,0},{5,0,-1,0,0,5},};

/**
 * The two orders differ in length, seven and nine entries, so readers must use each row's own
 * length.
 */
public static final  int[][] patternSequences={{1,11,13,12,10,8,9},{1,2,3,4,5,6,7,8,9}};

/**
 * Fourteen layouts of eight slots each, where a slot holds one or two ints.
 */
public static final int[][][] movePatterns={
{{0},{7},{1},{2},{5},{4},{3},{6}},
{{0},{7},{1},{2},{5},{4},{3},{8,9}},
{{0},{36},{14,15},{2},{5},{4},{17,18},{10}},
{{0},{36},{16},{2},{12},{4},{19},{10}},
{{0},{36},{20},{2},{13},{4},{22},{10}},
{{0},{36},{2},{30,31},{13},{33,34},{4},{10}},
{{0},{36},{2},{31},{24},{34},{4},{10}},{{0},{36},{2},{32},{5},{35},{4},{10}},
{{0},{27,28},{2},{1},{5},{3},{4},{25,26}},
{{29},{37},{1},{2},{5},{4},{3},{6}},{{0},{36},{1},{2},{24},{4},{3},{10}},
{{0},{36},{14,16},{2},{5},{4},{17,19},{10}},{{0},{36},{21},{2},{13},{4},{23},{10}},{{0},{36},{16},{2},{38},{4},{19},{10}}
};

    public static final int slopeAwardSpeed=GameRenderer.kmhToFixed(200);
public static final int longTimer=GameRenderer.msToFixed(10000);
/**
 * Reuses timeLimit, which is declared above, so both always hold the same value.
 */
public static final int energyMax=timeLimit;
/**
 * viewUnit plus a quarter of itself, or 1.25 times viewUnit after truncation.
 */
public static final int steadyCameraDelta=GameCanvas.viewUnit+(GameCanvas.viewUnit>>2);
    public static final int scoreLimitA=GameCanvas.toFixedDistance(1980416);
    public static final int scoreLimitB=GameCanvas.toFixedDistance(2304000);
    public static final int scoreLimitC=GameCanvas.toFixedDistance(921600);
    public static final int scoreLimitD=GameCanvas.toFixedDistance(793600);
/**
 * A quarter of viewUnit up from worldUnit.
 */
public static final int footerY=GameCanvas.worldUnit-(GameCanvas.viewUnit>>2);
public static final int fontSize=initFontSize();
public static final int[]wearColors={65280,16773120,16759296,16740864,16711680};
public static final int[][] wearRects={{1,9,5,8},{21,9,5,8},{1,42,5,8},{21,42,5,8}};
public static final int[][] wearRectsCar11={{1,3,2,7},{21,3,2,7},{1,33,2,7},{21,33,2,7}};
public static final int screenRight=GameRenderer.screenWidth;
public static final int rightX=GameRenderer.screenWidth;
/**
 * Offsets counted up from the bottom edge of GameRenderer's screen.
 */
public static final int topY=GameRenderer.screenHeight-120;
public static final int middleY=GameRenderer.screenHeight-90;
public static final int centerX=GameRenderer.screenWidth>>1;
public static final int bottomY=GameRenderer.screenHeight;
public static final int  quarterHeight=GameCanvas.worldUnit>>2;   
    public static final int shortTimer=GameCanvas.toFixed(2000);
    public static final int mediumTimer=GameCanvas.toFixed(19000);
    public static final int longTimerB=GameCanvas.toFixed(18000);
    public static final int slowRate         = GameRenderer.msToFixed(3000);
    public static final int stepSize         = GameRenderer.msToFixed(5);
    public static final int gridWidth      = GameRenderer.msToFixed(320);
    public static final int wideDelay         = GameRenderer.msToFixed(2000);
    public static final int comboDelay        = initComboDelay();
    public static final int fastDelay      = GameRenderer.msToFixed(400);
    public static final int mediumDelayB     = GameRenderer.msToFixed(800);
    public static final int tickRate         = GameRenderer.msToFixed(100);
    public static final int frameRate         = GameRenderer.msToFixed(100);
    public static final int waveDelay         = GameRenderer.msToFixed(750);
    public static final int minorDelay        = GameCanvas.toFixed(50);
    /**
     * Dividing before multiplying drops the remainder: a worldUnit of 1050 gives 10*70 = 700
     * rather than 735.
     */
    public static final int seventyPercentWidth = (GameCanvas.worldUnit / 100) * 70;
    public static final int halfWidth       = GameCanvas.worldUnit>>1;
    /**
     * Equals worldUnit whenever doubling it fits in an int.
     */
    public static final int fullWidth        = (GameCanvas.worldUnit * 2) >> 1;
    public static final int sliderWidth      = GameRenderer.kmhToFixed(120);
    public static final int sliderHeight      = GameRenderer.kmhToFixed(40);
    public static final int iconSize        = GameRenderer.msToFixed(70);
    public static final int barWidth         = GameRenderer.kmhToFixed(60);
    public static final int[] wearRates    = {6, 4, 2};
    public static final int[] fuelRates={4,3,3,3,2,2};
/**
 * Same convert-then-divide pattern as scoreFactor, here for five percent.
 */
public static final int percentStep=GameCanvas.toFixed(5)/100;

/**
 * Driving-mode names (mode 0 full assist, 1 normal, 2 expert) for the car select and stats screens;
 * the ids after the mode label 15, the same as ScreenLayout.smallIconIds.
 */
public static final int[] modeTextIds={16,17,18};
/**
 * Help topics: titles and bodies side by side. The titles are ScreenLayout.shortcutIconIds (controls,
 * racing, then the car setup, single race, championship and statistics menu names); the bodies are
 * the free menu ids just before the first title.
 */
public static final int[] helpTitles={27,28,184,119,120,121};
public static final int[] helpTexts={21,22,23,24,25,26};
/**
 * Credit lines drawn as section headers: the lines after the fixed ones that come from the
 * current language pack rather than from the names pack.
 */
public static final int[] creditSectionStarts={7,10,12,14,16,22,26,29,31,33,35,37,39,41,62,64};
/**
 * Same wrap width as the credits and help text.
 */
public static final int wrapWidth=218;
/**
 * Pause menu row pitch; seven rows of 15 fit the 112-pixel panel body.
 */
public static final int menuLineHeight=15;
public static final int lightDuration=GameRenderer.msToFixed(800);
public static final int finishDelay=GameRenderer.msToFixed(3000);
public static final int bonusDuration=GameRenderer.msToFixed(5000);
public static final int eventCooldown=GameRenderer.msToFixed(3000);
public static final int introTime=GameRenderer.msToFixed(2000);
/**
 * Start revs: the gauge full scale, the level the revs ease to while the lights run, and the level
 * that marks the gauge for redraw. They are in time units, because the revs climb by three times
 * the frame step.
 */
public static final int revsScale=GameRenderer.msToFixed(3000);
public static final int revsTarget=GameRenderer.msToFixed(2400);
public static final int revsThreshold=GameRenderer.msToFixed(1800);
public static final int tireLimit=0;
/**
 * Camera targets while braking and accelerating; the steady values are 512 and 200. The braking
 * zoom uses the same 4352 factor as the braking horizon.
 */
public static final int brakeCameraDistance=480;
public static final int accelCameraDistance=560;
public static final int brakeCameraX=216;
public static final int accelCameraX=184;
public static final int brakeZoom=4352;
public static final int carCursorX=135;
public static final int trackCursorX=135;
/**
 * Width of the car text, which starts at x 119.
 */
public static final int textWidth=115;
/**
 * Centre x of the track map wireframe, as on the championship hub.
 */
public static final int mapCenterX=180;
public static final int lineCenterY=150;
public static final int marginX=40;
public static final int marginY=40;
public static final int[] stageRowSpacing={6,4,2};
/**
 * Marker value for the two segments before a curve.
 */
public static final int curveSign=1;
/**
 * Pit stop camera: entry turn and exit heading (angles, 4096 a turn), then the view angle during
 * and after the sequence.
 */
public static final int pitEntryAngle=341;
public static final int pitExitAngle=228;
public static final int viewAngleStart=0;
public static final int viewAngleEnd=-228;
/**
 * Racer handling. Angles are 4096 a turn: 341 is 30 degrees, 683 is 60 degrees.
 */
public static final int maxSteer=341;
public static final int maxOffset=683;
public static final int maxDrift=683;
public static final int leanRange=683;
public static final int steerFactor=652;
public static final int collisionStun=GameRenderer.msToFixed(600);
public static final int collisionGrace=GameRenderer.msToFixed(500);
public static final int crashAnimTime=GameRenderer.msToFixed(500);
public static final int effectTime=GameRenderer.msToFixed(500);
public static final int boostTime=GameRenderer.msToFixed(800);
public static final int smokeWindow=GameRenderer.msToFixed(300);
public static final int smokeLifetime=GameRenderer.msToFixed(700);
public static final int smokeInterval=GameRenderer.msToFixed(150);
public static final int skidFrameTime=GameRenderer.msToFixed(80);
public static final int shakeInterval=GameRenderer.msToFixed(400);
public static final int smokeMinScale=GameCanvas.toFixed(50)/100;
public static final int smokeMaxScale=GameCanvas.toFixed(150)/100;
public static final int smokeRise=GameCanvas.toFixed(25)/100;
public static final int smokeHeight=GameCanvas.toFixed(20);
public static final int detailScale=GameCanvas.toFixed(50)/100;
/**
 * Grip distance: base, step per setup option and the rain penalty; baseDist stays above
 * 2*distStep+distPenalty so the divisor never reaches 0.
 */
public static final int baseDist=GameCanvas.toFixed(40);
public static final int distStep=GameCanvas.toFixed(5);
public static final int distPenalty=GameCanvas.toFixed(8);
public static final int handicapStep=GameCanvas.toFixed(5)/100;
public static final int fuelWeight=GameCanvas.toFixed(20)/100;
public static final int wearFactor=GameCanvas.toFixed(30)/100;
public static final int lowFuel=GameCanvas.toFixed(25)/100;
public static final int lowWear=GameCanvas.toFixed(25)/100;
public static final int draftSpeed=GameRenderer.kmhToFixed(200);
public static final int draftMinSpeed=GameRenderer.kmhToFixed(80);
public static final int draftBoost=GameRenderer.kmhToFixed(15);
/**
 * Lateral of the AI pit lane, outside the road edge.
 */
public static final int pitLateral=640;

/**
 * Interface fields initialise in textual order, so each of these helpers runs when its field above
 * is reached.
 */
static int initPanelWidth()
{return 120;}
    
static int initPanelHeight()
{return 160;}

static int initSmallPadding()
{return 60;}
    
static int initMediumPadding()
{return 80;}
    
static int initLargePadding()
{return 240;}
    
static int initBigPadding()
{return 320;}
    
static int initBarY()
{return 120;}
    
static int initBarHeight()
{return 170;}
    
static int initButtonWidth()
{return 80;}

static int initButtonHeight()
{return 80;}

static int initSlotPitch()
{return 17;}
    
static int initFontSize()
{return 14;}
    
/**
 * Returns GameRenderer.msToFixed(300) on every call, whatever the local tables hold.
 */
static int initComboDelay()
{
    final int[] steps=new int[]{4,3,2,1,0,0,1,2,3,4};
    final int[] counts=new int[]{2,2,1};
    final int[][] delays=new int[][]{
    {GameRenderer.msToFixed(400), GameRenderer.msToFixed(300), GameRenderer.msToFixed(200)},
    {GameRenderer.msToFixed(600), GameRenderer.msToFixed(450), GameRenderer.msToFixed(300)},
    {GameRenderer.msToFixed(600), GameRenderer.msToFixed(450), GameRenderer.msToFixed(300)},
    {GameRenderer.msToFixed(800), GameRenderer.msToFixed(600), GameRenderer.msToFixed(400)},
    {GameRenderer.msToFixed(200), GameRenderer.msToFixed(150), GameRenderer.msToFixed(100)}};
    return GameRenderer.msToFixed(300);
}
}
