// Stand-in for UltraEconomy (closed): a currency and its settings.
package me.TechsCode.UltraEconomy.objects;

import me.TechsCode.base.item.XMaterial;

public class Currency {
    int key;
    Currencies store;
    private String name;
    private String description = "";
    private double startBalance;
    private boolean payable = true;
    private boolean tradable = true;
    private boolean withdrawable = true;
    private XMaterial icon = XMaterial.fromNameString("GOLD_INGOT");
    private final Format format = new Format();

    /** How an amount is written: the text for several and for one. */
    public static class Format {
        private String plural = "";
        private String singular = "";

        public void setPluralFormat(String plural) {
            this.plural = plural;
        }

        public void setSingularFormat(String singular) {
            this.singular = singular;
        }
    }

    public int getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getStartBalance() {
        return startBalance;
    }

    public void setStartBalance(double startBalance) {
        this.startBalance = startBalance;
    }

    public boolean getIsPayable() {
        return payable;
    }

    public void setPayable(boolean payable) {
        this.payable = payable;
    }

    public boolean getIsTradable() {
        return tradable;
    }

    public void setTradable(boolean tradable) {
        this.tradable = tradable;
    }

    public boolean getIsWithdrawable() {
        return withdrawable;
    }

    public void setWithdrawable(boolean withdrawable) {
        this.withdrawable = withdrawable;
    }

    public XMaterial getIcon() {
        return icon;
    }

    public void setIcon(XMaterial icon) {
        this.icon = icon;
    }

    public Format getFormat() {
        return format;
    }

    /** Takes the currency out of the stored currencies. */
    public void remove() {
        if (store != null) {
            store.list.remove(this);
        }
    }
}
