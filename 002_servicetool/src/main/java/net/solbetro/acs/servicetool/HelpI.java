/*
 * Output contract for the tool: greeting, usage, messages, help and process exit.
 */
package net.solbetro.acs.servicetool;

public interface HelpI {
    public void greeting();
    public void usage();
    public void info(String str);
    public void append(String str);
    public void help();
    public void exit(int code);

}
