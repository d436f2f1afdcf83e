// Stand-in for UltraPunishments (a closed plug-in no registry serves): the entries of one kind, kept
// in memory; keys count up from 1 and are never given twice.
package me.TechsCode.UltraPunishments.storage.types;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class EntryList<T extends Entry> implements Iterable<T> {
    final List<T> entries = new CopyOnWriteArrayList<>();
    private int lastKey;

    public synchronized void add(T entry) {
        entry.key = ++lastKey;
        entry.list = this;
        entries.add(entry);
    }

    /** The entries with this key: one, or none. */
    public List<T> key(int key) {
        return entries.stream().filter(entry -> entry.key == key).collect(Collectors.toList());
    }

    public int size() {
        return entries.size();
    }

    @Override
    public Iterator<T> iterator() {
        return entries.iterator();
    }
}
