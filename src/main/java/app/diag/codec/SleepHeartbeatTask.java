package app.diag.codec;

import app.diag.model.EventSink;
import app.diag.storage.KeyboxStore;
import app.sync.soap.ErrorCodes;
import app.util.DateUtils;

/**
 * The demo heartbeat (deactivated store): no network. It waits as an exchange would, then
 * reports success with the device time as the server time.
 */
public class SleepHeartbeatTask extends BaseHeartbeatTask {

    public SleepHeartbeatTask(EventSink eventListener, KeyboxStore store) {
        super(eventListener, store);
    }

    @Override
    protected int beat(EventRecord record) throws Exception {
        Thread.sleep(2000);
        record.serverTime = DateUtils.formatCompactDateTime(DateUtils.now());
        return ErrorCodes.SUCCESS;
    }
}
