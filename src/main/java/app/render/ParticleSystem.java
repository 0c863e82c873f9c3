package app.render;

import java.util.Random;

/**
 * ParticleSystem - Utility pool for short-lived visual particles.
 * Stores particle updates plus shared angle and random helper math.
 */
public final class ParticleSystem {
    public static Random random = new Random();
    public Particle[] particles = new Particle[200];
    public int count = 0;
    public int startIndex = 0;  // first particle of the last spawned batch
    public int endIndex = 0;    // end (exclusive) of the last spawned batch

    /**
     * Spawns a batch of particles at one point.
     *
     * @param originX spawn x
     * @param originY spawn y
     * @param amount  number of particles to add
     */
    public final void spawn(int originX, int originY, int amount) {
        // A full pool drops the whole batch; a partial batch stops at 200.
        if (this.count >= this.particles.length) {
            return;
        }
        this.startIndex = this.count;

        for (int i = 0; i < amount && this.count < this.particles.length; ++i) {
            this.particles[this.count] = new Particle();
            this.particles[this.count].posX = originX;
            this.particles[this.count].posY = originY;
            this.particles[this.count].originX = originX;
            this.particles[this.count].originY = originY;
            this.particles[this.count].accelY = 0;
            this.particles[this.count].screenX = originX << 10;
            this.particles[this.count].screenY = originY << 10;
            this.particles[this.count].angle = 0;
            this.particles[this.count].delay = 0;
            this.particles[this.count].lifeMax = 10;
            this.particles[this.count].lifeLeft = 10;
            this.particles[this.count].flags = 0;
            ++this.count;
        }

        this.endIndex = this.count;
    }

    /**
     * Moves each particle of the last batch by a random offset.
     *
     * @param minX   lower bound of the x offset
     * @param maxX   upper bound (exclusive) of the x offset
     * @param minY   lower bound of the y offset
     * @param maxY   upper bound (exclusive) of the y offset
     */
    public final void jitter(int minX, int maxX, int minY, int maxY) {
        // Once the pool is full every batch setter does nothing, even for the last batch.
        if (count >= particles.length) {
            return;
        }
        for (int i = startIndex; i < endIndex; ++i) {
            int offsetX = randomInt(maxX - minX) + minX;
            int offsetY = randomInt(maxY - minY) + minY;
            particles[i].posX += offsetX;
            particles[i].posY += offsetY;
            particles[i].originX = particles[i].posX;
            particles[i].originY = particles[i].posY;
            particles[i].screenX = particles[i].posX << 10;
            particles[i].screenY = particles[i].posY << 10;
        }
    }

    /**
     * Gives each particle of the last batch a random angle.
     *
     * @param minAngle      lower bound of the angle in degrees
     * @param maxAngle      upper bound (exclusive) of the angle in degrees
     * @param allowNegative whether the angle may be randomly negated
     */
    public final void randomizeAngle(int minAngle, int maxAngle, boolean allowNegative) {
        if (count >= particles.length) {
            return;
        }
        for (int i = startIndex; i < endIndex; ++i) {
            int angle = randomInt(maxAngle - minAngle) + minAngle;
            if (allowNegative && randomInt(2) == 0) {
                angle = -angle;
            }
            // The remainder keeps the sign, so a negated angle stays negative, e.g. -30.
            particles[i].angle = angle % 360;
        }
    }

    /**
     * Gives each particle of the last batch a random start delay.
     *
     * @param maxDelay  upper bound (exclusive) of the delay in frames
     */
    public final void setDelay(int maxDelay) {
        if (count >= particles.length) {
            return;
        }
        for (int i = startIndex; i < endIndex; ++i) {
            // maxDelay of 0 gives every particle a delay of 0.
            particles[i].delay = randomInt(maxDelay +0) + 0;
        }
    }

    /**
     * Gives each particle of the last batch a random lifetime.
     *
     * @param minLife  lower bound of the lifetime in frames
     * @param maxLife  upper bound (exclusive) of the lifetime in frames
     */
    public final void setLifetime(int minLife, int maxLife) {
        if (count >= particles.length) {
            return;
        }
        for (int i = startIndex; i < endIndex; ++i) {
            int lifetime = randomInt(maxLife - minLife) + minLife;
            particles[i].lifeMax = lifetime;
            particles[i].lifeLeft = lifetime;
        }
    }

    public final void update() {
        if (this.count <= 0) {
            return;
        }

        int[] point = new int[2];
        int prevX = 0;
        int prevY = 0;

        for (int i = 0; i < this.count; ++i) {
            Particle particle = this.particles[i];
            // Delayed particles neither move nor age until their delay reaches 0.
            if (particle.delay > 0) {
                particle.delay--;
            } else {
                // bit 3: orbit around the origin
                if ((particle.flags & 8) != 0) {
                    particle.orbitAngle = (particle.orbitAngle + 0) % 360;
                    particle.distance += particle.velocityX;
                    particle.velocityX += 0;
                    point[0] = particle.originX;
                    point[1] = particle.originY;
                    double angleRad = particle.orbitAngle * (Math.PI / 180.0);
                    point[0] = (int) (point[0] + particle.distance * Math.cos(angleRad));
                    point[1] = (int) (point[1] + particle.distance * Math.sin(angleRad));

                    particle.posX = point[0];
                    particle.posY = point[1];
                } else {
                    particle.screenX += particle.velocityX;
                    particle.screenY += particle.velocityY;
                    particle.velocityX += 0;
                    particle.velocityY += particle.accelY;
                    particle.accelY += 0;

                    prevX = particle.posX;
                    prevY = particle.posY;
                    // The integer position follows the fixed-point position, dropping the 10
                    // fractional bits.
                    particle.posX = particle.screenX >> 10;
                    particle.posY = particle.screenY >> 10;
                }

                // bit 0: turn the particle towards its direction of movement
                if ((particle.flags & 1) != 0) {
                    // Adding 90 maps screen up to 0 degrees, matching angleToVector.
                    particle.angle = (((int) (Math.atan2(particle.posY - prevY, particle.posX - prevX)
                            / Math.PI * 180.0)) + 360 + 90) % 360;
                }

                // expired particles are replaced by the last one in the pool
                if (--particle.lifeLeft <= 0) {
                    // The last particle is moved into this slot and is not processed again until
                    // the next update.
                    this.particles[i] = null;
                    int lastIndex = this.count - 1;
                    if (i < lastIndex) {
                        this.particles[i] = this.particles[lastIndex];
                    }
                    this.count = lastIndex;
                }
            }
        }
    }

    /**
     * Sets the velocity of each particle of the last batch from its angle at one or two times the base speed.
     */
    public final void randomizeVelocity() {
        if (count >= particles.length) {
            return;
        }
        int[] velocity = new int[2];
        for (int i = startIndex; i < endIndex; ++i) {
            int velPercentX = randomInt(2) + 1;     // 100% - 200%
            int velPercentY = randomInt(2) + 1;     // 100% - 200%
            angleToVector(velocity, particles[i].angle);
            // Keeps the low 22 bits sign-extended; values within plus or minus 1024 are unchanged.
            velocity[0] = velocity[0] << 10 >> 10;
            velocity[1] = velocity[1] << 10 >> 10;
            particles[i].velocityX = velocity[0] * velPercentX;
            particles[i].velocityY = velocity[1] * velPercentY;
        }
    }

    /**
     * Sets the velocity of each particle of the last batch from its angle and a random speed.
     *
     * @param minSpeed  lower bound of the speed
     * @param maxSpeed  upper bound (exclusive) of the speed
     */
    public final void setSpeed(int minSpeed, int maxSpeed) {
        if (count >= particles.length) {
            return;
        }
        int[] velocity = new int[2];
        for (int i = startIndex; i < endIndex; ++i) {
            int speed = randomInt(maxSpeed - minSpeed) + minSpeed;
            angleToVector(velocity, particles[i].angle);
            velocity[0] = velocity[0] << 10 >> 10;
            velocity[1] = velocity[1] << 10 >> 10;
            particles[i].velocityX = velocity[0] * speed;
            particles[i].velocityY = velocity[1] * speed;
        }
    }

    /**
     * Converts an angle to a unit vector scaled by 1024; angle 0 points up.
     *
     * @param vector    receives x and y
     * @param degrees   angle in degrees
     */
    public static void angleToVector(int[] vector, int degrees) {
        // Adding 270 makes 0 degrees point up on screen: it gives (0, -1024), while 90 gives
        // (1024, 0).
        double rad = (degrees + 270) % 360 * (Math.PI / 180.0);
        int radius = 1024;
        vector[0] = (int) (radius * Math.cos(rad));
        vector[1] = (int) (radius * Math.sin(rad));
    }

    /**
     * Returns a random value below the bound.
     *
     * @param bound  upper bound (exclusive)
     * @return 0 to bound - 1, or 0 when bound is 0
     */
    public static int randomInt(int bound) {
        if (bound == 0) {
            return 0;
        }
        // Masking the sign bit keeps the result non-negative for a positive bound.
        return (random.nextInt() & 0x7fffffff) % bound;
    }

    /**
     * Single particle state.
     */
    public static final class Particle {
        public int screenX;     // x in 10-bit fixed point
        public int posX;        // x
        public int screenY;     // y in 10-bit fixed point
        public int posY;        // y
        public int originX;     // spawn x
        public int originY;     // spawn y
        public int lifeLeft;    // remaining frames
        public int lifeMax;     // total lifetime in frames
        public int delay;       // frames before the particle starts moving
        public int angle;       // angle in degrees
        public float orbitAngle;    // orbit angle in degrees
        public int flags;       // bit 0 => face movement direction, bit 3 => orbit around the origin
        public int velocityX;   // x velocity in 10-bit fixed point
        public int velocityY;   // y velocity in 10-bit fixed point
        public int accelY;
        public int distance;
        public int imageId;
    }
}
