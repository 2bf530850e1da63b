// Part of the stand-in Paper server: the console, which prints each message as plain text on standard output.
package paperstub;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.command.ConsoleCommandSender;

public class StubConsole implements ConsoleCommandSender {
    private final SenderState state = new SenderState(true);

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(SenderState.plain(message));
    }

    @Override
    public void sendMessage(String message) {
        state.receive(message);
        System.out.println(message);
    }

    @Override
    public boolean hasPermission(String name) {
        return state.hasPermission(name);
    }

    @Override
    public boolean isOp() {
        return true;
    }

    /** Every message printed so far. */
    public List<String> getMessages() {
        return state.messages();
    }

    public void clearMessages() {
        state.clear();
    }
}
