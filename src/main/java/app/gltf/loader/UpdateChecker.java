/*
 * Checks in the background whether a newer build of the mod exists for the fabric loader and game
 * version 1.21.4, and tells the player in chat on joining a world. checkUpdate hashes the mod's
 * own jar with SHA-1, then hands checkForUpdate to another thread and registers a join listener.
 * The task reads fileHash, which is written before the task is submitted. It writes the volatile
 * updateAvailable flag, which the listener and isUpdateAvailable read. The flag starts false, and
 * nothing here sets it back once it is true.
 */
package app.gltf.loader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_5250;

import org.json.JSONArray;
import org.json.JSONObject;

import shop.dream.blockprintr.PrintrMod;

public class UpdateChecker {

    private final String projectUrl = "https://api.modrinth.com/v2/project/FR2inWJY";
    private final String versionFileUrl = "https://api.modrinth.com/v2/version_file/";
    private final String knownVersion = "P1E1SzQl";
    /**
     * checkUpdate reads this after the options are loaded, so the check and join listener start
     * only while the option is on.
     */
    public volatile boolean enabled = true;
    private volatile boolean updateAvailable = false;
    /**
     * Lower-case hex SHA-1 of the mod jar. It stays null when no .jar path was hashed.
     */
    private String fileHash;

    public UpdateChecker() {
    }

    public void checkUpdate() {
        // With enabled false nothing is hashed, sent or registered. Each call that runs registers
        // another join listener and sends another request.
        if (this.enabled) {
            FabricLoader.getInstance().getModContainer(PrintrMod.getModID()).ifPresent((container) -> {
                // hash the first jar of this mod that can be read
                for (Path path : container.getOrigin().getPaths()) {
                    File file = path.toFile();
                    if (!file.getName().endsWith(".jar")) {
                        continue;
                    }

                    try {
                        this.fileHash = sha1(file);
                    } catch (IOException | NoSuchAlgorithmException e) {
                        e.printStackTrace();
                        // A failed read moves on to the next path. The break after a success keeps
                        // the first hash.
                        continue;
                    }
                    break;
                }
            });
            // Runs off the main thread; updateAvailable is volatile so the join handler sees the
            // result.
            // Runs on a pool thread so the constructor never blocks on the network; the result appears
            // later through the volatile flag.
            CompletableFuture.runAsync(this::checkForUpdate);
            // The flag is checked at each join, not at registration. A result that arrives after
            // the first join therefore shows on a later one, and the message repeats on every join
            // while the flag is true.
            ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
                if (this.updateAvailable) {
                    // Three parts, each with two formatting codes, are joined onto an empty root
                    // text. The last part also gets a click action that opens the versions page
                    // and a hover text.
                    class_5250 clickMsg = class_2561.method_43470("").method_10852(class_2561.method_43470(PrintrMod.getModName() + " ").method_27695(new class_124[]{class_124.field_1067, class_124.field_1060})).method_10852(class_2561.method_43470("\u279c ").method_27695(new class_124[]{class_124.field_1067, class_124.field_1065})).method_10852(class_2561.method_43470("Update is available! [Click here]").method_27695(new class_124[]{class_124.field_1060, class_124.field_1073}).method_27694((style) -> {
                        return style.method_10958(new class_2558(class_2558.class_2559.field_11749, "https://modrinth.com/mod/blockprintr/versions")).method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("Open Versions")));
                    }));
                    client.field_1724.method_7353(clickMsg, false);
                }

            });
        }

    }

    private void checkForUpdate() {
        try {
            String currentVersion = "1.21.4";
            // The blockprintr.versionsApi system property can replace the base address. The hash
            // goes in the path, and algorithm=sha1 names how it was computed.
            String apiUrl = System.getProperty("blockprintr.versionsApi", "https://api.modrinth.com/v2") + "/version_file/" + this.fileHash + "/update?algorithm=sha1";
            URI uri = URI.create(apiUrl);
            HttpURLConnection conn = (HttpURLConnection)uri.toURL().openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("User-Agent", "BlockPrintrUpdater/1.0");
            conn.setDoOutput(true);
            // The JSON body narrows candidate versions to loaders ["fabric"] and game_versions
            // ["1.21.4"]. It holds only ASCII, so the default charset used by getBytes does not
            // change it.
            JSONObject payload = new JSONObject();
            JSONArray loaders = new JSONArray();
            loaders.put("fabric");
            payload.put("loaders", loaders);
            JSONArray gameVersions = new JSONArray();
            gameVersions.put(currentVersion);
            payload.put("game_versions", gameVersions);
            byte[] postData = payload.toString().getBytes();
            conn.getOutputStream().write(postData);
            conn.getOutputStream().flush();
            conn.getOutputStream().close();
            // getResponseCode completes the exchange and blocks this pool thread. Codes other than
            // 200 and 404 are only logged.
            int respCode = conn.getResponseCode();
            if (respCode == 200) {
                InputStream in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder respBuilder = new StringBuilder();

                String jsonResponse;
                while((jsonResponse = reader.readLine()) != null) {
                    respBuilder.append(jsonResponse);
                }

                reader.close();
                jsonResponse = respBuilder.toString();
                JSONObject json = new JSONObject(jsonResponse);
                JSONArray files = json.optJSONArray("files");
                boolean foundPrimary = false;
                // Only the first file flagged primary is examined, because every path through it
                // ends the loop. The flag turns true only when that file's sha1 exists and differs
                // from the local hash, ignoring case. A server hash that matches except in letter
                // case counts as up to date.
                if (files != null) {
                    for(int i = 0; i < files.length(); ++i) {
                        JSONObject file = files.getJSONObject(i);
                        if (file.optBoolean("primary", false)) {
                            foundPrimary = true;
                            JSONObject hashes = file.optJSONObject("hashes");
                            if (hashes != null) {
                                String latestHash = hashes.optString("sha1", null);
                                if (latestHash != null && !latestHash.equalsIgnoreCase(this.fileHash)) {
                                    this.updateAvailable = true;
                                    break;
                                }

                                PrintrMod.LOGGER.info("You are up to date.");
                                break;
                            }
                            break;
                        }
                    }
                }

                if (!foundPrimary) {
                    PrintrMod.LOGGER.info("Primary file not found in the Modrinth version update response.");
                }
            } else if (respCode == 404) {
                PrintrMod.LOGGER.info("Hash not found in Modrinth?");
                this.updateAvailable = true;
            } else {
                PrintrMod.LOGGER.info("Update request failed with response code: " + respCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public void setEnabled(boolean enable) {
        this.enabled = enable;
    }

    /**
     * Waits a fixed three seconds and then reads the flag once. A slower response is printed as up
     * to date.
     */
    public static void main(String[] args) throws InterruptedException {
        UpdateChecker checker = new UpdateChecker();
        checker.checkUpdate();
        Thread.sleep(3000); // Wait for network result
        if (checker.isUpdateAvailable()) {
            System.out.println("Update required!");
        } else {
            System.out.println("You are up to date.");
        }
    }

    /**
     * Reads the file in 8 KB chunks, so the jar is never held whole in memory. The 20-byte digest
     * becomes 40 lower-case hex characters.
     */
    private static String sha1(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest sha1Digest = MessageDigest.getInstance("SHA-1");
        try (FileInputStream is = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];

            int bytesRead;
            while((bytesRead = is.read(buffer)) != -1) {
                sha1Digest.update(buffer, 0, bytesRead);
            }
        }

        return HexFormat.of().formatHex(sha1Digest.digest());
    }
}
