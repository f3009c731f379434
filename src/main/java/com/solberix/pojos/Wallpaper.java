/*
 * Holds a wallpaper's title and drawable resource id, both fixed at construction.
 */
package com.solberix.pojos;

/**
 * A wallpaper the chats can show behind them: its title and its drawable resource.
 */
public class Wallpaper {
    private final String title;
    /**
     * A drawable resource id, not image data.
     */
    private final int image;

    public Wallpaper(String title, int image) {
        this.title = title;
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public int getImage() {
        return image;
    }
}
