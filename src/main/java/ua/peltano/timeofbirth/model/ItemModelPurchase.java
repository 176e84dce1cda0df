package ua.peltano.timeofbirth.model;

/**
 * Plain holder with public fields, each set once from the four constructor arguments in the order
 * they are passed.
 */
public class ItemModelPurchase {
   public String SKY_id;
    public String name;
    public String description;
    public String name_sub;

    public ItemModelPurchase(String id, String tittle, String price, String desc) {
        this.SKY_id = id;
        this.name = tittle;
        this.description = price;
        this.name_sub = desc;
    }
}
