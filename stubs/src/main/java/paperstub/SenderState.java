// Part of the stand-in Paper server: what a command sender holds (op, granted permissions, messages received).
package paperstub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.permissions.Permission;

final class SenderState {
    private final Map<String, Boolean> granted = new ConcurrentHashMap<>();
    private final List<String> messages = new ArrayList<>();
    volatile boolean op;

    SenderState(boolean op) {
        this.op = op;
    }

    /** Ops hold every permission; others hold what was granted to them, else the permission's default. */
    boolean hasPermission(String name) {
        // Ops pass every check here, even denied ones; in Bukkit a value set for them, or the
        // default for ops, decides.
        if (op) {
            return true;
        }
        Boolean value = granted.get(name);
        if (value != null) {
            return value;
        }
        Permission permission = Bukkit.getPluginManager().getPermission(name);
        return permission != null && permission.getDefault().getValue(false);
    }

    void grant(String name, boolean value) {
        granted.put(name, value);
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    synchronized void receive(String message) {
        messages.add(message);
    }

    synchronized List<String> messages() {
        return List.copyOf(messages);
    }

    synchronized void clear() {
        messages.clear();
    }
}
