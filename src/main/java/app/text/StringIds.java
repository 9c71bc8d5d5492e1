package app.text;

// String resource id.
public final class StringIds {
    /**
     * As a compile-time constant, this value is copied into each class using it.
     */
    public static final int firstString = 2131756026;
}
