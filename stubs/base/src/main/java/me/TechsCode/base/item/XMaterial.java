// Stand-in for the shared base of the TechsCode plug-ins (closed, no registry serves it): an item
// material by its name, as used for icons.
package me.TechsCode.base.item;

import java.util.Locale;

public final class XMaterial {
    private final String name;

    private XMaterial(String name) {
        this.name = name;
    }

    /** "diamond sword", "Diamond_Sword" and "DIAMOND_SWORD" all give DIAMOND_SWORD. */
    public static XMaterial fromNameString(String name) {
        return new XMaterial(name.trim().replaceAll("[\\s-]+", "_").toUpperCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof XMaterial && ((XMaterial) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
