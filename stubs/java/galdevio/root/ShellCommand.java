/* Stand-in for a missing part of the ROM root-shell helper (galdevio): root shells are reached through an Android su binary when the device has one; without one there is no root transport. */
package galdevio.root;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import galdevio.nac.client.ICommandTransport;

/** Queues command lines and sends them to a root shell; their output goes where the lines say. */
public class ShellCommand {
    private final ICommandTransport transport;
    private final List<String> lines = new ArrayList<String>();

    public ShellCommand(ICommandTransport transport) {
        this.transport = transport;
    }

    public ShellCommand addCommand(String... cmd) {
        if (cmd == null || cmd.length == 0) {
            return this;
        }
        StringBuilder line = new StringBuilder();
        for (String part : cmd) {
            line.append(part).append(' ');
        }
        line.append('\n');
        synchronized (lines) {
            lines.add(line.toString());
        }
        return this;
    }

    public ShellCommand exec() throws IOException {
        if (transport == null) {
            throw new IOException("no root shell");
        }
        synchronized (lines) {
            transport.onBeforeExec();
            for (String line : lines) {
                transport.write(line);
            }
            transport.flush();
            transport.onAfterExec();
            lines.clear();
        }
        return this;
    }
}
