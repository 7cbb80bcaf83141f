/*
 * Selection contract for list rows, exposing state setters, id and position.
 */
package app.files;

public interface SelectableItem
{
    void setSelected( boolean selected );

    void setActivated( boolean activated );

    long getItemId();

    int getPosition();
}
