/*
 * Drives a Robolectric activity and service by hand. step drains the started and stopped service
 * and activity queues that the shadow application records, then advances the paused main looper by
 * the wall-clock time since the last step. Tests and Ide.await call step in a loop while other
 * threads talk over sockets, so delayed tasks on the main looper fire close to real time.
 */
package anywheresoftware.b4a.designer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Android's part, played by Robolectric: launches Designer, runs the ConnectorService that it
 * starts and stops, replaces a finished Designer with the one it starts, and runs the main looper
 * in step with real time. Run as the README says; the tests share it.
 */
@RunWith(RobolectricTestRunner.class)
public class DesignerHost {
	ActivityController<Designer> activity;
	ServiceController<ConnectorService> service;
	private long lastStep;

	public Designer launch(Intent intent) {
		lastStep = System.currentTimeMillis();
		activity = Robolectric.buildActivity(Designer.class, intent).setup();
		step();
		return activity.get();
	}

	/** One turn of the host; false once Designer has finished with nothing after it. */
	public boolean step() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// A stop request destroys the running service. A start later in the same step then builds
		// a fresh one, since service is null again.
		while (app.getNextStoppedService() != null && service != null) {
			service.destroy();
			service = null;
		}
		if (activity.get().isFinishing()) {
			Intent next = app.getNextStartedActivity();
			// The finishing activity goes through the rest of its lifecycle before the next one is
			// built from the intent it started.
			activity.pause().stop().destroy();
			if (next == null)
				return false;
			activity = Robolectric.buildActivity(Designer.class, next).setup();
		}
		for (Intent i = app.getNextStartedService(); i != null; i = app.getNextStartedService()) {
			// Every queued start intent goes to the one live service instance.
			if (service == null)
				service = Robolectric.buildService(ConnectorService.class, i).create();
			service.withIntent(i).startCommand(0, 0);
		}
		long now = System.currentTimeMillis();
		// idleFor runs the tasks that fell due in the elapsed time; for example, a 10 ms sleep
		// between steps lets a task posted 10 ms ahead run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastStep));
		lastStep = now;
		return true;
	}

	@Test
	public void run() throws InterruptedException {
		// Sends Android log output to the console so the running designer can be watched.
		ShadowLog.stream = System.out;
		launch(new Intent(Intent.ACTION_MAIN));
		while (step())
			Thread.sleep(10);
	}
}
