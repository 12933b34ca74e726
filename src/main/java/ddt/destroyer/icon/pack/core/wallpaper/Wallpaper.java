package ddt.destroyer.icon.pack.core.wallpaper;

import java.io.Serializable;

/**
 * A wallpaper of the pack: where its image is and what it is called.
 */
public class Wallpaper implements Serializable {

    /**
     * Serializable so a whole wallpaper can travel as one intent extra, as
     * "wallpaper_activity_data" does.
     */
    public String url;
    public String name;

    public Wallpaper(String url, String name) {
        this.url = url;
        this.name = name;
    }
}
