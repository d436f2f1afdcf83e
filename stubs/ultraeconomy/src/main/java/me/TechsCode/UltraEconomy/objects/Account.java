// Stand-in for UltraEconomy (closed): a player's account, with a balance in each currency.
package me.TechsCode.UltraEconomy.objects;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Account {
    private final UUID uuid;
    private final String name;
    private final Map<Currency, Balance> balances = new ConcurrentHashMap<>();

    Account(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    /** The money held in one currency, in the bank and on hand; it starts on hand with the currency's start balance. */
    public static class Balance {
        private double onBank;
        private double onHand;

        Balance(double start) {
            onHand = start;
        }

        public synchronized double getOnBank() {
            return onBank;
        }

        public synchronized double getOnHand() {
            return onHand;
        }

        public synchronized void addBank(double amount) {
            onBank += amount;
        }

        public synchronized void addHand(double amount) {
            onHand += amount;
        }

        public synchronized void removeBank(double amount) {
            onBank -= amount;
        }

        public synchronized void removeHand(double amount) {
            onHand -= amount;
        }

        public synchronized void setBank(double amount) {
            onBank = amount;
        }

        public synchronized void setHand(double amount) {
            onHand = amount;
        }
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public double getStartBalance(Currency currency) {
        return currency.getStartBalance();
    }

    public Balance getBalance(Currency currency) {
        return balances.computeIfAbsent(currency, c -> new Balance(c.getStartBalance()));
    }
}
