package kd.bos.entity;

/** Stand-in for the host platform: an entity's metadata, here its name. */
public class MainEntityType {
    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
