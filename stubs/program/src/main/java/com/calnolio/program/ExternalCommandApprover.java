// Stand-in for the maker's program library: approves the commands the manager may start: its own
// executables under the program directory, and Windows' service control program sc.exe.
package com.calnolio.program;

import com.calnolio.file.JdkFileBridge;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ExternalCommandApprover {
    private ExternalCommandApprover() {
    }

    public static ProcessBuilder checkAllowedCommandAndParameters(ProcessBuilder builder) throws IOException {
        if (builder.command().isEmpty()) {
            throw new IOException("no command given");
        }
        String command = builder.command().get(0);
        if (command.equals("sc.exe")) {
            return builder;
        }
        Path executable = Path.of(command);
        Path programDirectory = JdkFileBridge.toJdkPath(ProgramPaths.get().programDirectory.path);
        if (executable.isAbsolute() && executable.normalize().startsWith(programDirectory) && Files.isRegularFile(executable)) {
            return builder;
        }
        throw new IOException("command not approved: " + command);
    }
}
