/*
 * Holds a selector attribute name and compares names without regard to case, so that lookups in
 * maps or sets treat "Name" and "name" as one key.
 */
package com.torlelin.image.agent.appium.backend.context;

/**
 * An abstraction for a selector attribute, such as a specific attribute
 * of a `By.xpath` expression, like maybe `@name`.
 */
public class Attribute {

    public static final Attribute
            visibleAttr = create("visible"),
            labelAttr = create("label"),
            nameAttr = create("name"),
            valueAttr = create("value"),
            typeAttr = create("type"),
            multipleAttr = create("multiple");

    private Attribute(String name) {
        this.name = name;
    }

    public static Attribute create(String name) {
        return new Attribute(name);
    }

    public final String name;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Attribute attribute = (Attribute) o;

        // Equality ignores case, so hashCode below has to fold case as well.
        return name != null ? name.equalsIgnoreCase(attribute.name) : attribute.name == null;
    }

    @Override
    public int hashCode() {
        // Folding each character to upper and then to lower case gives equal hashes to names that
        // equalsIgnoreCase treats as equal, for example "NAME" and "name".
        return name != null ? name.chars().map(c -> Character.toLowerCase(Character.toUpperCase(c))).reduce(0, (h, c) -> 31 * h + c) : 0;
    }
}
