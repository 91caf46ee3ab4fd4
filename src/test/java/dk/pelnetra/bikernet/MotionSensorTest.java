/*
 * Feeds accelerometer readings through the shadow SensorManager. It checks that service.isMoving
 * follows them when useSensors is "yes", and that no listener is registered otherwise.
 */
package dk.pelnetra.bikernet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

public class MotionSensorTest extends AppTestBase {
    ShadowSensorManager sensors;
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    @Before
    public void addAccelerometer() {
        sensors = shadowOf(app.getSystemService(SensorManager.class));
        sensors.addSensor(accelerometer);
    }

    void reading(float x, float y, float z) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{x, y, z}).build());
    }

    @Test
    public void accelerometerSetsWhetherTheRiderMoves() throws Exception {
        launch("useSensors", "yes");
        // The first reading alone is expected to count as moving.
        reading(0f, 0f, 9.8f);
        assertTrue(service.isMoving);
        // Keeps readings more than a second apart in wall-clock time, which idle() does not
        // advance.
        Thread.sleep(1001);
        reading(0.05f, 0f, 9.8f); // still, within the sensitivity
        assertFalse(service.isMoving);
        Thread.sleep(1001);
        reading(0.05f, 0.5f, 9.8f);
        assertTrue(service.isMoving);
    }

    @Test
    public void noListenerUnlessUseSensorsIsYes() throws Exception {
        launch();
        assertTrue(sensors.getListeners().isEmpty());
    }
}
