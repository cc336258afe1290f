/* Stand-in for a missing part of the ROM root-shell helper (galdevio): root shells are reached through an Android su binary when the device has one; without one there is no root transport. */
package galdevio.app;

import android.content.Context;
import android.content.ContextWrapper;

import galdevio.nac.client.TransportFactory;
import galdevio.root.ShellTerminalController;

/** An app context that also serves the "galdevio_root" service. */
public class GaldevioContext {
    public static final String ROOT_SERVICE = "galdevio_root";

    private final Context context;

    public GaldevioContext(final Context base) {
        this.context = new ContextWrapper(base) {
            private ShellTerminalController controller;

            @Override
            public synchronized Object getSystemService(String name) {
                if (ROOT_SERVICE.equals(name)) {
                    if (controller == null) {
                        controller = new ShellTerminalController(base);
                    }
                    return controller;
                }
                return super.getSystemService(name);
            }
        };
    }

    public Context getContext() {
        return context;
    }

    /** The device has an su binary to reach root with. */
    public boolean hasRootPermission() {
        return TransportFactory.findSu() != null;
    }
}
