package app.model;

/** A checkable row of the recommend picker (a user or a group). */
public interface SelectableItem {

    String getName();

    boolean isChecked();

    void setChecked(boolean checked);
}
