// Stand-in for UltraPunishments (a closed plug-in no registry serves): a stored entry with a key
// unique in its list, given when it is added.
package me.TechsCode.UltraPunishments.storage.types;

public abstract class Entry {
    int key;
    EntryList<?> list;

    public int getKey() {
        return key;
    }

    /** Takes the entry out of its list. */
    public void remove() {
        list.entries.remove(this);
    }
}
