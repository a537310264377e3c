package app.gltf.loader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_5250;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateChecker {

    /**
     * Version lookup endpoint; the response body is read as JSON and its "versions" array is
     * inspected.
     */
    private final String projectUrl = "https://api.modrinth.com/v2/project/FR2inWJY";
    private final String knownVersion = "P1E1SzQl";
    /**
     * The constructor reads this before any setter can run, so the check and join listener always
     * start for a newly built instance.
     */
    public volatile boolean enabled = true;
    private volatile boolean updateAvailable = false;

    public UpdateChecker() {
        if (!enabled) return;

        // Runs on a pool thread so the constructor never blocks on the network; the result appears
        // later through the volatile flag.
        CompletableFuture.runAsync(this::checkForUpdate);

        // The listener fires on every join, so the notice repeats each time while the flag stays
        // set.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            if (updateAvailable) {
                class_5250 msg = class_2561.method_43470("")
                        .method_10852(class_2561.method_43470(ModContext.getName() + " ").method_27695(class_124.field_1067, class_124.field_1060))
                        .method_10852(class_2561.method_43470("➜ ").method_27695(class_124.field_1067, class_124.field_1065))
                        .method_10852(class_2561.method_43470("Update is available! [Click here]").method_27695(class_124.field_1060, class_124.field_1073)
                                .method_27694(style -> style
                                        .method_10958(new class_2558(
                                                class_2558.class_2559.field_11749,
                                                "https://modrinth.com/mod/blockprintr/versions"))
                                        .method_10949(new class_2568(
                                                class_2568.class_5247.field_24342,
                                                class_2561.method_43470("Open Modrinth page"))))
                        );
                client.field_1724.method_7353(msg, false);
            }
        });
    }

    private void checkForUpdate() {
        try {
            HttpURLConnection connection = (HttpURLConnection) URI.create(projectUrl).toURL().openConnection();
            connection.setRequestMethod("GET");
            connection.connect();

            if (connection.getResponseCode() == 200) {
                InputStream inputStream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();

                JSONArray versions = new JSONObject(sb.toString()).optJSONArray("versions");
                // The last array entry is compared with the known version id; any difference, not
                // only a newer one, sets the flag. A missing or empty array leaves it false.
                if (versions != null && !versions.isEmpty() && !knownVersion.equals(versions.getString(versions.length() - 1))) {
                    updateAvailable = true;
                }
            }
        } catch (Exception e) {
            // Network, HTTP or parse failures are printed and leave the flag false.
            e.printStackTrace();
        }
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public void setEnabled(boolean enable) {
        this.enabled = enable;
    }

    public static void main(String[] args) throws InterruptedException {
        UpdateChecker checker = new UpdateChecker();
        // The check is asynchronous, so the result is read after a fixed wait; a slower response
        // reports up to date.
        Thread.sleep(3000); // Wait for network result
        if (checker.isUpdateAvailable()) {
            System.out.println("Update required!");
        } else {
            System.out.println("You are up to date.");
        }
    }
}
