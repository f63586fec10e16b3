/*
 * Tilts a content view in 3D using two inputs that are added together: the device's game rotation
 * vector sensor and touch drags on a container. Sensor events and ACTION_MOVE add up angles in
 * radians (roll/pitch from the sensor, dragX/dragY from touch), and applyTilt turns their clamped
 * sums into rotationX/rotationY degrees. When the finger lifts, or when the device stays still
 * past a quiet period, fling zeroes every stored angle and hands the view to two SpringAnimations
 * that pull it back to 0. While the springs settle, sensor events are ignored until onAnimationEnd
 * sees both springs stopped. startListening and stopListening bracket sensor registration.
 */
package dralalio.launcher.purchase.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.core.math.MathUtils
import androidx.dynamicanimation.animation.DynamicAnimation as Interpolators
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Shifts content based on the tilt of the phone.
 */
internal class ParallaxTiltController(
    context: Context,
    private val contentView: View,
    private val container: ViewGroup
) : SensorEventListener, Interpolators.OnAnimationEndListener {
    private var sensorManager: SensorManager
    private var rotationSensor: Sensor?
    private var listening = false

    // Tilt positions
    private var roll = 0f
    private var pitch = 0f

    // Drags
    private var dragX = 0f
    private var dragY = 0f

    private var springX: SpringAnimation
    private var springY: SpringAnimation

    // Rotation matrices and angle deltas between sensor events
    private val rotationMatrix = FloatArray(9)
    private val lastRotationMatrix = FloatArray(9)
    private val angleChanges = FloatArray(3)

    // Time after which a still device springs back
    private var nextUpdateTime = -1L

    // Parameters
    private var lastSensorTimestamp = 0L
    /**
     * False while a finger is down, so a still device cannot trigger the spring-back in the middle
     * of a drag.
     */
    private var flingEnabled = true
    private var velocityTracker: VelocityTracker = VelocityTracker.obtain()
    /**
     * True from fling until both springs have ended; onSensorChanged ignores events during this
     * time so the sensor does not fight the spring.
     */
    private var settling: Boolean = false
    private var maxFlingVelocity = 0f

    init {
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)

        // Compute MaxFlingVelocity and other values
        val density = context.resources.displayMetrics.density
        maxFlingVelocity = ViewConfiguration.get(
            context
        ).scaledMaximumFlingVelocity.toFloat()

        // Spring animations that take over when a drag is released
        val spring = SpringForce(0f).apply {
            setDampingRatio(.5f)
            setStiffness(200f)
        }

        // The springs animate the view's rotation properties directly in degrees, limited to ±25,
        // instead of going through roll/pitch.
        springX = SpringAnimation(contentView, Interpolators.ROTATION_X).apply {
            setSpring(spring)
            addListener(this@ParallaxTiltController)
            setMin(-25f)
            setMax(25f)
        }

        springY = SpringAnimation(contentView, Interpolators.ROTATION_Y).apply {
            setSpring(spring)
            addListener(this@ParallaxTiltController)
            setMin(-25f)
            setMax(25f)
        }

        var touchDownX = 0f
        var touchDownY = 0f

        var startDragX = 0f
        var startDragY = 0f

        // Every event is fed to the velocity tracker, and the listener consumes all of them by
        // returning true.
        container.setOnTouchListener { _, event ->
            velocityTracker.addMovement(event)
            when (event.action) {
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    // Fling!
                    velocityTracker.computeCurrentVelocity(
                        1000, maxFlingVelocity
                    )
                    // Scaled by -0.0125 and 0.0125 into spring start velocities; for example, a
                    // 1000 px/s horizontal fling gives -12.5, which fling applies to springY
                    // (rotationY).
                    fling(
                        velocityTracker.xVelocity * -DRAG_ORBIT_ANGLE_AMPLITUDE * 5,
                        velocityTracker.yVelocity * DRAG_ORBIT_ANGLE_AMPLITUDE * 5
                    )

                    // Enable flinging
                    flingEnabled = true
                }

                MotionEvent.ACTION_DOWN -> {
                    touchDownX = event.x
                    touchDownY = event.y

                    // The drag resumes from the current drag offset, so movement is measured from
                    // this touch-down instead of piling up across gestures.
                    startDragX = dragX
                    startDragY = dragY

                    springX.cancel()
                    springY.cancel()
                    flingEnabled = false
                }

                MotionEvent.ACTION_MOVE -> {
                    // Horizontal finger motion drives rotationY and vertical motion drives
                    // rotationX; for example, moving 100 px right at density 2 gives dx = -0.25
                    // and dragY = start - 0.125 rad.
                    val dx = (event.x - touchDownX) * -DRAG_ORBIT_ANGLE_AMPLITUDE
                    val dy = (event.y - touchDownY) * DRAG_ORBIT_ANGLE_AMPLITUDE

                    dragX = startDragX + (dy / density)
                    dragY = startDragY + (dx / density)
                    applyTilt()
                    return@setOnTouchListener true
                }
            }

            true
        }
    }

    /**
     * Resets every tilt source to zero because the springs now own rotationX/rotationY; the x
     * argument goes to springY and the y argument to springX. Clearing nextUpdateTime stops a
     * repeat spring-back until motion is seen again.
     */
    private fun fling(xVelocity: Float, yVelocity: Float) {
        dragX = 0f
        dragY = 0f
        roll = 0f
        pitch = 0f
        lastRotationMatrix.fill(0f)
        springX.setVelocity(yVelocity)
        springY.setVelocity(xVelocity)
        springX.start()
        springY.start()
        nextUpdateTime = -1
        settling = true
    }

    /**
     * Applies the combined sensor and drag tilt to the content view.
     */
    private fun applyTilt() {
        // The sum of the sensor and drag angles is clamped to ±π/4, then doubled and passed
        // through sin, so the output peaks at 0.1 × 180 = 18 degrees; for example, 0.2 rad gives
        // 0.1 × sin(0.4) × 180 ≈ 7 degrees.
        contentView.rotationX =
            (DEFAULT_ORBIT_ANGLE_AMPLITUDE * sin(2 * MathUtils.clamp(roll + dragX, (-PI / 4).toFloat(), (PI / 4).toFloat()).toDouble()) * 180).toFloat()
        contentView.rotationY =
            (DEFAULT_ORBIT_ANGLE_AMPLITUDE * sin(2 * MathUtils.clamp(pitch + dragY, (-PI / 4).toFloat(), (PI / 4).toFloat()).toDouble()) * 180).toFloat()
    }

    companion object {
        /**
         * Tilt amplitude, as a fraction of 180 degrees
         */
        private const val DEFAULT_ORBIT_ANGLE_AMPLITUDE = 0.1

        /**
         * Touch drag orbital angle amplitude following the movement
         */
        private const val DRAG_ORBIT_ANGLE_AMPLITUDE = .0025f
    }

    /**
     * Stops listening for rotation sensors.
     */
    internal fun stopListening() {
        // The guard makes repeated calls do nothing; the velocity tracker is released here, and
        // startListening obtains a new one.
        if (!listening) return
        listening = false
        sensorManager.unregisterListener(this)
        velocityTracker.recycle()
    }

    /**
     * Starts listening for rotation sensors to apply tilt.
     */
    internal fun startListening() {
        if (listening) return
        listening = true
        // A device without this sensor gets no registration and keeps only touch tilt; 50000 is
        // the sampling period in microseconds (50 ms).
        rotationSensor?.also {
            sensorManager.registerListener(this, it, 50000)
        }
        velocityTracker = VelocityTracker.obtain()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onSensorChanged(event: SensorEvent?) {
        if (settling) return

        // Only game rotation vector events are handled
        event?.takeIf { it.sensor.type == Sensor.TYPE_GAME_ROTATION_VECTOR }?.also {
            SensorManager.getRotationMatrixFromVector(rotationMatrix, it.values)

            // Compare against last rotation
            SensorManager.getAngleChange(angleChanges, rotationMatrix, lastRotationMatrix)
            rotationMatrix.copyInto(lastRotationMatrix)

            // Create velocity
            val velocity =
                hypot(angleChanges[1].toDouble(), angleChanges[2].toDouble()) / abs(it.timestamp - lastSensorTimestamp)
            // The first event only records a timestamp, and only once the angle change at index 0
            // or 1 is nonzero; it applies no tilt.
            if (lastSensorTimestamp == 0L) {
                // First sensor movement
                if (angleChanges[0] != 0f || angleChanges[1] != 0f) {
                    lastSensorTimestamp = it.timestamp
                }
                return
            }

            lastSensorTimestamp = it.timestamp
            // A speed below 2e-10 rad/ns counts as still; once 100 ms (100000000 ns) have passed
            // since the last movement, and no finger is down, the view springs back.
            if (velocity < 2e-10) {
                // Device is still: spring back once the quiet period has passed
                if (nextUpdateTime != -1L && nextUpdateTime < lastSensorTimestamp && flingEnabled) {
                    fling(0f, 0f)
                }
                return
            }
            nextUpdateTime = lastSensorTimestamp + 100000000

            // Each step's change is subtracted, so the content moves against the device's
            // rotation.
            roll -= angleChanges[1]
            pitch -= angleChanges[2]

            applyTilt()
        }
    }

    override fun onAnimationEnd(
        animation: Interpolators<*>?,
        canceled: Boolean,
        value: Float,
        velocity: Float
    ) {
        // Each spring reports its end separately; settling ends only when neither one is still
        // running.
        if (!springX.isRunning && !springY.isRunning) {
            settling = false
        }
    }
}

/**
 * Thin wrappers over SpringAnimation methods, used by the setup in init and by fling.
 */
private fun SpringAnimation.addListener(listener: Interpolators.OnAnimationEndListener) = addEndListener(listener)

private fun SpringAnimation.setMin(value: Float) = setMinValue(value)

private fun SpringAnimation.setMax(value: Float) = setMaxValue(value)

private fun SpringAnimation.setVelocity(velocity: Float) = setStartVelocity(velocity)
