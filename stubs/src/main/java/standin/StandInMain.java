// Stand-in server console: starts the server (args: plugin jar, server folder "run"), then runs typed lines from stdin.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import su.nightexpress.excellenteconomy.api.ExcellentEconomyAPI;

public final class StandInMain {
    private StandInMain() {
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = StandInServer.start(new File(args.length > 1 ? args[1] : "run"));
        if (args.length > 0 && !args[0].isBlank()) server.loadPlugin(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (line.isBlank()) continue;
            try {
                run(server, line.trim().split("\\s+"));
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        server.stop();
    }

    private static String from(String[] words, int start) {
        return String.join(" ", Arrays.copyOfRange(words, start, words.length));
    }

    private static void run(StandInServer server, String[] w) {
        switch (w[0]) {
            case "join" -> server.join(w[1]);
            case "bedrock" -> server.bedrock(w[1]);
            case "quit" -> server.quit(w[1]);
            case "op" -> server.op(w[1]);
            case "perm" -> server.perm(w[1], w[2], w.length < 4 || Boolean.parseBoolean(w[3]));
            case "show" -> System.out.println(server.show(w[1]));
            case "eco" -> server.eco(w[1], w[2], Double.parseDouble(w[3]));
            case "bal" -> ExcellentEconomyAPI.instance().getCurrencyIds()
                .forEach(c -> System.out.println("[bal] " + w[1] + " " + c + " " + server.bal(w[1], c)));
            case "console" -> server.console(from(w, 1));
            case "wait" -> server.waitTicks(Integer.parseInt(w[1]));
            default -> runPlayer(server, w);
        }
    }

    /** `<name> /<command…>`, `<name> click <slot>`, `<name> close`, `<name> form <n | value…| close>`, `<name> dialog <n> [key=value…]`. */
    private static void runPlayer(StandInServer server, String[] w) {
        String name = w[0];
        String action = w.length > 1 ? w[1] : "";
        if (action.startsWith("/")) {
            server.command(name, from(w, 1));
            return;
        }
        switch (action) {
            case "click" -> server.click(name, Integer.parseInt(w[2]));
            case "close" -> server.close(name);
            case "form" -> {
                if (w.length == 3 && w[2].equals("close")) server.formClose(name);
                else server.form(name, Arrays.copyOfRange(w, 2, w.length));
            }
            case "dialog" -> {
                Map<String, String> inputs = new HashMap<>();
                for (int i = 3; i < w.length; i++) {
                    String[] pair = w[i].split("=", 2);
                    inputs.put(pair[0], pair.length > 1 ? pair[1] : "");
                }
                server.dialog(name, Integer.parseInt(w[2]), inputs);
            }
            default -> System.out.println("error: unknown line: " + String.join(" ", w));
        }
    }
}
