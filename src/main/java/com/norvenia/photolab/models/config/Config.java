package com.norvenia.photolab.models.config;

import java.util.ArrayList;

/**
 * The remote config (assets/config.json and the config server's reply).
 */
public class Config {
    public Rules rules;
    public Settings settings;
    public ArrayList<Effect> effects;
    public ArrayList<Category> categories;
    public ArrayList<Tab> tabs;

    public static class Rules {
        public String version;
    }
}
