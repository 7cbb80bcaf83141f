package app.field;

/**
 * An input field whose value is a user of this service.
 */
public class UserFieldModel extends FieldChangeListener<String, Object> {
}
