/*
 * Quiet output mode. Greeting, info and append print nothing, so only usage and exit errors
 * appear.
 */
package net.solbetro.acs.servicetool;

public class HelpInfo extends HelpAbs {
    
    @Override
    public void greeting() {
        //empty
    }

    @Override
    public void info(String msg) {
        //empty
    }

    @Override
    public void append(String msg) {
        //empty
    }

}
