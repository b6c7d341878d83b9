package f6;

/** Stand-in for the consent request parameters, left at their defaults. */
public class d_2 {
    /** Stand-in for the parameters' builder. */
    public static class a_2 {
        public d_2 a() {
            return new d_2();
        }
    }
}
