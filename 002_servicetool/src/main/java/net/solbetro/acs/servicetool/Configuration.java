/*
 * Holds the service tool's command-line options. JCommander fills each field from its @Parameter
 * names, and Lombok's @Getter gives read access.
 */
package net.solbetro.acs.servicetool;

import com.beust.jcommander.Parameter;

import lombok.Getter;

/**
 * Command line options; Wrapper itself checks that a command and an address are given.
 */
@Getter
public class Configuration {
    @Parameter(names = "-c", description = "command name")
    private String cmd;

    @Parameter(names = "-i", description = "ip address in format ipv4 or hostname")
    private String ipAddress;

    @Parameter(names = { "-f", "--filename" }, description = "filename to output data")
    private String fileName;

    /**
     * This value stays when -p is absent; the controller program in stubs also listens on 7070 by
     * default.
     */
    @Parameter(names = { "-p", "--port" }, description = "udp port of controller")
    private int port = 7070;

    @Parameter(names = "-v", description = "verbose output")
    private boolean verbose;

    @Parameter(names = { "-h", "--help" }, help = true, description = "show usage")
    private boolean help;
}
