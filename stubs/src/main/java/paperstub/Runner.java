// Part of the stand-in Paper server: the start of a server in the current folder, with one world and the plug-ins in plugins/.
package paperstub;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Ticks 20 times a second; each line typed at standard input runs as a console command, and "stop" stops the server.
 * With the argument --no-lifecycle-api the server lacks the Paper lifecycle API, as Spigot does.
 */
public final class Runner {
    private static volatile boolean running = true;

    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(new File("."), !(args.length > 0 && args[0].equals("--no-lifecycle-api")));
        server.createWorld("world");
        server.loadPlugins();
        server.enablePlugins();
        System.out.println("Done! Type a command, or \"stop\" to stop the server.");

        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
                    if (!line.isBlank()) {
                        server.queueConsoleCommand(line.trim());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            running = false;
        }, "Console reader");
        console.setDaemon(true);
        console.start();

        while (running) {
            long start = System.currentTimeMillis();
            server.tick();
            long rest = StubScheduler.TICK_MILLIS - (System.currentTimeMillis() - start);
            if (rest > 0) {
                Thread.sleep(rest);
            }
        }
        System.out.println("Stopping the server");
        server.shutdown();
        System.exit(0);
    }
}
