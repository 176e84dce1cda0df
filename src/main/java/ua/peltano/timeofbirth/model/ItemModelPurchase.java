/*
 * Holder for four public strings, set once by the constructor in argument order; the id argument
 * is stored in SKY_id.
 */
package ua.peltano.timeofbirth.model;

public class ItemModelPurchase {
   public String SKY_id;
    public String name;
    public String description;
    public String name_sub;

    public ItemModelPurchase(String id, String name, String description, String nameSub) {
        this.SKY_id = id;
        this.name = name;
        this.description = description;
        this.name_sub = nameSub;
    }
}
