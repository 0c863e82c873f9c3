package app.render;

import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;
import app.engine.ImageTexture;
import app.engine.LanguageSelector;
import app.engine.SpriteRenderer;
import app.engine.TextRenderer;
import app.system.Clock;

public final class GameConfig implements GLSurfaceView.Renderer
{
    public static int frameCounter;
    public static LanguageSelector displayState = new LanguageSelector();
    public static SpriteRenderer canvas = new SpriteRenderer();
    public static ResourceManager resources;
    public static Camera camera;
    public static ParticleSystem particles;
    public static BattleState battleState;
    public static int screenMode;
    public Screen scene;
    public TextRenderer font;
    public TextRenderer iconTexture;
    public int hudVisible;
    public String statusText;
    public int scrollX;
    public int scrollY;
    public boolean paused = false;
    public boolean soundOn = true;
    public boolean dirty = false;
    public boolean dirty2 = false;
    public boolean locked = false;
    public int speed = 1;
    public boolean dirty3 = false;
    public final int maxSprites;
    public ColorFilter[] colorFilters;
    public String playerName;
    public String label;
    public boolean visible;
    public byte mode;
    public int centerX;
    public int centerY;
    public boolean animating;
    public float[] matrix;
    public final int[] colorTable;
    public final int[] animIndex;
    public int bannerOffset;
    public boolean compact;
    public boolean shaking;
    public int effectFlags;
    public final int[] yOffsets;
    public int ambientLevel;
    public int cursorMode;
    public int tapX;
    public int tapY;
    public Unit[] activeEntities;
    public byte[] saveBuffer;
    public int actionState;
    public int selectedOption;
    public int transitionTimer;
    public int transitionTarget;
    public boolean transitionFlag;
    public int bonus2;
    public String levelPath;
    public final int[] xOffsets;
    public final int[][] buttonOffsets;
    public int cell;
    public int combo;
    public int[] fxSlots;
    public int[] effectTypes;
    public int[] drawOrder;
    public boolean isPaused;
    public int chestCount;
    public int enemyHealth;
    public int[] coins;
    public int transitionFrame;
    public ParticleSystem dustParticles;
    public Unit focusUnit;
    public int transitionStep;

    /**
     * Draws the battle skill effect selected by effectTypes[battleState.effectIndex], then the
     * units, the overlay and the side notice banner. Each effect kind starts at phase 0, where it
     * sets phase 10 and a timer, and is drawn on every later call while phase stays 10.
     */
    public final void drawSkillEffects()
    {
        BattleState battle = battleState;
        Unit actor = battle.actor;
        // red flash overlay while flag 0x40 is set and no effect is running
        if((effectFlags & 0x40) != 0 && !battle.active) {
            SpriteRenderer canvas = GameConfig.canvas;
            int red = SpriteRenderer.color(200, 0, 0);
            // The alpha cycles over eight ticks: (ticks & 7) * 5 + 20 gives values from 20 to 55,
            // so the overlay pulses and never fully covers the scene.
            canvas.setAlpha((Clock.ticks & 7) * 5 + 20);
            canvas.fillRect(0, 0, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight, red);
            // Clearing the canvas flags keeps this overlay's blend state from leaking into the
            // effect and unit drawing that follows.
            canvas.flags = 0;
        }
        BattleState current = battleState;
        boolean active = current.active;
        // The left-edge banner column used when the language is neither 0 nor 4.
        int noticeX = 15;
        if(active) {
            int kind = effectTypes[current.effectIndex];
            if(kind == 1) {
                int phase = current.phase;
                if(phase != 0) {
                    if(phase == 10) {
                        int timer = current.timer;
                        // The effect emits on even timer values above 20. Starting from the timer
                        // of 40 set below, that gives bursts at 40, 38 down to 22, then the effect
                        // only updates and draws.
                        if((timer & 1) == 0 && timer > 20) {
                            GameConfig.particles.emit(0, -30, 8);
                            GameConfig.particles.setStep(2);
                            GameConfig.particles.setArea(0, SpriteRenderer.screenWidth + 180, -10, 10);
                            GameConfig.particles.setFrameRange(224, 226, false);
                            GameConfig.particles.setLifeRange(10, 20);
                            GameConfig.particles.setSpeedRange(50, 55);
                        }
                        GameConfig.particles.update();
                        int index = 0;
                        while(true) {
                            ParticleSystem system = GameConfig.particles;
                            if(index >= system.count) {
                                break;
                            }
                            ParticleSystem.Particle particle = system.particles[index];
                            if(particle.delay <= 0) {
                                ImageTexture image;
                                // Young particles are pinned in place by zeroing their velocity
                                // and use one image. From age 8 they keep the velocity the system
                                // gave them and switch to the second image.
                                if(particle.age < 8) {
                                    particle.vx = 0;
                                    particle.vz = 0;
                                    particle.vy = 0;
                                    image = ResourceManager.getImage(2132, true);
                                } else {
                                    image = ResourceManager.getImage(2131, true);
                                }
                                GameConfig.canvas.drawImage(image, particle.x, particle.y);
                            }
                            index++;
                        }
                        GameConfig.canvas.flags = 0;
                    }
                } else {
                    // Phase 0 only arms the effect. Nothing is drawn on this call, and the next
                    // call enters phase 10 with the timer at 40.
                    current.phase = 10;
                    current.timer = 40;
                }
            } else if(kind == 2) {
                int phase = current.phase;
                if(phase != 0) {
                    if(phase == 10) {
                        // A timer of 39 is the first phase-10 frame after arming at 40, so the
                        // five columns are emitted once. Each column sits 30 units apart, from -30
                        // to 90.
                        if(current.timer == 39) {
                            for(int column = 0; column < 5; column++) {
                                GameConfig.particles.emit(0, column * 30 - 30, 1);
                                GameConfig.particles.setStep(10);
                                GameConfig.particles.setArea(0, 1, -10, 10);
                                GameConfig.particles.setLifeRange(11, 11);
                            }
                        }
                        GameConfig.particles.update();
                        // sort particles by y so lower ones are drawn last
                        int[] keys = new int[GameConfig.particles.count];
                        int index = 0;
                        int count;
                        while(true) {
                            ParticleSystem system = GameConfig.particles;
                            count = system.count;
                            if(index >= count) {
                                break;
                            }
                            drawOrder[index] = index;
                            keys[index] = system.particles[index].y;
                            index++;
                        }
                        // After sorting, drawOrder lists particle indices by rising y, so
                        // particles lower on screen are drawn over higher ones.
                        sortByKey(drawOrder, keys, count);
                        SpriteRenderer canvas = GameConfig.canvas;
                        // Flag 0x20 together with the 2x scale stays on for every particle in this
                        // loop and is cleared once after it.
                        canvas.flags |= 0x20;
                        canvas.setScale(2.0F, 2.0F, 0.0F, 0.0F);
                        int drawIndex = 0;
                        while(true) {
                            ParticleSystem system = GameConfig.particles;
                            if(drawIndex >= system.count) {
                                break;
                            }
                            ParticleSystem.Particle particle = system.particles[drawOrder[drawIndex]];
                            if(particle.delay <= 0) {
                                // The image id steps by two for each remaining frame of life. With
                                // a lifetime of 11, age 0 gives 11 * 2 + 2166 = 2188 and age 11
                                // gives 2166, so the frames play backwards toward the base id.
                                int imageId = (particle.lifetime - particle.age) * 2 + 2166;
                                ImageTexture image = ResourceManager.getImage(imageId, true);
                                GameConfig.canvas.drawImage(image, particle.x + 0, particle.y + 0);
                            }
                            drawIndex++;
                        }
                        GameConfig.canvas.flags = 0;
                    }
                } else {
                    current.phase = 10;
                    current.timer = 40;
                }
            } else if(kind == 3) {
                int phase = current.phase;
                if(phase != 0) {
                    if(phase == 10) {
                        int timer = current.timer;
                        // This effect emits on even timer values above 30, from the starting timer
                        // of 50. It uses a wider spawn area and a longer life than kind 1.
                        if((timer & 1) == 0 && timer > 30) {
                            GameConfig.particles.emit(0, -30, 8);
                            GameConfig.particles.setStep(2);
                            GameConfig.particles.setArea(-60, SpriteRenderer.screenWidth + 280, -10, 10);
                            GameConfig.particles.setFrameRange(224, 226, false);
                            GameConfig.particles.setLifeRange(15, 25);
                            GameConfig.particles.setSpeedRange(60, 65);
                        }
                        GameConfig.particles.update();
                        int index = 0;
                        while(true) {
                            ParticleSystem system = GameConfig.particles;
                            if(index >= system.count) {
                                break;
                            }
                            ParticleSystem.Particle particle = system.particles[index];
                            if(particle.delay <= 0) {
                                int age = particle.age;
                                // Below age 13 the particle is held still and cycles through six
                                // images chosen by the battle timer. At exactly age 13 it shows a
                                // single frame. After that it moves freely on another six-image
                                // cycle, drawn without the -6/+43 offset.
                                if(age < 13) {
                                    particle.vx = 0;
                                    particle.vz = 0;
                                    particle.vy = 0;
                                    int imageId = battleState.timer % 6 + 2140;
                                    ImageTexture image = ResourceManager.getImage(imageId, true);
                                    GameConfig.canvas.drawImage(image, particle.x - 6 + 167, particle.y + 43 - 174);
                                } else if(age == 13) {
                                    particle.vx = 0;
                                    particle.vz = 0;
                                    particle.vy = 0;
                                    ImageTexture image = ResourceManager.getImage(2139, true);
                                    GameConfig.canvas.drawImage(image, particle.x - 6 + 167, particle.y + 43 - 174);
                                } else {
                                    int imageId = battleState.timer % 6 + 2133;
                                    ImageTexture image = ResourceManager.getImage(imageId, true);
                                    GameConfig.canvas.drawImage(image, particle.x + 167, particle.y - 174);
                                }
                            }
                            index++;
                        }
                        GameConfig.canvas.flags = 0;
                    }
                } else {
                    current.phase = 10;
                    current.timer = 50;
                }
            } else if(kind == 4) {
                int phase = current.phase;
                if(phase != 0) {
                    if(phase == 10) {
                        int counter = current.counter;
                        // While the counter is above 3, a dust burst is emitted on every other
                        // frame. The spawn x moves right as the counter falls. With a width of
                        // 800, a counter of 45 gives 40 * 0 = 0, and a counter of 5 gives 40 * 40
                        // = 1600 past camera.x.
                        if(counter > 3 && (frameCounter & 1) == 0) {
                            int offset = SpriteRenderer.screenWidth / 20 * (45 - counter);
                            dustParticles.emit(camera.x + offset, SpriteRenderer.screenHeight - 40, 5);
                            dustParticles.setStep(2);
                            dustParticles.setArea(0, 20, -80, 80);
                            dustParticles.setFrameRange(0, 40, true);
                            dustParticles.setLifeRange(12, 15);
                            dustParticles.launch();
                        }
                        dustParticles.update();
                        drawDust();
                        BattleState state = battleState;
                        // When the counter reaches zero, the shake ends and the timer and counter
                        // are cleared. Phase stays 10, so the dust keeps updating until something
                        // else changes the phase.
                        if(--state.counter <= 0) {
                            shaking = false;
                            state.timer = 0;
                            state.counter = 0;
                        }
                    }
                } else {
                    // On arming, the actor's state is set to 51 and two groups of six missiles are
                    // created. The first group spawns from half a screen width to the left, the
                    // second from a full width to the left.
                    setUnitState(current.actor, 51);
                    int row = 0;
                    while(row < 6) {
                        Missile missile = new Missile();
                        missile.owner = battleState.actor;
                        SpriteRef sprite = new SpriteRef();
                        missile.sprite = sprite;
                        sprite.type = 20;
                        sprite.category = 9;
                        int startX = -SpriteRenderer.screenWidth / 2;
                        missile.x = random(6) * 48 + startX;
                        // row is incremented before random(row), so the y spread grows from
                        // random(1) to random(6) across the group, giving the first missiles the
                        // narrowest vertical range.
                        row++;
                        missile.y = random(row) * 48 + 208;
                        missile.size = 288;
                        missile.angle = 0;
                        missile.scale = 4096;
                        missile.life = 40;
                        addMissile(missile);
                    }
                    int secondRow = 0;
                    while(secondRow < 6) {
                        Missile missile = new Missile();
                        missile.owner = battleState.actor;
                        SpriteRef sprite = new SpriteRef();
                        missile.sprite = sprite;
                        sprite.type = 20;
                        sprite.category = 9;
                        int startX = -SpriteRenderer.screenWidth;
                        missile.x = random(6) * 48 + startX;
                        secondRow++;
                        missile.y = random(secondRow) * 48 + 208;
                        missile.size = 288;
                        missile.angle = 0;
                        missile.scale = 4096;
                        missile.life = 40;
                        addMissile(missile);
                    }
                    BattleState state = battleState;
                    state.timer = 65;
                    state.counter = 45;
                    shaking = true;
                    state.phase = 10;
                }
            } else if(kind == 5) {
                int phase = current.phase;
                if(phase != 0) {
                    if(phase == 10) {
                        // The timer was armed at 30, so 29 is the first phase-10 frame and the
                        // 20-particle burst is emitted only once.
                        if(current.timer == 29) {
                            GameConfig.particles.emit(0, 0, 20);
                            GameConfig.particles.setStep(10);
                            GameConfig.particles.setArea(10, SpriteRenderer.screenWidth + 40, 80, SpriteRenderer.screenHeight + 100);
                            GameConfig.particles.setLifeRange(12, 12);
                        }
                        GameConfig.particles.update();
                        int[] keys = new int[GameConfig.particles.count];
                        int index = 0;
                        int count;
                        while(true) {
                            ParticleSystem system = GameConfig.particles;
                            count = system.count;
                            if(index >= count) {
                                break;
                            }
                            drawOrder[index] = index;
                            keys[index] = system.particles[index].y;
                            index++;
                        }
                        sortByKey(drawOrder, keys, count);
                        int drawIndex = 0;
                        while(true) {
                            ParticleSystem system = GameConfig.particles;
                            if(drawIndex >= system.count) {
                                break;
                            }
                            ParticleSystem.Particle particle = system.particles[drawOrder[drawIndex]];
                            if(particle.delay <= 0) {
                                // One image step per remaining life frame. With a lifetime of 12,
                                // the ids run from 2201 down to 2189.
                                int imageId = particle.lifetime - particle.age + 2189;
                                ImageTexture image = ResourceManager.getImage(imageId, true);
                                SpriteRenderer canvas = GameConfig.canvas;
                                canvas.flags |= 0x20;
                                // Scale and flag 0x20 are set for each particle around that
                                // particle's own position, then cleared right after its draw.
                                canvas.setScale(2.0F, 2.0F, particle.x, particle.y);
                                canvas.drawImage(image, particle.x - 39, particle.y - 239);
                                canvas.flags = 0;
                            }
                            drawIndex++;
                        }
                    }
                } else {
                    current.phase = 10;
                    current.timer = 30;
                }
            } else if(kind == 6) {
                int phase = current.phase;
                if(phase != 0) {
                    if(phase == 10) {
                        // The timer is armed at 50, so 49 emits the five columns once, spaced 20
                        // units apart from -20 to 60.
                        if(current.timer == 49) {
                            for(int column = 0; column < 5; column++) {
                                GameConfig.particles.emit(0, column * 20 - 20, 1);
                                GameConfig.particles.setArea(0, 1, -10, 10);
                                GameConfig.particles.setLifeRange(29, 29);
                            }
                        }
                        GameConfig.particles.update();
                        GameConfig.canvas.setScale(2.0F, 2.0F, 0.0F, 0.0F);
                        int index = 0;
                        int imageId = 0;
                        while(true) {
                            ParticleSystem system = GameConfig.particles;
                            if(index >= system.count) {
                                break;
                            }
                            ParticleSystem.Particle particle = system.particles[index];
                            if(particle.delay <= 0) {
                                imageId = particle.lifetime - particle.age + 2213;
                                ImageTexture image = ResourceManager.getImage(imageId, true);
                                GameConfig.canvas.drawImage(image, particle.x + 0, particle.y + 0);
                            }
                            index++;
                        }
                        GameConfig.canvas.flags = 0;
                        // Only the last computed imageId is released. If no particle was drawn
                        // this frame, the value is still 0.
                        ResourceManager.release(imageId);
                    }
                } else {
                    current.phase = 10;
                    current.timer = 50;
                }
            } else if(kind == 7) {
                int phase = current.phase;
                if(phase != 0) {
                    if(phase == 10) {
                        shaking = false;
                        int timer = current.timer;
                        // The screen shakes while the timer is between 2 and 9 inclusive.
                        if(timer < 10 && timer >= 2) {
                            shaking = true;
                        }
                    }
                } else {
                    // Damage is random(3) + 10. The third value of the skill's triple in
                    // SkillTable is passed along, indexed by (kind - 1) * 3 + 2, which for kind 7
                    // is entry 20.
                    damageUnit(current.actor, random(3) + 10, SkillTable.values[(effectTypes[battleState.effectIndex] - 1) * 3 + 2]);
                    battleState.phase = 10;
                }
            } else if(kind == 8) {
                int phase = current.phase;
                if(phase != 0) {
                    if(phase == 10) {
                        if(current.timer == 29) {
                            GameConfig.particles.emit(0, 0, 20);
                            GameConfig.particles.setStep(10);
                            GameConfig.particles.setArea(-10, SpriteRenderer.screenWidth + 20, 80, SpriteRenderer.screenHeight + 100);
                            GameConfig.particles.setLifeRange(10, 10);
                        }
                        GameConfig.particles.update();
                        int[] keys = new int[GameConfig.particles.count];
                        int index = 0;
                        int count;
                        while(true) {
                            ParticleSystem system = GameConfig.particles;
                            count = system.count;
                            if(index >= count) {
                                break;
                            }
                            drawOrder[index] = index;
                            keys[index] = system.particles[index].y;
                            index++;
                        }
                        sortByKey(drawOrder, keys, count);
                        int drawIndex = 0;
                        while(true) {
                            ParticleSystem system = GameConfig.particles;
                            if(drawIndex >= system.count) {
                                break;
                            }
                            ParticleSystem.Particle particle = system.particles[drawOrder[drawIndex]];
                            if(particle.delay <= 0) {
                                int imageId = particle.lifetime - particle.age + 2146;
                                ImageTexture image = ResourceManager.getImage(imageId, true);
                                SpriteRenderer canvas = GameConfig.canvas;
                                // Unlike kind 5, this scale call passes no origin, and it is made
                                // for each particle before flag 0x20 is set.
                                canvas.setScale(2.0F, 2.0F);
                                canvas.flags |= 0x20;
                                canvas.drawImage(image, particle.x - 65, particle.y - 239);
                                canvas.flags = 0;
                            }
                            drawIndex++;
                        }
                    }
                } else {
                    current.phase = 10;
                    current.timer = 30;
                }
            } else if(kind == 9) {
                int phase = current.phase;
                if(phase != 0) {
                    if(phase == 10) {
                        int counter = current.counter;
                        if(counter > 3 && (frameCounter & 1) == 0) {
                            // This follows the same scheme as kind 4 but uses thirtieths of the
                            // width and a counter starting at 40. With a width of 600, a counter
                            // of 40 gives 0 and a counter of 4 gives 20 * 36 = 720.
                            int offset = SpriteRenderer.screenWidth / 30 * (40 - counter);
                            dustParticles.emit(camera.x + offset, SpriteRenderer.screenHeight - 40, 10);
                            dustParticles.setStep(2);
                            dustParticles.setArea(0, 30, -80, 80);
                            dustParticles.setFrameRange(0, 40, true);
                            dustParticles.setLifeRange(12, 15);
                            dustParticles.launch();
                        }
                        dustParticles.update();
                        drawDust();
                        BattleState state = battleState;
                        if(--state.counter <= 0) {
                            shaking = false;
                            state.timer = 0;
                            state.counter = 0;
                        }
                    }
                } else {
                    setUnitState(current.actor, 51);
                    int row = 0;
                    while(row < 6) {
                        Missile missile = new Missile();
                        missile.owner = battleState.actor;
                        (missile.sprite = new SpriteRef()).type = random(2) + 21;
                        missile.sprite.category = 9;
                        int startX = -SpriteRenderer.screenWidth / 2;
                        missile.x = random(9) * 48 + startX;
                        row++;
                        missile.y = random(row) * 48 + 96 + 100;
                        if(missile.sprite.type == 21) {
                            missile.size = 168;
                        } else {
                            missile.size = 160;
                        }
                        missile.angle = 0;
                        missile.scale = 4096;
                        missile.life = 60;
                        addMissile(missile);
                    }
                    int secondRow = 0;
                    while(secondRow < 6) {
                        Missile missile = new Missile();
                        missile.owner = battleState.actor;
                        (missile.sprite = new SpriteRef()).type = random(2) + 21;
                        missile.sprite.category = 9;
                        int startX = -SpriteRenderer.screenWidth;
                        // The second group uses a 32-unit x step over six slots, while the first
                        // group uses 48 units over nine slots.
                        missile.x = random(6) * 32 + startX;
                        secondRow++;
                        missile.y = random(secondRow) * 48 + 96 + 100;
                        if(missile.sprite.type == 21) {
                            missile.size = 168;
                        } else {
                            missile.size = 160;
                        }
                        missile.angle = 0;
                        missile.scale = 4096;
                        missile.life = 60;
                        addMissile(missile);
                    }
                    BattleState state = battleState;
                    state.timer = 45;
                    state.counter = 40;
                    shaking = true;
                    state.phase = 10;
                }
            }
        }
        // Units are updated only while no skill effect is running, so an active effect freezes
        // them but they are still drawn.
        if(!battleState.active) {
            updateUnits();
        }
        drawUnits();
        drawOverlay();
        // notice banner on the left or right edge
        BattleState state = battleState;
        byte noticeTime = state.noticeTime;
        if(noticeTime > 0) {
            byte side = state.noticeSide;
            if(side != -1) {
                // Each frame that shows the banner uses one tick of noticeTime. A side of -1 hides
                // the banner and leaves the time untouched.
                state.noticeTime = (byte) (noticeTime - 1);
                int arrowX = SpriteRenderer.screenWidth;
                // The banner is centred vertically around a 37-pixel-tall element, with the sum
                // halved by the shift and then raised 8 pixels. For a height of 480 this gives
                // (443 >> 1) - 8 = 213.
                int top = (SpriteRenderer.screenHeight - 37 >> 1) - 8;
                int panelId;
                int panelX;
                if(side == 1) {
                    panelId = 27;
                    panelX = arrowX - 51;
                    arrowX -= 33;
                    // Language 4 moves the right-side arrow a further 38 pixels left, which
                    // matches its wider text frame of 65 compared with 43 or 31.
                    if(LanguageSelector.language == 4) {
                        arrowX -= 38;
                    }
                } else {
                    int language = LanguageSelector.language;
                    arrowX = language == 0 || language == 4 ? 4 : noticeX;
                    panelId = 29;
                    panelX = 6;
                }
                ImageTexture panel = ResourceManager.getImage(panelId, true);
                SpriteRenderer canvas = GameConfig.canvas;
                // (frameCounter & 2) >> 1 alternates between frames 0 and 1 every two frames,
                // making the panel and text blink together.
                canvas.drawFrame(panel, (frameCounter & 2) >> 1, 51, 22, panelX, top + 14 - 8);
                ImageTexture text = ResourceManager.getImage(32, true);
                int language = LanguageSelector.language;
                if(language == 0) {
                    canvas.drawFrame(text, (frameCounter & 2) >> 1, 43, 33, arrowX - 4, top - 12 - 8 - 6);
                } else if(language == 4) {
                    canvas.drawFrame(text, (frameCounter & 2) >> 1, 65, 36, arrowX - 4, top - 12 - 8 - 6);
                } else {
                    canvas.drawFrame(text, (frameCounter & 2) >> 1, 31, 39, arrowX - 4, top - 12 - 8 - 6);
                }
            }
        }
    }

    /**
     * Prepares a transition toward target. The step is set to 1 and the timer and frame are reset
     * to 0. Resources 301, 302 and 208 are freed and the menu is hidden before the transition
     * runs.
     */
    public final void startTransition(int target, boolean flag)
    {
        transitionTarget = target;
        transitionFlag = flag;
        transitionStep = 1;
        transitionTimer = 0;
        transitionFrame = 0;
        freeResource(301);
        freeResource(302);
        freeResource(208);
        setMenuVisible(false);
    }
}
