/*
 * Stand-in for the RMI activation API's ActivationGroupDesc, which left the JDK in 17:
 * the command and property overrides of an activation group, as the activation daemon
 * hands them to its exec policy.
 */
package java.rmi.activation;

import java.io.Serializable;
import java.util.Properties;

public final class ActivationGroupDesc implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Properties props;
    private final CommandEnvironment env;

    public ActivationGroupDesc(Properties overrides, CommandEnvironment cmd) {
        this.props = overrides;
        this.env = cmd;
    }

    public Properties getPropertyOverrides() {
        return props;
    }

    public CommandEnvironment getCommandEnvironment() {
        return env;
    }

    public static class CommandEnvironment implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String command;
        private final String[] options;

        public CommandEnvironment(String cmdpath, String[] argv) {
            this.command = cmdpath;
            this.options = argv == null ? new String[0] : argv.clone();
        }

        public String getCommandPath() {
            return command;
        }

        public String[] getCommandOptions() {
            return options.clone();
        }
    }
}
