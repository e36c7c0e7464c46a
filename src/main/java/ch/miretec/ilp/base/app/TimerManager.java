/*
 * Runs delayed or repeating java.util.Timer tasks, one Timer per id, and reports to a single
 * listener given at construction. startClock and startCountdown tick once a second and write
 * elapsed and remaining times into the caller's userInfo map before calling the listener.
 * cancelAll stops and forgets every stored Timer. Callbacks run on each Timer's own thread.
 */
package ch.miretec.ilp.base.app;

import ch.miretec.ilp.base.text.NumberParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class TimerManager {

	public static Logger log = Logger.getLogger(TimerManager.class);

	private Map<String, Timer> timers = new HashMap<>();

	public static interface TimerListener {
		void onTimerEvent(String timerId, Map<String, Object> userInfo);

		void onTick(Map<String, Object> userInfo);

		void onFinish(Map<String, Object> userInfo);
	}

	private TimerListener listener;

	public TimerManager(TimerListener listener) {
		this.listener = listener;
	}

	public void scheduleTimer(String timerId, Map<String, Object> userInfo, int delay, int interval) {
		TimerTask timerTask = createTask(timerId, userInfo);
		scheduleTask(timerId, userInfo, delay, interval, timerTask);
	}

	public void scheduleTask(String taskId, Map<String, Object> userInfo, int delay, int taskInterval, final TimerTask timerTask) {
		// The Timer is not a daemon, so it keeps the JVM running until it is cancelled.
		Timer timer = new Timer(taskId, false);
		timers.put(taskId, timer);

		// A positive interval repeats the task every interval milliseconds after the first delay;
		// zero or less runs it once.
		if (taskInterval > 0) {
			timer.scheduleAtFixedRate(timerTask, delay, taskInterval);
		} else {
			timer.schedule(timerTask, delay);
		}
	}

	public void cancelAll() {
		Iterator<Timer> iterator = timers.values().iterator();
		while (iterator.hasNext()) {
			Timer timer = iterator.next();
			timer.cancel();
			iterator.remove();
		}
	}

	public void startClock(String timerName, final int currentClockTimeInSec, final Map<String, Object> userInfo) {
		scheduleTask(timerName, userInfo, 1000, 1000, new TimerTask() {
			// Counting starts from the given value, so a start of 59 reports 60 on the first tick,
			// one second in.
			int clockTimePassedInSec = currentClockTimeInSec;

			@Override
			public void run() {
				clockTimePassedInSec++;
				userInfo.put("clockTimePassedInSec", clockTimePassedInSec);
				String clockTimePassed = NumberParser.formatSeconds(Integer.valueOf(clockTimePassedInSec));
				userInfo.put("clockTimePassedAsString", clockTimePassed);
				listener.onTick(userInfo);
			}
		});
	}

	public void startCountdown(String timerName, final int currentClockTimeInSec, final int totalCountdownTimeInSec, final Map<String, Object> userInfo) {
		scheduleTask(timerName, userInfo, 1000, 1000, new TimerTask() {
			int clockTimePassedInSec = currentClockTimeInSec;
			// Example: a total of 10 and a current of 7 leave 3. That gives three ticks with 2, 1
			// and 0 left, each calling onFinish, and later ticks do nothing. If current is at
			// least total, the listener is never called.
			int countdownTimeLeftInSec = totalCountdownTimeInSec - clockTimePassedInSec;

			@Override
			public void run() {
				if (countdownTimeLeftInSec > 0) {
					clockTimePassedInSec++;
					countdownTimeLeftInSec--;
					userInfo.put("clockTimePassedInSec", clockTimePassedInSec);
					userInfo.put("countdownTimeLeftInSec", countdownTimeLeftInSec);
					String clockTimePassed = NumberParser.formatSeconds(Integer.valueOf(clockTimePassedInSec));
					String countdownTimeLeft = NumberParser.formatSeconds(Integer.valueOf(countdownTimeLeftInSec));
					userInfo.put("clockTimePassedAsString", clockTimePassed);
					userInfo.put("countdownTimeLeftAsString", countdownTimeLeft);
					listener.onFinish(userInfo);
				}
			}
		});
	}

	private TimerTask createTask(final String timerId, final Map<String, Object> userInfo) {
		return new TimerTask() {
			@Override
			public void run() {
				listener.onTimerEvent(timerId, userInfo);
			}
		};
	}
}
