package net.solbetro.acs.protocol;

/**
 * A command message: the command word, then its parameters and payload.
 */
public class Msg extends MsgAbs {

    private Msg(Cmds command) {
        super(command);
    }

    public static Msg fromCommand(Cmds command) {
        return new Msg(command);
    }
}
