/* Stand-in for a missing part of the ROM root-shell helper (galdevio): root shells are reached through an Android su binary when the device has one; without one there is no root transport. */
package galdevio.root;

import android.content.Context;

import galdevio.nac.client.ICommandTransport;
import galdevio.nac.client.TransportFactory;

/** The "galdevio_root" service: hands out root shells. */
public class ShellTerminalController {
    private final Context context;

    public ShellTerminalController(Context context) {
        this.context = context;
    }

    public ICommandTransport getRootTransport() {
        return TransportFactory.getRootTransport(context);
    }
}
