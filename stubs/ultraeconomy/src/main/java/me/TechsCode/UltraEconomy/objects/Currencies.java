// Stand-in for UltraEconomy (closed): the currencies, in the order they were added.
package me.TechsCode.UltraEconomy.objects;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

public class Currencies implements Iterable<Currency> {
    final List<Currency> list = new CopyOnWriteArrayList<>();
    private int nextKey = 1;

    public Optional<Currency> name(String name) {
        return list.stream().filter(currency -> name.equals(currency.getName())).findFirst();
    }

    /** The currency at this position (0 is the first). */
    public Currency get(int index) {
        return list.get(index);
    }

    /** Stores the currency and gives it a key; one stored already stays as it is. */
    public synchronized void add(Currency currency) {
        if (currency.store == null) {
            currency.key = nextKey++;
            currency.store = this;
            list.add(currency);
        }
    }

    @Override
    public Iterator<Currency> iterator() {
        return list.iterator();
    }
}
