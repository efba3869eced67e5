/*
 * Plays a sync without any network. The three prepare hooks succeed at once, and run steps through
 * states 0, 1, 2 and 4 with fixed pauses. It then reports an exit code taken from the stored
 * SyncState, saves the statistics, posts event 518 and sets state and sub-state to 7.
 */
package app.sync.soap;

import app.diag.model.Event;
import app.diag.model.EventSink;
import app.diag.model.SyncState;
import app.diag.storage.KeyboxStore;

public class SyncRunner extends SyncTask {

	public SyncRunner(EventSink sink, KeyboxStore store) {
		super(sink, store);
	}

	@Override
	public int prepareConnect() {
		return ErrorCodes.SUCCESS;
	}

	@Override
	public int prepareSend() {
		return ErrorCodes.SUCCESS;
	}

	@Override
	public int prepareReceive() {
		return ErrorCodes.SUCCESS;
	}

	@Override
	public void run() {
		try {
			// steps through the sync states with fixed delays
			setState(0);
			// The pauses add up to 7 seconds (1 + 1 + 3 + 2), and state 3 is never entered.
			Thread.sleep(1000);

			setState(1);
			Thread.sleep(1000);

			setState(2);
			Thread.sleep(3000);

			setState(4);
			Thread.sleep(2000);
		} catch (Exception e) {
		} finally {
			// Runs even when the sleeps are interrupted, since the catch ignores every exception.
			// The exit code comes from demoSyncError, and with autoIncrementDemoError set the
			// stored value is bumped and saved, so successive runs report 5, then 6, and so on.
			SyncState syncState = new SyncState();
			syncSession.loadSyncState(syncState);
			statistics.exitCode = syncState.demoSyncError;
			if (syncState.autoIncrementDemoError) {
				syncState.demoSyncError += 1 ;
				syncSession.saveSyncState(syncState);
			}
			statistics.launchType = 0;
			statistics.endTime = System.currentTimeMillis();
			syncSession.saveStatistics(statistics);
			Event e = new Event(518, statistics);
			postEvent(e);
			state = 7;
			subState = 7;
		}
	}

}
