package app.gltf.loader;

import java.util.HashMap;

@Persist
public class SettingsFile {
    /**
     * Written into the JSON alongside the settings map.
     */
    public int version = 1; // ← Версия файла

    private final HashMap<String, SettingsEntry> settings;

    public SettingsFile(HashMap<String,SettingsEntry> places) {
        // A shallow copy: the SettingsEntry objects stay shared.
        this.settings = new HashMap<>(places); // Копируем, чтобы не было ссылок на исходный HashMap
    }

    public HashMap<String, SettingsEntry> getSettings() {
        return settings;
    }
}
