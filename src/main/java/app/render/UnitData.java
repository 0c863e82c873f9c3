package app.render;

/**
 * UnitData - Unit state data.
 */
public final class UnitData {
    public short health;
    public int experience;
    public int gold;
    public int food;
    public int team;
    public AnimFrame animFrame;
    public short maxHealth;
    public short soldiers;
    public short maxSoldiers;
    public short attack;
    public short defense;
    public short intellect;
    public byte side;
    public byte kind;
    public byte facing;
    public byte stance;
    public byte status;
    public int formation;
    public int order;
    public byte markers[] = new byte[2];
    public short strength;
    public short leadership;
    public short politics;
    public short charm;
    public short morale;
    public short loyalty;
    public short level;
    public short rank;
    public short skillPoints;
    public short unitId;
    public short portrait;
    public short ownerId;
    public short cityId;
    public short classId;
    public short weaponId;
    public short armorId;
    public byte weaponType;
    public int posX;
    public int posY;
    public int targetX;
    public int targetY;
    public int deathTimer;
    public int speedX;
    public int flashTimer;
    public int speedY;
    public int statusTimer;
    public int direction;
    public int buffTimer;
    public int state;
    public int debuffTimer;
    public int action;
    public int skillTimer;
    public int frame;
    public int waitTimer;
    public int frameTimer;
    public int moveTimer;
    public int animation;
    public int stunTimer;
    public int actionTimer;
    public int hitCount;
    public int cooldown;
    public int comboCount;
    public int attackTimer;
    public int chargeTimer;
    public int hitTimer;
    public int guardTimer;
    public byte layer;
    public int shieldTimer;
    public byte visible;
    public int regenTimer;
    public byte alive;
    public short mountId;
    public byte selected;
    public short itemId;
    public byte controlled;
    public int damage;
    public short skillId;
    public int killCount;
    /**
     * Three skill slots; skillData rows start as null and must be assigned before use.
     */
    public byte skillData[][] = new byte[3][];
    /**
     * skillLevels and skillTimers are parallel to skillData, indexed 0..2.
     */
    public byte skillLevels[] = new byte[3];
    public int skillTimers[] = new int[3];
}
