package de.elronex.luatest.helper;

/**
 * A raw script resource and its title in the examples menu.
 */
public class ExampleEntry {
    private final int resourceId;
    private final String title;

    public ExampleEntry(int resourceId, String title) {
        this.resourceId = resourceId;
        this.title = title;
    }

    public int getResourceId() {
        return resourceId;
    }

    public String getTitle() {
        return title;
    }
}
