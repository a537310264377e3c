package app.gltf.loader;

import java.util.HashMap;

import shop.dream.blockprintr.convert.ConvertedPrint;

@ClientOnly
public class SettingsFile {
    /**
     * Written into the JSON alongside the settings map.
     */
    public int version = 1; // ← Версия файла

    private final HashMap<String, ConvertedPrint> settings;

    public SettingsFile(HashMap<String,ConvertedPrint> places) {
        // A shallow copy: the SettingsEntry objects stay shared.
        this.settings = new HashMap<>(places); // Копируем, чтобы не было ссылок на исходный HashMap
    }

    public HashMap<String, ConvertedPrint> getSettings() {
        return settings;
    }
}
