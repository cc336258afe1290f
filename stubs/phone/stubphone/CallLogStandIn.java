package stubphone;

/** Stands in for the phone's call log provider (content://call_log/calls). */
public class CallLogStandIn extends SqlProvider {
    public CallLogStandIn() {
        table("calls", "number TEXT, date INTEGER, duration INTEGER, type INTEGER, new INTEGER, name TEXT,"
                + " numbertype INTEGER, numberlabel TEXT, is_read INTEGER, presentation INTEGER DEFAULT 1");
    }
}
