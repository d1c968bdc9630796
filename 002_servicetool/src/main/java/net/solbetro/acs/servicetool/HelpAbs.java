/*
 * Holds the help behaviour shared by both output modes: the usage text with aligned columns, help
 * mapped to usage, and ending the process with a logged exit code. Subclasses supply only
 * greeting, info and append, which decide how much the tool prints.
 */
package net.solbetro.acs.servicetool;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HelpAbs implements HelpI {
    private final static Logger log = LoggerFactory.getLogger(HelpAbs.class);
    
    static final String ALIGN_LEFT = "     ";
    static final String USAGE = "";

    /**
     * Format line to disply a help.
     * 
     * @param prefix The prefix
     * @param text The line content
     * @param padSize The padding size
     * 
     * @return string with the formated line
     */
    private static String formatLine(String prefix, String text, int padSize) {
        final StringBuilder sb = new StringBuilder(128);

        final int length = prefix.length();

        sb.append(ALIGN_LEFT);
        sb.append(prefix);
        sb.append(':');
        // Pads so the text starts at a fixed column. With padSize 20 and the prefix "-p, --port"
        // (10 chars), ten spaces follow the colon. A prefix of 20 or more chars gets no padding.
        for (int i = 0; i < padSize - length; i++) {
            sb.append(' ');
        }

        sb.append(text);

        return sb.toString();
    }

    @Override
    public void usage() {
		System.out.println("\njava -jar service-<VERSION_INFO>.jar -c [CMD] -i [IP] [OPTIONS]\n");
        System.out.println("[CMD]: command name");
        Arrays.asList(Commands.values())
                .forEach((c) -> System.out.println(formatLine(c.toString(), c.getDesc(), 20)));
        System.out.println("[IP]: ip address in format ipv4 or hostname\n");

        System.out.println("[OPTIONS]: options to change the behavior");
        System.out.println(formatLine("-f, --filename", "filename to output data", 20));
        System.out.println(formatLine("-p, --port", "udp port of controller", 20));
    }
    
    @Override
    public void help() {
        usage();
    }
    
    @Override
    public void exit(int code) {
        // A zero code ends quietly. Any other code is logged and printed as an error before the
        // JVM stops.
        if (0 != code) {
            log.error("exit code {}", code);
            System.out.println(String.format("ERROR, code=%d", code));
        }
        log.debug( "end session");
        System.exit(code);
    }

}
