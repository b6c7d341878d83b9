package f4;

/** Stand-in for an ad request. */
public class e_2 {
    /** Stand-in for the request's builder. */
    public static class a_2 {
        public e_2 c() {
            return new e_2();
        }
    }
}
