package example.rel;

/**
 * The type of interface-typed fields: implemented by the persistent Phone and by Mail, which is
 * not persistent and is stored serialized.
 */
public interface Contact {
}
