// Shared screen layout values, derived from the screen size.
interface ScreenLayout {
    int bossBarX = GameRenderer.screenWidth >> 1;
    int bandHeight = GameRenderer.screenHeight / 16;
    int center_content = GameRenderer.screenWidth >> 1;
    int hudRowY = 55 * GameRenderer.screenHeight / 320 + 77;
    int hudLevelX = 16 * GameRenderer.screenWidth / 240;
    int fullWidth = GameRenderer.screenWidth;
    int hudLevelY = 55 * GameRenderer.screenHeight / 320;
    int centerX = GameRenderer.screenWidth >> 1;
    int[] tipTextIds = {269, 270, 271, 272, 273, 274};
    int panelCenterX = GameRenderer.screenWidth >> 1;
    int bottomY = GameRenderer.screenHeight - 10;
    int leftSoftKey = initLeftSoftKey();
    int halfWidth = GameRenderer.screenWidth / 2;
    int bossBarFillX = GameCanvas.scaleSize(127);
    int midX = GameRenderer.screenWidth / 2;
    int bossBarFillY = GameCanvas.scaleSize(332);
    int defaultLineGap = GameCanvas.scaleSize(232);
    int effectRowY = GameCanvas.scaleSize(67);
    int affectRowY = defaultLineGap / 2;
    int affectRowX = GameRenderer.screenWidth - 119 - 8;
    int menuX = GameRenderer.screenWidth >> 1;
    int menuRowHeight = (GameCanvas.getRowHeight() << 1) / 3;
    int[] rewardIconIds = {24, 23, 26, 21, 22, 25};
    int[] progressTable = {8, 9, 11, 13, 15, 17, 18, 19, 20, 21, 23, 24, 25, 27, 28, 30, 32, 34, 36, 38, 40, 42, 43, 44, 45, 46,
            47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 63, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75,
            76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92};
    int[] mainMenuIds = {119, 120, 121, 122, 123, 124, 125};
    int[] extendedMainMenuIds = {119, 120, 121, 126, 122, 123, 124, 125};
    int[] courseMenuIds = {186, 184, 185};
    int[] displayOrder = {1, 6, 3, 4, 2, 7, 8};
    int[] shortcutIconIds = {27, 28, 184, 119, 120, 121};
    int[] optionsMenuIds = {6, 20, 14, 8, 19};
    int[] setupRowIds = initSetupRowIds();
    int[][] setupChoiceIds = {{201, 202, 203}, {210, 211, 212}, {207, 208, 209}, {204, 205, 206}};
    int[] smallIconIds = {16, 17, 18};
    int[] lapCountIds = {143, 144, 145};
    int[] soundChoiceIds = {3, 4};
    // Pause menu rows (race texts): resume, restart, sound, vibration, help, quit race, exit game
    int[] pauseMenuIds = displayOrder;
    // Highlight x of the language list, like the other list cursors
    int selectorX = 135;
    int choiceX = GameRenderer.screenWidth >> 1;
    int choiceSpacing = 17;
    // Main menu slide-in start offset
    int slideStart = 90;
    // Track map wireframe: depth offset, scale, and tilt (512 = 45 degrees, 4096 a turn)
    int mapDepthOffset = GameCanvas.toFixed(220);
    int mapScale = GameCanvas.toFixed(96);
    int mapTilt = 512;
    // Equal sizes, so the map vertex ratio is one and the stored offsets are used as they are
    int halfHeight = GameRenderer.screenHeight >> 1;
    int labelX = GameRenderer.screenHeight >> 1;

    static int initLeftSoftKey() {
        return 18;
    }

    static int[] initSetupRowIds() {
        int[] itemIconYs = {10, 11};
        return new int[]{198, 200, 197};
    }
}
