package app.render;

/**
 * GameState - Runtime game-state data used by game logic.
 */
public final class GameState {
    public int turn;
    public int year;
    public int month;
    public int day;
    public int phase;
    public int gameMode;
    public int difficulty;
    public byte scene;
    public int playerForce;
    public byte subScene;
    public int enemyForce;
    public byte nextScene;
    public int selectedCity;
    public byte inputMode;
    public int selectedIndex;
    public byte cursorMode;
    public int targetCity;
    public int cursorX;
    public UnitData activeUnit;
    public int cursorY;
    public UnitData targetUnit;
    public short originTile;
    public short destTile;
    public byte speedSetting;
    public short hoverTile;
    public short selectedTile;
    public byte soundSetting;
    public byte musicSetting;
    public byte displaySetting;
    public int cameraX;
    public int cameraY;
    public int scrollX;
    public boolean paused;
    public int scrollY;
    public int mapWidth;
    public int mapHeight;
    public byte language;
    public int menuIndex;
    public byte saveSlot;
    public int menuCount;
    public byte chapter;
    public int menuScroll;
    public int frameCount;
    public short attackerId;
    public byte weather;
    public short defenderId;
    public int tick;
    public byte season;
    public int timer;
    public short skillId;
    public byte terrain;
    public short itemId;
    public int waitTimer;
    public int messageId;
    public byte formation;
    public int messageTimer;
    public int eventId;
    public int eventStep;
    public int battleId;
    public int battleTurn;
    public int battleTimer;
    public int winner;
    public int loser;
    public int gold;
    public byte tactic;
    public int food;
    public byte commandType;
    public int troops;
    public boolean autoBattle;
    public int score;
    public boolean fastForward;
    public int stage;
    public int stageCount;
    public int screenWidth;
    public int screenHeight;
    public int dialogId;
    public int dialogLine;
    public int effectId;
    public int effectTimer;
    public int shakeTimer;
    /**
     * 99 record rows of 4 ints each; indexes 0..98 and 0..3 are the only valid ones.
     */
    public int records[][] = new int[99][4];
    /**
     * The per-force arrays all have 8 slots, so a force index must stay within 0..7 for each of
     * them.
     */
    public int forceGold[] = new int[8];
    public int forceFood[] = new int[8];
    public int forceTroops[] = new int[8];
    public int forceCities[] = new int[8];
    /**
     * Fixed buffer sizes: 4 key states, 32 name bytes, 40 unit order slots, 16 header ints;
     * writing past them throws.
     */
    public byte keyStates[] = new byte[4];
    public byte nameBuffer[] = new byte[32];
    public int unitOrder[] = new int[40];
    public int forceScores[] = new int[8];
    public int saveHeader[] = new int[16];
}
