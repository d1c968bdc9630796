/*
 * Parses the command line into a Configuration, picks the output mode, and checks the command and
 * target address. It then runs one Service call and exits on failure. The constructor does all
 * parsing and checking, so doService can rely on cmd and ip being set. Any invalid input ends the
 * process through help.exit before doService is reached.
 */
package net.solbetro.acs.servicetool;

import com.beust.jcommander.JCommander;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import net.solbetro.acs.protocol.Service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Wrapper {
    private final static Logger log = LoggerFactory.getLogger(Wrapper.class);
    
    private final Configuration conf = new Configuration();
	private InetAddress ip;
	
    private Commands cmd;
    /**
     * Starts quiet, so parse errors in the constructor are reported before the verbose flag is
     * known.
     */
    private HelpI help = new HelpInfo();

    public Wrapper(String[] args) {
        log.info("start");

        if (log.isTraceEnabled()) {
        	Arrays.asList(args).forEach(s -> log.trace("param: {}", s));
        }

        try {
            // JCommander fills conf from args. A parse error is logged and exits with code 1, so
            // init never runs.
            new JCommander(conf, null, args);
        } catch (Exception e) {
            log.error(e.getMessage());
            help.exit(1);
        }

    	init();
    }

    private void init() {
        log.trace("init session");

        // set verbose helper
        log.debug("verbose {}", conf.isVerbose());
        // Verbose mode must be chosen before greeting and help so that those calls use the right
        // mode.
        if(conf.isVerbose()) {
            help= new HelpVervose();
        }
        help.greeting();
        
        // quit with help
        if (conf.isHelp()) {
        	help.help();
        	help.exit(0);
        }
        
        // set cmd
        if(null != conf.getCmd()) {
            try {
                // The name must match a constant exactly, e.g. "REBOOT". Input such as "reboot"
                // throws and exits with code 1.
                cmd = Commands.valueOf(conf.getCmd());
            } catch (Exception e) {
                log.error(e.getMessage());
                help.exit(1);
            }
        } else {
            log.debug("whitout command");
            help.info("Command required");
            help.help();
            help.exit(1);
        }

        // set ip address
        try {
        	if (null != conf.getIpAddress() && 0 != conf.getIpAddress().length()) {				
                ip = InetAddress.getByName(conf.getIpAddress());
        	} else {
				// A missing or empty address goes down the same invalid-address path as an
				// unresolvable host.
				throw new UnknownHostException();
        	}
        } catch (UnknownHostException e) {
            log.error("ip address {}", conf.getIpAddress());
            help.info("Invalid ip address");
        	help.help();
            help.exit(1);
        }
    }

    public void doService() {
		boolean resp = false;
		log.debug("execute the cmd {}", cmd);
		Service svc = new Service(ip, conf.getPort());
		
		help.info("Executing " + cmd.toString());

		switch (cmd) {
            case GET_CONFIG:
			    resp = svc.doGetConfig(conf.getFileName());
			    break;
            case HW_INFO:
			    resp = svc.doHwInfo(conf.getFileName());
			    break;
            case PUT_CONFIG:
			    resp = svc.doPutConfig(conf.getFileName());
			    break;
            case REBOOT:
			    resp = svc.doReboot();
                break;
            case RUN_LOADER:
                resp = svc.doRunLoader();
                break;
            case SEND_FILE:
			    resp = svc.doSendFile(conf.getFileName());
			    break;
            case SEND_FIRMWARE:
			    resp = svc.doSendFirmware(conf.getFileName());
			    break;
            case SCAN:
			    resp = svc.doScanControllers();
			    break;				
            case GET_INFO:
			    resp = svc.doReadApplicationInfo(conf.getFileName());
			    break;				
            case READ_BOOTLOG:
			    resp = svc.doReadBootlog();
                break;
			default:
				break;
		}

		// A command returning false ends with exit code 1, and so does the default branch, which
		// leaves resp false.
		if (false == resp) {
            log.error("Not executed");
            help.exit(1);
		} else {
			log.info("Done {}", cmd.toString());
            help.info("Done " + cmd.toString());
		}
	}
}
