package ua.peltano.timeofbirth.model;

/**
 * One row of a settings radio list: the row's id, the shown name and the drawable id of its icon.
 */
public class ItemModelRadioButton {
    public int id;
    public String name;
    public int imgId;

    public ItemModelRadioButton(int id, String name, int imgId) {
        this.id = id;
        this.name = name;
        this.imgId = imgId;
    }
}
