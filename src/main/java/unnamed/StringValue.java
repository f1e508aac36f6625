/*
 * An Attribute holding a String, with a no-argument constructor and one that passes the value to
 * Attribute.
 */
package unnamed;

public class StringValue extends Attribute<String> {
    public StringValue() {}
    public StringValue(String value) {
        super(value);
    }
}
