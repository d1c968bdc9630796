/*
 * Verbose output mode. It prints a greeting header, prints info messages as full lines, and prints
 * append text without a newline.
 */
package net.solbetro.acs.servicetool;

public class HelpVervose extends HelpAbs {
	
    @Override
    public void greeting() {
        System.out.println("\nService: ");
    }    

    @Override
    public void info(String str) {
        System.out.println(str);
    }

    @Override
    public void append(String str) {
        System.out.print(str);
    }

}
