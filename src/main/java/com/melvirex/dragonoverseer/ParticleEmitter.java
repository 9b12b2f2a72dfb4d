/*
 * Keeps a fixed pool of particles, spawning, moving and drawing them onto an Android Canvas from
 * values held in a ConfigSnapshot built from an EffectType. update() runs the pause, emit and
 * spawn-interval timers and calls emit(), which picks free pool slots. For each slot,
 * emitParticle() works out position, anchor, direction, speed, spin, size and acceleration, then
 * hands them to the Mover. draw() renders every alive particle with one shared bitmap and paint,
 * fading each by its age. Setters change the snapshot in place, so they affect only later spawns;
 * anchor and destination data live in the snapshot's description string, which is re-parsed on
 * every spawn.
 */
package com.melvirex.dragonoverseer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;

import java.util.Random;

public class ParticleEmitter {
	// attributes
	public boolean looping;
	/**
	 * Multiplied into every particle's paint alpha in draw(); volatile makes a write from another
	 * thread visible to the drawing thread.
	 */
	public volatile float alpha = 1f;
	/**
	 * Shared by every emitter instance.
	 */
	private static Random random = new Random();
	private Paint paint;
	/**
	 * Pool sized once by the constructor's capacity; slots are reused and never grown, so emit()
	 * stops early when all are alive.
	 */
	private Mover[] particles;
	private Bitmap bitmap;
	private Matrix matrix = new Matrix();
	private Vector2 pivot;
	private boolean active = false;
	/**
	 * Seconds left until the next emit() call while in the emitting phase.
	 */
	private float spawnTimer = 0;
	private Vector2 origin = new Vector2();
	/**
	 * Origin at the previous emission; the "Continuous" mode of emit() spreads particles from here
	 * to the current origin.
	 */
	private Vector2 previousOrigin = new Vector2();
	/**
	 * Origin jittered inside the level-by-rank box; used as the spawn point for the "burst" and
	 * "interval" tags.
	 */
	private Vector2 spawnPosition = new Vector2();
	private float zoom = 1f;
	
	/**
	 * 1 normally, -1 after flipBitmap(); mirrors direction x, orientation and spin of new
	 * particles.
	 */
	private float facing = 1;
	private BitmapScaler bitmapFlipper;
	private float baseScale;
	/**
	 * baseScale times zoom; multiplies offsets, speeds and accelerations so effects keep their
	 * proportions on any screen.
	 */
	float effectScale = 1;
	private String anchor = "";
	private int count = 0;
	/**
	 * Set by finish(); stops all spawning, and the emitter deactivates once no particle is alive.
	 */
	private boolean finished = false;
	private boolean hidden = false;
	private boolean burstPending = false;
	private boolean stopWhenDone = false;
	private boolean randomizeSizeX = false;
	private boolean followX = false;
	private boolean followY = false;
	float baseSizeX = 0;
	float baseSizeY = 0;
	float jitter = .1f;
	private int burstCount = 0;
	/**
	 * Remaining emitting time in the current cycle; below -0.1 it triggers a pause and a new
	 * cycle.
	 */
	private float delay = 0;
	/**
	 * Pause countdown between emitting cycles; while positive, nothing spawns.
	 */
	private float emitTimer = 0;
	/**
	 * Spawn cursor that emit() steps along the path between the two positions.
	 */
	private Vector2 burstOrigin = new Vector2();
	private Vector2 emitPosition = new Vector2();
	/**
	 * Scratch vectors below are reused for every particle so spawning does not allocate them each
	 * time.
	 */
	private Vector2 step = new Vector2();
	private Vector2 direction = new Vector2();
	private Vector2 velocity = new Vector2();
	private Vector2 acceleration = new Vector2();
	private Vector2 drift = new Vector2();
	private Vector2 destinationVector = new Vector2();
	private Vector2 anchorPoint = new Vector2(0, 0);
	private ConfigSnapshot config;

	/**
	 * The snapshot must exist before loadBitmap(), which reads its name, weight and timing fields.
	 */
	public ParticleEmitter(EffectType definition, int capacity) {
		active = false;
		spawnTimer = 0;
		origin = new Vector2();
		previousOrigin = new Vector2();	
		zoom = 1f;
		facing = 1;	
		anchor = "";
		count = 0;
		finished = false;
		hidden = false;
		looping = false;
		burstPending = false;
		stopWhenDone = false;
		randomizeSizeX = false;
		followX = false;
		followY = false;
		burstCount = 0;
		
		config = new ConfigSnapshot(definition);
		bitmapFlipper = new BitmapScaler();		
		particles = new Mover[capacity];
		for (int i = 0; i < particles.length; i++) {
			particles[i] = new Mover();
		}
		loadBitmap(1f);
	}





	/**
	 * Uniform value in [min, max); with min > max it falls in (max, min]. Example: (2, 6) with
	 * nextFloat 0.25 gives 3.
	 */
	private static float randomBetween(float min, float max) {
		return min + random.nextFloat() * (max - min);
	}

	/**
	 * Dead particles are skipped by draw() and become free slots for emit().
	 */
	public void resetParticles() {
		for (int i = 0; i < particles.length; i++) particles[i].alive = false;

	}

	/**
	 * Loads the image scaled by factor times weight and derives baseScale against a 768-pixel
	 * screen height. Example: screen height 1536, weight 0.5, factor 1 gives baseScale 1, and zoom
	 * 2 then makes effectScale 2.
	 */
	protected void loadBitmap(float factor) {		
		ImageLoader bitmapLoader = new ImageLoader();
		String imageName = config.name;
		Log.v("IMG: ?", config.name);
		bitmap = bitmapLoader.loadScaledBitmapByName(imageName, false, false , factor * config.weight, factor * config.weight, "PC", true);
		baseScale = (StartScreen.screenHeight / 768f) * config.weight * factor ;
		effectScale = baseScale * zoom;
		// Centre of the loaded bitmap in its own pixels; draw() rotates and positions particles
		// around it.
		pivot = new Vector2(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
		paint = new Paint();
		paint.setAntiAlias(true);
		
		// Additive blending makes overlapping particles brighten each other.
		if (config.locked) {
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
		}		
			
		// When config.rotation is at least -0.1, the first emitting cycle lasts a random time
		// between config.alpha and config.rotation; otherwise delay keeps its current value.
		if (config.rotation > -.1f) delay = randomBetween(config.alpha, config.rotation);


	}

	/**
	 * Scales the bounds update() draws spawnTimer from. Example: 0.2 and 0.4 with factors 0.5 and
	 * 2 become 0.1 and 0.8.
	 */
	public void scaleSpawnInterval(float minFactor, float maxFactor) {
		config.scaleX *= minFactor;
		config.scaleY *= maxFactor;
	}

	/**
	 * Reloading rebuilds the bitmap at the new factor and keeps zoom; otherwise only zoom changes,
	 * which scales positions and speeds but not the bitmap pixels.
	 */
	public void setScale(float scale, boolean changeBitmap) {
		if (changeBitmap) loadBitmap(scale);
		else {
			zoom = scale;
			effectScale = baseScale * zoom;
		}
	}

	/**
	 * Appends a field that emitParticle() reads back through FieldParser, so earlier fields in the
	 * description survive.
	 */
	public void setDestinationAreaY(int y) {
		config.description += "_DESTINATIONAREAY:" + y + ":";
		
	}

	/**
	 * Replaces the whole description, which drops any destination-area field added before.
	 * Example: (100, 200) stores "_XY:100:200:".
	 */
	public void setAnchorXY(int x, int y) {
		config.description = "_XY:" + x + ":" + y + ":";
		
	}

	public void setAnchorAt(int x, int y, boolean snap) {
		config.description = "_XY:" + x + ":" + y + ":";
		// Snapping moves the targets of existing particles at once instead of only those spawned
		// later.
		if (snap) for (int i = 0; i < particles.length; i++) {
			particles[i].target.x = x;
			particles[i].target.y = y;
		}
	}

	/**
	 * update() emits while burstCount is positive and decrements it on each emission; when it
	 * reaches zero with cancelFinishedParticles true, finish() is called, otherwise spawning just
	 * pauses with the emitter still active.
	 */
	public void startBurst(int length, boolean cancelFinishedParticles) {
		burstPending = true;
		burstCount = length;
		stopWhenDone = cancelFinishedParticles;
	}

	/**
	 * Unit vector for an angle in radians.
	 */
	private static void setDirection(double angle, Vector2 toVector) {
		float vectorX = (float) Math.cos(angle);
		float vectorY = (float) Math.sin(angle);
		toVector.setXY(vectorX, vectorY);
	}

	/**
	 * Random angle between the two degree bounds, as a unit vector; on a Canvas, y grows downward,
	 * so 90 degrees points down.
	 */
	private static void setDirectionDegrees(float minDegrees, float maxDegrees, Vector2 toVector) {
		float degrees = randomBetween(minDegrees, maxDegrees);
		double angle = (float) Math.toRadians(degrees);
		float vectorX = (float) Math.cos(angle);
		float vectorY = (float) Math.sin(angle);
		toVector.setXY(vectorX, vectorY);
	}


	/**
	 * For each particle, 4t(1-t) is 0 at birth and death and 1 at midlife, scaled by config.height
	 * and clamped to 1. Example: height 2 at t 0.25 gives 1.5, clamped to 1, and emitter alpha 0.5
	 * then sets paint alpha 127.
	 */
	public void draw(Canvas canvas) {
		if (hidden) return;
		for (int i = 0; i < particles.length; i++) {
			if (!particles[i].alive) continue;
			float normalizedLifetime = particles[i].age / particles[i].lifeSpan;

			// fade in and out, strongest at midlife
			float alphaValue = Math.min(config.height * 4f * normalizedLifetime * (1f - normalizedLifetime), 1f);
			paint.setAlpha((int) (alpha * alphaValue * 255f));

			// apply scale and position
			matrix.reset();
			// Scale first, then rotate about the scaled pivot, then translate so the scaled pivot
			// lands on the particle's position, centring the image there.
			matrix.setScale(particles[i].scale, particles[i].scale);
			matrix.postRotate(particles[i].angle, pivot.x * particles[i].scale, pivot.y * particles[i].scale);
			matrix.postTranslate(particles[i].position.x - pivot.x * particles[i].scale, particles[i].position.y - pivot.y * particles[i].scale);
			canvas.drawBitmap(bitmap, matrix, paint);
		}

	}


	/**
	 * The particle count is truncated, so bounds 3 and 6 give 3, 4 or 5. "Burst" spawns all
	 * particles at position; "Continuous" spaces them from lastPosition toward position, e.g. from
	 * (0,0) to (10,0) with 5 particles at x 0, 2, 4, 6, 8. Other icon values reuse the cursor and
	 * step from the previous call.
	 */
	public void emit(final Vector2 position, final Vector2 lastPosition) {
		int particleCount =(int) randomBetween(config.cost2, config.limit2);

		// check positions for spawn animation
		if (String.valueOf(config.icon).equals("Burst")) {
			burstOrigin.set(position);
			step.set(Vector2.ZERO);
		} else if (String.valueOf(config.icon).equals("Continuous")) {;
		burstOrigin.set(lastPosition);
		step.setXY((position.x - lastPosition.x) / particleCount, (position.y - lastPosition.y) / particleCount);
		} 

		// create particles
		for (int loop = 0; loop < particleCount; loop++) {
			// find an unused particle
			int particleIndex = -1;
			// First dead slot wins; the scan restarts for each particle.
			for (int i = 0; i < particles.length; i++) {
				if (particles[i].alive) continue;
				particleIndex = i;
				break;  // success
			}    

			// With the pool full, the rest of this call's particles are not spawned.
			if (particleIndex < 0) {
				return;
			}
			emitParticle(particles[particleIndex], burstOrigin);
			// advance the spawn point along the path between the two positions
			burstOrigin.x += step.x;
			burstOrigin.y += step.y;
		}
	}



	/**
	 * Works out one particle's start state from the snapshot and hands it all to configure().
	 * Fields shared between particles keep their last values when no branch below sets them.
	 */
	private void emitParticle(Mover particle, final Vector2 position) {
		emitPosition.set(position);
		
		// offset position
		if (String.valueOf(config.tag).equals("particle")) {
			if (config.level >0) emitPosition.x = randomBetween(emitPosition.x -(config.level/2*effectScale), emitPosition.x + (config.level/2*effectScale)); 
			if ( config.rank >0) emitPosition.y = randomBetween(emitPosition.y - (config.rank/2*effectScale), emitPosition.y + (config.rank/2*effectScale)); 
		} else if (String.valueOf(config.tag).equals("burst") || String.valueOf(config.tag).equals("interval")){
			emitPosition.x = spawnPosition.x; 
			emitPosition.y = spawnPosition.y; 
		}
		// resolve the anchor point from the anchor description
		if (config.description.contains("center")) anchorPoint.setXY(position.x, position.y);
		else if (config.description.contains("left")) anchorPoint.setXY(position.x - (config.level/2*effectScale),position.y);
		else if (config.description.contains("right")) anchorPoint.setXY(position.x +(config.level/2*effectScale),position.y);
		else if (config.description.contains("top")) anchorPoint.setXY(position.x, position.y - (config.level/2*effectScale));
		else if (config.description.contains("bottom")) anchorPoint.setXY(position.x, position.y + (config.level/2*effectScale));
		else if (config.description.contains("_X:")) anchorPoint.setXY(Float.valueOf(FieldParser.getFieldValue(config.description, "_X", 0)), position.y); 
		else if (config.description.contains("_Y:"))anchorPoint.setXY(position.x, Float.valueOf(FieldParser.getFieldValue(config.description, "_Y", 0))); 

		else if (config.description.contains("_XY:")){
			// Parses "_XY:x:y:". Example: "_XY:100:200:" gives x 100 and y 200; the trailing colon
			// is needed to find the end of y, and a non-number makes Float.valueOf throw
			// NumberFormatException.
			anchor = config.description;
			int start = anchor.indexOf(":", anchor.indexOf("_XY")) + 1;
			int end = anchor.indexOf(":", start);
			anchorPoint.x = Float.valueOf(anchor.substring(start, end));
			start = end + 1;
			end = anchor.indexOf(":", start);
			anchorPoint.y = Float.valueOf(anchor.substring(start, end));
		}

		//check destination area
		Vector2 destinationAreaV = new Vector2(0, 0);
		if (config.description.contains("_DESTINATIONAREAX")) destinationAreaV.x =  Float.valueOf(FieldParser.getFieldValue(config.description, "_DESTINATIONAREAX", 0)); 
		if (config.description.contains("_DESTINATIONAREAY")) destinationAreaV.y =  Float.valueOf(FieldParser.getFieldValue(config.description, "_DESTINATIONAREAY", 0));

		// A "DestinationX" label always moves without following y; otherwise y is followed, and
		// moving is skipped only for "DestinationY".
		boolean verticalDestination = config.description.contains("_STICKYAREA");
		boolean alwaysMoves, followY;
		if (config.label.contains("DestinationX")) {
			alwaysMoves = true;	
			followY = false;
		}
		else {
			alwaysMoves = !config.label.contains("DestinationY");
			followY = true;
		}
		// if destination is set, define particle's journey toward target, if present
		if (!config.description.equals("none")) particle.setTarget(anchorPoint.x, anchorPoint.y, destinationAreaV, alwaysMoves, followY, config.enabled, config.visible, config.label, verticalDestination);

		// if Direction or Orientation is set, adjust trajectory accordingly
		if (String.valueOf(config.code).equals("Direction")) {
			setDirectionDegrees(config.strengthC, config.damageA, direction);
		} else if (String.valueOf(config.code).equals("Orientation")) {
			setDirectionDegrees(config.damageD, config.damageE, direction);
		} else if (String.valueOf(config.code).equals("Destination")) {
			if (!config.description.equals("none")) {
				destinationVector.setXY(anchorPoint.x - emitPosition.x, anchorPoint.y - emitPosition.y);
				// Aims from the spawn point at the anchor, offset by config.strengthA degrees.
				setDirection(destinationVector.angle() + Math.toRadians(config.strengthA), direction);
			} else setDirectionDegrees( config.strengthC, config.damageA, direction);

		}

		direction.x *= facing; // reverse particle if emitter is flipped

		// get velocity
		float speed = randomBetween(config.rangeA, config.rangeB) * effectScale;
		velocity.x = direction.x * speed;
		velocity.y = direction.y * speed;

		// get spin
		float startSpin = randomBetween(config.bonusA, config.bonusB);

		// get orientation
		float orientation = randomBetween(config.damageD, config.damageE);
		if (facing < 0)orientation  -= 180f;

		// get rotational speed
		float spinSpeed = randomBetween(config.damageB, config.damageC) * facing;

		// get start/end sizes
		float random = randomBetween(0, config.modifierA + config.modifierB + config.modifierC + config.modifierD + config.modifierE);
		int variation;
		if (random <= config.modifierA) variation = 0; 
		else if (random <= config.modifierB + config.modifierA) variation = 1; 
		else if (random <= config.modifierC + config.modifierB + config.modifierA) variation = 2; 
		else if (random <= config.modifierD + config.modifierC + config.modifierB + config.modifierA) variation = 3; 
		else if (random <= config.modifierE + config.modifierD + config.modifierC + config.modifierB + config.modifierA) variation = 4; 
		else variation = 0; // failsafe
		
		// Splits bonusC to bonusD into five equal bands and samples inside band number variation.
		// Example: 0.5 to 1.5 gives step 0.2, and variation 2 samples 0.9 to 1.1.
		float variationStep = (config.bonusD - config.bonusC) / 5f;
		float startSize = randomBetween(config.bonusC + (variation * variationStep), config.bonusD - (variationStep * (4 - variation)));
		float endSize = randomBetween(config.extraA,config.extraB);
		// Larger particles move slower when extraF is positive. Example: startSize 1.5 with extraF
		// 0.4 multiplies velocity by 0.8. This uses the size before zoom is applied.
		velocity.x *= (-1 * (startSize - 1)) * config.extraF + 1;
		velocity.y *= (-1 * (startSize - 1)) * config.extraF + 1;

		// scale particle sizes to zoom factor
		startSize *= zoom ;
		endSize *= zoom;
		float distortion = config.extraE*effectScale;
		// get final velocity
		float finalVelocity = 0;
		// Labels "Aligned", "NonAligned" and any containing "Destination" set acceleration; any
		// other label keeps the previous particle's acceleration with finalVelocity 0.
		if (String.valueOf(config.label).equals("Aligned")) {
			finalVelocity = randomBetween(config.speedC, config.speedD) * effectScale;
			acceleration.x = direction.x * finalVelocity;
			acceleration.y = direction.y * finalVelocity;
		} else if (String.valueOf(config.label).equals("NonAligned")) {
			setDirectionDegrees(config.speedA, config.speedB, acceleration);                        
			finalVelocity = randomBetween(config.speedC, config.speedD) * effectScale;
			acceleration.x *= finalVelocity;
			acceleration.y *= finalVelocity;
		} else if (String.valueOf(config.label).contains("Destination")){
			destinationVector.setXY(anchorPoint.x - emitPosition.x, anchorPoint.y - emitPosition.y);
			setDirection(destinationVector.angle(), direction);
			direction.x *= facing;
			finalVelocity = randomBetween(config.speedC, config.speedD) * effectScale;
			acceleration.x = direction.x * finalVelocity;
			acceleration.y = direction.y * finalVelocity;
		}

		// get drift/curve adjustment
		if (!String.valueOf(config.label).equals("NonAligned") && acceleration.length() == 0) drift.set(Vector2.ZERO);
		else if (!String.valueOf(config.label).equals("NonAligned")) {
			drift.x =  velocity.x > 0 ? Math.abs(acceleration.x) * ((config.extraC * effectScale) / acceleration.length()) :  Math.abs(acceleration.x) * ((config.extraC * effectScale) /  acceleration.length() * -1);
			drift.y = velocity.y > 0 ?  Math.abs(acceleration.y) * ((config.extraC * effectScale) / acceleration.length()) :  Math.abs(acceleration.y) * ((config.extraC * effectScale) /  acceleration.length() * -1);
		}
		// load all the data into the particle
		particle.configure(emitPosition, velocity, acceleration, orientation, config.active, spinSpeed, startSize, endSize, config.bonusE, startSpin, drift, config.extraD, distortion, config.extraG, finalVelocity, config.extraH, config.strengthB, pivot);
	}



	/**
	 * New Mover objects replace the whole pool, and the bitmap reloads at factor 1, while zoom and
	 * facing are kept.
	 */
	public void setConfig(EffectType def) {
		config = new ConfigSnapshot(def);
		for (int i = 0; i < particles.length; i++) {
			particles[i] = new Mover();
		}
		loadBitmap(1);
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setFollow(boolean followX, boolean  followY) {

		this.followX = followX;
		this.followY = followY;
	}

	/**
	 * Returns the value stored by setCount(), not the number of live particles.
	 */
	public int getCount() {
		return Integer.valueOf(count);

	}

	/**
	 * Example: count bounds 4 and 8 with factor 0.5 become 2 and 4 particles per emission.
	 */
	public void scaleCount(float factor) {
		config.cost2 = Math.round( config.cost2 * factor);
		config.limit2 = Math.round( config.limit2 * factor);
	}

	public void moveTo(float x, float y, boolean moveAllParticles, boolean sync) {
		// The offset is the new position minus the old origin, so it must be applied before origin
		// is overwritten.
		if (moveAllParticles || sync){
			for (int i = 0; i < particles.length; i++) {
				if (moveAllParticles) {
					particles[i].position.x += x - origin.x;
					particles[i].position.y += y - origin.y;
				}
				if (sync) {
					particles[i].target.x += x - origin.x;
					particles[i].target.y += y - origin.y;
				}

			}
		}
		origin.x = x;
		origin.y = y;
		spawnPosition.x =x;
		spawnPosition.y =y;

		// Picks a new random spawnPosition inside the level-by-rank box on every move.
		if (config.level >0) spawnPosition.x = randomBetween(origin.x - (config.level/2*effectScale), origin.x + (config.level/2*effectScale)); 
		else spawnPosition.x = origin.x; 
		if ( config.rank >0) spawnPosition.y = randomBetween(origin.y - (config.rank/2*effectScale), origin.y + (config.rank/2*effectScale)); 
		else spawnPosition.y = origin.y; 


	}

	// moves the emitter, carrying particles along as set by setFollow
	public void moveToFollowing(float x, float y) {
		// followX carries particle positions and followY carries particle targets, each by the
		// full x and y offset.
		if (followX || followY){
			for (int i = 0; i < particles.length; i++) {
				if (followX) {
					particles[i].position.x += x - origin.x;
					particles[i].position.y += y - origin.y;
				}
				if (followY) {
					particles[i].target.x += x - origin.x;
					particles[i].target.y += y - origin.y;
				}

			}
		}
		origin.x = x;
		origin.y = y;
		spawnPosition.x =x;
		spawnPosition.y =y;

		if (config.level >0) spawnPosition.x = randomBetween(origin.x - (config.level/2*effectScale), origin.x + (config.level/2*effectScale)); 
		else spawnPosition.x = origin.x; 
		if ( config.rank >0) spawnPosition.y = randomBetween(origin.y - (config.rank/2*effectScale), origin.y + (config.rank/2*effectScale)); 
		else spawnPosition.y = origin.y; 


	}

	public void setWidth(int level) {
		config.level = level;

	}

	/**
	 * Width and height of the spawn box in unscaled units; effectScale is applied when they are
	 * used.
	 */
	public void setSize(int confWidth, int confHeight) {
		config.level = confWidth;
		config.rank = confHeight;

	}

	/**
	 * Replaces the whole description with a single x anchor; particles keep their y target.
	 */
	public void setAnchorX(int x, boolean snap) {
		config.description = "_X:" + x + ":";
		if (snap) for (int i = 0; i < particles.length; i++) {
			particles[i].target.x = x;
		}
	}

	/**
	 * The mirrored bitmap is shared, so particles already alive are redrawn mirrored too; facing
	 * is never set back to 1 after construction.
	 */
	public void flipBitmap(boolean includeParticles) {
		if (includeParticles) bitmap = bitmapFlipper.mirror(bitmap, true);
		facing = -1;
	}

	public float getOriginX() {
		return Float.valueOf(origin.x);
	}

	public void setAlpha(float f) {
		alpha = f;

	}

	public void setCount(int i) {
		count = Integer.valueOf(i);

	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setVisible(boolean visible) {
		hidden = !visible;
	}

	public float getOriginY() {
		return Float.valueOf(origin.y);
	}

	/**
	 * Cycles between pauses counted by emitTimer and emitting phases counted by delay, with
	 * spawnTimer spacing emissions inside a phase. delay decreases only when config.rotation is
	 * positive, so otherwise emission never pauses. Example: config.alpha 1, config.rotation 2
	 * emits for about 1.1 to 2.1 seconds, then rolls a pause between config.offsetX and
	 * config.offsetY.
	 */
	public void update(float deltaTime) {

		if (burstCount == 1)Log.v("FIRST BURST", "TRUE");
		boolean finishedEmitting = true; 

		// update cooldown and spawning processes
		if (!finished) {

			if (emitTimer > 0) emitTimer -=deltaTime;
			else if (delay > -.1f){
				if (spawnTimer > 0) spawnTimer -=deltaTime;
				else {
					if (!burstPending || !(burstCount <= 0)){	
						spawnTimer = randomBetween(config.scaleX,config.scaleY);
						// Re-rolls the speed bounds within plus or minus jitter of the base
						// values. Example: base 100 with jitter 0.1 gives 90 to 110.
						if (randomizeSizeX) {
							config.rangeA = randomBetween(baseSizeX-baseSizeX*jitter,baseSizeX+baseSizeX*jitter);
							config.rangeB = randomBetween(baseSizeY-baseSizeY*jitter,baseSizeY+baseSizeY*jitter);
						}
						emit(origin, previousOrigin);
						// Stored after emitting, so the next "Continuous" emission starts where
						// this one ended.
						previousOrigin.set(origin);
						// Decrements on every emission, even with no burst pending.
						burstCount--;

						if (String.valueOf(config.tag).equals("burst")) {
							if (config.level >0) spawnPosition. x = randomBetween(burstOrigin.x- (config.level/2*effectScale), burstOrigin.x + (config.level/2*effectScale)); 
							else spawnPosition.x = burstOrigin.x; 
							if ( config.rank >0) spawnPosition.y = randomBetween(burstOrigin.y - (config.rank/2*effectScale), burstOrigin.y + (config.rank/2*effectScale)); 
							else spawnPosition.y = burstOrigin.y; 
						} 

					}
					if (burstCount<=0){

						if (stopWhenDone)finish();
					}
				}
				if (config.rotation > 0 ){
					delay-=deltaTime;
				}
			} else{
				delay = randomBetween(config.alpha, config.rotation);
				emitTimer = randomBetween(config.offsetX, config.offsetY);
				if (String.valueOf(config.tag).equals("interval")){

					if (config.level >0) spawnPosition. x = randomBetween(burstOrigin.x- (config.level/2*effectScale), burstOrigin.x + (config.level/2*effectScale)); 
					else spawnPosition.x = burstOrigin.x; 
					if ( config.rank >0) spawnPosition.y = randomBetween(burstOrigin.y - (config.rank/2*effectScale), burstOrigin.y + (config.rank/2*effectScale)); 
					else spawnPosition.y = burstOrigin.y;
				}
			}
		}

		// update particles
		for (int i = 0; i < particles.length; i++) {
			if (particles[i].alive) {
				finishedEmitting = false;
				// config.speedE and config.speedF are added to velocity once per update call.
				particles[i].velocity.add(config.speedE, config.speedF);
				particles[i].update(deltaTime);
			}
			// Checked for every slot, so a particle whose life ran out during this update is freed
			// now.
			if (!particles[i].hasLifeLeft()) particles[i].alive = false;
		}

		// deactivate finished emitter
		if (finishedEmitting && finished) {
			active = false;
		}

	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Makes the next emitting update spawn at once instead of waiting out the interval.
	 */
	public void resetTimer() {
		spawnTimer = 0;

	}

	/**
	 * Stops spawning only; live particles keep moving and drawing until they expire.
	 */
	public void finish() {
		finished = true;

	}


}
