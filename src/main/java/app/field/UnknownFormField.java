package app.field;

/**
 * An input field of a type this client does not know; it is kept but not shown.
 */
public class UnknownFormField extends FieldChangeListener<Object, Object> {
}
