/*
 * Stand-in for the Paper server console: starts the stand-in server with InvestPlugin and reads
 * lines from standard input until stop or its end, ticking 20 times a second meanwhile.
 *   args: [data folder, default run/plugins/InvestPlugin] [--no-economy]
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class Console {

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        String folder = "run/plugins/InvestPlugin";
        boolean economy = true;
        for (String arg : args) {
            if (arg.equals("--no-economy")) {
                economy = false;
            } else {
                folder = arg;
            }
        }
        Host host = new Host(new File(folder), economy, System.out::println);
        host.setRealTime(true);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
            } catch (Exception e) {
                System.err.println("Console input closed: " + e);
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);

        host.start();
        System.out.println(Host.LINES);
        reader.start();
        // Each pass handles at most one typed line, then sleeps 50 ms and ticks, so slow work
        // drops the rate below 20 ticks a second, which a real server works to keep.
        while (true) {
            String line = lines.poll();
            if (line != null) {
                System.out.println("> " + line);
                if (!host.handle(line)) break;
            }
            host.advance(1);
        }
        host.stop();
        System.out.println("Server stopped.");
    }
}
